/*
 * Fills the view below a sine-shaped surface whose height is set by setmWaterLevel. After
 * startWave, each draw shifts the phase 6 px and schedules the next draw 50 ms later, so the wave
 * keeps moving.
 */
package com.dralavia.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 水波纹：按水位画一条流动的正弦波
 */
public class WaterWaveView extends View {
	private float mWaterLevel = 0;
	private float mOffset = 0;
	private boolean mStarted = false;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public WaterWaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.parseColor("#8000A0E9"));
	}

	public void setmWaterLevel(float waterLevel) {
		mWaterLevel = waterLevel;
		invalidate();
	}

	public void startWave() {
		if (!mStarted) {
			mStarted = true;
			postInvalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		// The level is a fraction of the height: 0.3 in a 200 px view puts the surface at y = 140.
		float level = h * (1 - mWaterLevel);
		Path path = new Path();
		path.moveTo(0, h);
		for (int x = 0; x <= w; x += 4) {
			// Amplitude is 8 px with one full period across the view width, sampled every 4 px;
			// max(w, 1) avoids dividing by zero before layout.
			path.lineTo(x, level + (float) (8 * Math.sin((x + mOffset) * 2 * Math.PI / Math.max(w, 1))));
		}
		path.lineTo(w, h);
		path.close();
		canvas.drawPath(path, mPaint);
		if (mStarted) {
			mOffset += 6;
			postInvalidateDelayed(50);
		}
	}
}
