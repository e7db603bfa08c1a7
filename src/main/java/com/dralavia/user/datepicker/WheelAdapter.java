/*
 * Supplies a wheel with its items by index, their count and longest length.
 */
package com.dralavia.user.datepicker;

/**
 * 滚动适配器
 */
public interface WheelAdapter {
    String getItem(int index);
    int getItemsCount();
	/**
	 * 最长项的长度.
	 * 该值仅作参考。这是唯一可以正确确定文本的大小。
	 */
	int getMaximumLength();
}
