/* Stand-in for MPAndroidChart 2.2.x (a renderer, not rebuilt): ILineDataSet, a type only. */
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet {
}
