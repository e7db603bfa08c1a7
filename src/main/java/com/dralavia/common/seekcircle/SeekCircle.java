/*
 * Ring view whose coloured arc grows clockwise from 12 o'clock, in proportion to mProgress / mMax,
 * over a light grey full ring. updateProgress clamps the value to 0..mMax, tells any listener with
 * fromUser false, then redraws. Subclasses change mMax and progressColor().
 */
package com.dralavia.common.seekcircle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形进度，用于充电准备的倒计时（0 至 120 秒）
 */
public class SeekCircle extends View {
	/**
	 * Protected so a subclass can set another range in its constructor.
	 */
	protected int mMax = 120;
	private int mProgress = 0;
	private OnSeekCircleChangeListener mListener;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public interface OnSeekCircleChangeListener {
		void onProgressChanged(SeekCircle seekCircle, int progress, boolean fromUser);

		void onStartTrackingTouch(SeekCircle seekCircle);

		void onStopTrackingTouch(SeekCircle seekCircle);
	}

	public SeekCircle(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(12);
	}

	public void setOnSeekCircleChangeListener(OnSeekCircleChangeListener listener) {
		mListener = listener;
	}

	public int getProgress() {
		return mProgress;
	}

	public void updateProgress(int progress) {
		mProgress = Math.max(0, Math.min(progress, mMax));
		if (mListener != null) {
			mListener.onProgressChanged(this, mProgress, false);
		}
		invalidate();
	}

	protected int progressColor() {
		return Color.parseColor("#016034");
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The radius leaves 8 px inside the smaller side for the 12 px stroke; e.g. a 200x160 view
		// gives r = 72.
		float r = Math.min(getWidth(), getHeight()) / 2f - 8;
		RectF oval = new RectF(getWidth() / 2f - r, getHeight() / 2f - r, getWidth() / 2f + r, getHeight() / 2f + r);
		mPaint.setColor(Color.LTGRAY);
		canvas.drawArc(oval, 0, 360, false, mPaint);
		mPaint.setColor(progressColor());
		// E.g. progress 30 of 120 sweeps 90 degrees.
		canvas.drawArc(oval, -90, 360f * mProgress / mMax, false, mPaint);
	}
}
