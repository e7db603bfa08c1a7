/*
 * Mutable holder for one Bitmap, null until setBitmap is called.
 */
package com.dralavia.common.viewpager;

import android.graphics.Bitmap;

/**
 * 翻页中的一张图片
 */
public class Image {
	private Bitmap bitmap;

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
