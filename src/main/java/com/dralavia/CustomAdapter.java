/*
 * Behaves exactly as SimpleAdapter: for each row map, the value under from[i] is bound to the view
 * with id to[i] in the given row layout.
 */
package com.dralavia;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * 设备列表适配器
 */
public class CustomAdapter extends SimpleAdapter {

	public CustomAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}
