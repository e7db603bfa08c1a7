/* Stand-in for MPAndroidChart 2.2.x (a renderer, not rebuilt): a LineChart holds its data and settings and draws nothing. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;

public class LineChart extends View {

	private String mDescription;
	private String mNoDataTextDescription;
	private MarkerView mMarkerView;
	private XAxis mXAxis = new XAxis();
	private YAxis mAxisLeft = new YAxis();
	private YAxis mAxisRight = new YAxis();
	private LineData mData;
	private int mAnimationMillisX;

	public LineChart(Context context) {
		super(context);
	}

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDescription(String desc) {
		mDescription = desc;
	}

	public void setNoDataTextDescription(String text) {
		mNoDataTextDescription = text;
	}

	public void setMarkerView(MarkerView v) {
		mMarkerView = v;
	}

	public XAxis getXAxis() {
		return mXAxis;
	}

	public YAxis getAxisLeft() {
		return mAxisLeft;
	}

	public YAxis getAxisRight() {
		return mAxisRight;
	}

	public LineData getData() {
		return mData;
	}

	public void setData(LineData data) {
		mData = data;
		invalidate();
	}

	/** Keeps the duration only: the stand-in does not animate. */
	public void animateX(int durationMillis) {
		mAnimationMillisX = durationMillis;
	}

	/** Nothing to recompute: the stand-in keeps no derived drawing state. */
	public void notifyDataSetChanged() {
	}
}
