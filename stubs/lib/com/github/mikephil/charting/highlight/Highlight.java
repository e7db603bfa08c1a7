/* Stand-in for MPAndroidChart 2.2.x (a renderer, not rebuilt): Highlight, a type only (the parameter of MarkerView.refreshContent). */
package com.github.mikephil.charting.highlight;

public class Highlight {
}
