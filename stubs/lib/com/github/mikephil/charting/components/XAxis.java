/* Stand-in for MPAndroidChart 2.2.x (a renderer, not rebuilt): XAxis holds its settings. */
package com.github.mikephil.charting.components;

public class XAxis {

	private XAxisPosition mPosition;
	private int mLabelsToSkip;

	public void setPosition(XAxisPosition pos) {
		mPosition = pos;
	}

	public void setLabelsToSkip(int count) {
		mLabelsToSkip = count;
	}

	public enum XAxisPosition {
		BOTTOM
	}
}
