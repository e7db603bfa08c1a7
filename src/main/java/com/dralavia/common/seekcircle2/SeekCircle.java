/*
 * Same ring with a range of 0..100, drawing progress in mColor2. A change to that field shows at
 * the next redraw, since setting it does not redraw.
 */
package com.dralavia.common.seekcircle2;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * 充电中的圆环（0 至 100），mColor2 为进度的颜色
 */
public class SeekCircle extends com.dralavia.common.seekcircle.SeekCircle {
	public int mColor2 = Color.parseColor("#016034");

	public SeekCircle(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMax = 100;
	}

	@Override
	protected int progressColor() {
		return mColor2;
	}
}
