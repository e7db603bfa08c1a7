/*
 * support-v4 23 的 ActivityCompat 中 r7 没有的两个权限方法（support-v4 23 未在此处提供），
 * 交给平台 Activity 的同名方法。项目类在 classpath 上排在 r7 之前。
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		return activity.shouldShowRequestPermissionRationale(permission);
	}

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
