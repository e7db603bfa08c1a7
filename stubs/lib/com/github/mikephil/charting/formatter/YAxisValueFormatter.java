/* Stand-in for MPAndroidChart 2.2.x (a renderer, not rebuilt): the y-axis label formatter interface. */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.YAxis;

public interface YAxisValueFormatter {

	String getFormattedValue(float value, YAxis yAxis);
}
