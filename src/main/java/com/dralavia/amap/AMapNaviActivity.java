/*
 * Shows as text the start and end coordinates taken from the intent extras startlat, startlon,
 * endlat and endlon; any missing extra prints as 0.0.
 */
package com.dralavia.amap;

import android.os.Bundle;
import android.widget.TextView;

import com.dralavia.R;
import com.dralavia.common.BaseActivity;

/**
 * 导航：逐向导航由设备上的高德导航完成，这里显示起点与终点
 */
public class AMapNaviActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.amap_basic_navi);
		pageName = "AMapNaviActivity";
		TextView naviView = (TextView) findViewById(R.id.navi_view);
		// Values print in Java's default double format, e.g. 31.2 appears as "31.2".
		naviView.setText("起点：" + getIntent().getDoubleExtra("startlat", 0) + "，" + getIntent().getDoubleExtra("startlon", 0)
				+ "\n终点：" + getIntent().getDoubleExtra("endlat", 0) + "，" + getIntent().getDoubleExtra("endlon", 0));
	}
}
