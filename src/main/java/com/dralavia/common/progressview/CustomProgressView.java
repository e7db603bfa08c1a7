/*
 * Draws one rectangle from the bottom edge up to currentCount/maxCount of the view height.
 */
package com.dralavia.common.progressview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 电池样式的电量条，自下而上填充
 */
public class CustomProgressView extends View {
	private float maxCount = 100f;
	private float currentCount = 0;
	private Paint mPaint = new Paint();

	public CustomProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.parseColor("#009900"));
	}

	public void setMaxCount(float maxCount) {
		this.maxCount = maxCount;
	}

	public void setCurrentCount(int currentCount) {
		// Values above maxCount are clamped to it. setMaxCount neither redraws nor re-clamps, so
		// set the maximum first.
		this.currentCount = Math.min(currentCount, maxCount);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// E.g. height 200 with count 25 of 100 gives top = 150, filling the bottom 50 px.
		float top = getHeight() * (1 - currentCount / maxCount);
		canvas.drawRect(0, top, getWidth(), getHeight(), mPaint);
	}
}
