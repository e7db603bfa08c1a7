/*
 * Chart marker that prints the highlighted entry's value in tvContent and sits centred just above
 * the point.
 */
package com.dralavia;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

/**
 * 温度曲线的标记框，显示选中点的数值。
 */
public class MyMarkerView extends MarkerView {

	private TextView tvContent;

	public MyMarkerView(Context context, int layoutResource) {
		super(context, layoutResource);
		tvContent = (TextView) findViewById(R.id.tvContent);
	}

	// 选中点变化时刷新显示的值
	@Override
	public void refreshContent(Entry e, Highlight highlight) {
		// Prints the raw float, e.g. 36.5 shows as "36.5".
		tvContent.setText("" + e.getVal());
	}

	// 标记框水平居中于选中点
	@Override
	public int getXOffset(float xpos) {
		// E.g. an 80 px wide marker gets offset -40, which puts its middle on the point.
		return -(getWidth() / 2);
	}

	// 标记框显示在选中点上方
	@Override
	public int getYOffset(float ypos) {
		return -getHeight();
	}
}
