/*
 * Same placement as MyMarkerView, but the value is rounded to a whole number before display.
 */
package com.dralavia;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

import java.text.DecimalFormat;

/**
 * 报警和电压曲线的标记框，选中点的数值取整显示（与纵轴刻度一致）。
 */
public class MyMarkerView2 extends MyMarkerView {

	/**
	 * "###" drops decimals using DecimalFormat's default half-even rounding: 12.5 shows "12", 13.5
	 * shows "14" and 12.6 shows "13".
	 */
	private DecimalFormat mFormat = new DecimalFormat("###");

	public MyMarkerView2(Context context, int layoutResource) {
		super(context, layoutResource);
	}

	// 选中点变化时刷新显示的值
	@Override
	public void refreshContent(Entry e, Highlight highlight) {
		((TextView) findViewById(R.id.tvContent)).setText(mFormat.format(e.getVal()));
	}
}
