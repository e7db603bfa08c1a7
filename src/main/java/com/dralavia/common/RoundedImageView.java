/*
 * Crops the centre of a bitmap into a circle on a new ARGB_8888 bitmap of the requested size.
 */
package com.dralavia.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

/**
 * 圆形头像
 */
public class RoundedImageView {

	// 取图片中间 width x height 的部分，裁成内切圆
	public static Bitmap getCircleBitmap(Bitmap bitmap, int width, int height) {
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
		// SRC_IN keeps bitmap pixels only where the circle is opaque. E.g. a 400x300 source cut to
		// 200x200 copies from left 100, top 50, inside a circle of radius 100.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (bitmap.getWidth() - width) / 2;
		int top = (bitmap.getHeight() - height) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + width, top + height), new Rect(0, 0, width, height), paint);
		return output;
	}
}
