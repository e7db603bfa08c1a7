/*
 * ImageView that scales its bitmap with FIT_CENTER, so the whole image stays visible, keeps its
 * aspect ratio and is centred.
 */
package com.dralavia.common.viewpager;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * 全屏显示一张图片
 */
public class CustomPhotoView extends ImageView {

	public CustomPhotoView(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_CENTER);
	}

	public void setImage(Bitmap bitmap) {
		setImageBitmap(bitmap);
	}
}
