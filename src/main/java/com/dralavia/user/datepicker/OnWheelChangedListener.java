/*
 * Callback through which a WheelView reports a value change from old to new.
 */
package com.dralavia.user.datepicker;

/**
 * 滚动监听
 */
public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
