/* Stand-in for MPAndroidChart 2.2.x (a renderer, not rebuilt): LineData holds its x values, data sets and value settings. */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData {

	private List<String> mXVals;
	private List<ILineDataSet> mDataSets;
	private int mValueTextColor;
	private float mValueTextSize;
	private boolean mDrawValues = true;

	public LineData(List<String> xVals, List<ILineDataSet> dataSets) {
		mXVals = xVals;
		mDataSets = dataSets;
	}

	public int getDataSetCount() {
		return mDataSets == null ? 0 : mDataSets.size();
	}

	public ILineDataSet getDataSetByIndex(int index) {
		if (mDataSets == null || index < 0 || index >= mDataSets.size())
			return null;
		return mDataSets.get(index);
	}

	public List<String> getXVals() {
		return mXVals;
	}

	public void setXVals(List<String> xVals) {
		mXVals = xVals;
	}

	/** Nothing to recompute: the stand-in keeps no derived min/max. */
	public void notifyDataChanged() {
	}

	public void setValueTextColor(int color) {
		mValueTextColor = color;
	}

	public void setValueTextSize(float size) {
		mValueTextSize = size;
	}

	public void setDrawValues(boolean enabled) {
		mDrawValues = enabled;
	}
}
