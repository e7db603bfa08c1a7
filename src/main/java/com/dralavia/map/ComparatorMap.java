/*
 * Sorts maps ascending by their "distance" entry, which must be a String that parses as a double:
 * "1.5" comes before "12".
 */
package com.dralavia.map;

import java.util.Comparator;
import java.util.HashMap;

/**
 * 按距离由近到远排列充电站
 */
public class ComparatorMap implements Comparator<HashMap<String, Object>> {

	@Override
	public int compare(HashMap<String, Object> lhs, HashMap<String, Object> rhs) {
		return Double.compare(Double.parseDouble((String) lhs.get("distance")),
				Double.parseDouble((String) rhs.get("distance")));
	}
}
