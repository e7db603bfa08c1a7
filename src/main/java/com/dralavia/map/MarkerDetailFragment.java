/*
 * Fragment that only inflates the marker detail layout, passing attachToRoot false because the
 * fragment manager adds the returned view itself.
 */
package com.dralavia.map;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dralavia.R;

/**
 * 地图上点中充电站后显示的信息栏
 */
public class MarkerDetailFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.map_marker_detail_fragment, container, false);
	}
}
