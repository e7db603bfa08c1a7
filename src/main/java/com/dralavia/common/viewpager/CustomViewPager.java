/*
 * Behaves as a plain ViewPager; its AttributeSet constructor lets XML layouts inflate it.
 */
package com.dralavia.common.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 全屏看图的翻页控件
 */
public class CustomViewPager extends ViewPager {

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
