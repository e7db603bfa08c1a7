/*
 * Checks runtime permissions through the application context, so the checker does not keep the
 * passed Activity; lacksPermissions stops at the first denied permission and returns false when
 * none are given.
 */
package com.dralavia.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 权限检测
 */
public class PermissionsChecker {
	private final Context mContext;

	public PermissionsChecker(Context context) {
		mContext = context.getApplicationContext();
	}

	// 缺少其中任一权限时返回 true
	public boolean lacksPermissions(String... permissions) {
		for (String permission : permissions) {
			if (mContext.checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
				return true;
			}
		}
		return false;
	}
}
