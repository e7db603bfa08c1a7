/* Stand-in for MPAndroidChart 2.2.x (a renderer, not rebuilt): LineDataSet holds its entries, label and settings. */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis.AxisDependency;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet implements ILineDataSet {

	private List<Entry> mYVals;
	private String mLabel;
	private AxisDependency mAxisDependency;
	private int mColor;
	private int mCircleColor;
	private float mLineWidth;
	private float mCircleRadius;
	private int mFillAlpha;
	private int mFillColor;
	private int mHighLightColor;
	private boolean mDrawCircleHole;
	private boolean mDrawCubic;

	/**
	 * No min or max is computed from the entries, unlike the library.
	 */
	public LineDataSet(List<Entry> yVals, String label) {
		mYVals = yVals;
		mLabel = label;
	}

	public List<Entry> getYVals() {
		return mYVals;
	}

	public void setYVals(List<Entry> yVals) {
		mYVals = yVals;
	}

	public void setAxisDependency(AxisDependency dependency) {
		mAxisDependency = dependency;
	}

	public void setColor(int color) {
		mColor = color;
	}

	public void setCircleColor(int color) {
		mCircleColor = color;
	}

	/**
	 * Stored as given; the library clamps it and converts dp to pixels.
	 */
	public void setLineWidth(float width) {
		mLineWidth = width;
	}

	public void setCircleRadius(float radius) {
		mCircleRadius = radius;
	}

	public void setFillAlpha(int alpha) {
		mFillAlpha = alpha;
	}

	public void setFillColor(int color) {
		mFillColor = color;
	}

	public void setHighLightColor(int color) {
		mHighLightColor = color;
	}

	public void setDrawCircleHole(boolean enabled) {
		mDrawCircleHole = enabled;
	}

	public void setDrawCubic(boolean enabled) {
		mDrawCubic = enabled;
	}
}
