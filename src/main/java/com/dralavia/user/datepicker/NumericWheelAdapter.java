/*
 * Lists the integers minValue..maxValue inclusive as wheel items: index i shows minValue + i, so
 * 1..12 gives 12 items, index 0 shows "1", and the maximum length is 2.
 */
package com.dralavia.user.datepicker;

/**
 * 数字滚轮适配器：从 minValue 到 maxValue 的整数
 */
public class NumericWheelAdapter implements WheelAdapter {
	private int minValue, maxValue;

	public NumericWheelAdapter(int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public String getItem(int index) {
		return String.valueOf(minValue + index);
	}

	@Override
	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	@Override
	public int getMaximumLength() {
		return Math.max(String.valueOf(minValue).length(), String.valueOf(maxValue).length());
	}
}
