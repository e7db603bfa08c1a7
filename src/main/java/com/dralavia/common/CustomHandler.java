/*
 * Handler that holds its owner only weakly; callers call get() on getReference() and must handle
 * null once the owner is collected.
 */
package com.dralavia.common;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * 弱引用持有界面的 Handler，界面关闭后不被 Handler 留住
 */
public class CustomHandler<T> extends Handler {
	private final WeakReference<T> mReference;

	public CustomHandler(T owner) {
		mReference = new WeakReference<T>(owner);
	}

	public WeakReference<T> getReference() {
		return mReference;
	}
}
