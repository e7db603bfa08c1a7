/*
 * Fragment that only inflates the station filter layout, passing attachToRoot false since the
 * fragment manager attaches the returned view.
 */
package com.dralavia.map;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dralavia.R;

/**
 * 充电站筛选条件栏（类型、状态、预约）
 */
public class StationFilterFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.map_station_filter_fragment, container, false);
	}
}
