/* Stand-in for MPAndroidChart 2.2.x (a renderer, not rebuilt): YAxis holds its settings. */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

public class YAxis {

	private int mTextColor;
	private float mXOffset;
	private boolean mEnabled = true;
	private YAxisValueFormatter mValueFormatter;

	public void setTextColor(int color) {
		mTextColor = color;
	}

	public void setXOffset(float xOffset) {
		mXOffset = xOffset;
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	public void setValueFormatter(YAxisValueFormatter f) {
		mValueFormatter = f;
	}

	/**
	 * Only LEFT exists here; the library also defines RIGHT.
	 */
	public enum AxisDependency {
		LEFT
	}
}
