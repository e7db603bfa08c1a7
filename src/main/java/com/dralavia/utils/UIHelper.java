package com.dralavia.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * 界面提示
 */
public class UIHelper {

	public static void ToastMessage(Context cont, String msg) {
		Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
	}
}
