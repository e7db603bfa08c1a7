/*
 * Shows short toasts and reads application meta-data. getAppMetaData gives null when there is no
 * meta-data, the key is absent, or the value is not a string, since Bundle.getString returns null
 * for e.g. integer values.
 */
package com.dralavia.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

/**
 * 界面提示
 */
public class UIHelper {

	public static void ToastMessage(Context cont, String msg) {
		Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
	}

	// 读清单 application 中的 meta-data，没有时为 null
	public static String getAppMetaData(Context ctx, String key) {
		try {
			ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			return info.metaData == null ? null : info.metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
