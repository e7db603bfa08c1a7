/* Stand-in for MPAndroidChart 2.2.x (a renderer, not rebuilt): ColorTemplate, the one color the app uses. */
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {

	public static int getHoloBlue() {
		return Color.rgb(51, 181, 229);
	}
}
