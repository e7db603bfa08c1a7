/*
 * Base for screens that need runtime permissions. requestPermissions asks the system with request
 * code PERMISSION_REQUEST, unless Android advises showing a rationale; in that case it shows a
 * non-cancelable help dialog instead.
 */
package com.dralavia.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

/**
 * 需要运行时权限的界面基类
 */
public class PermissionActivity extends BaseActivity {
	protected static final int PERMISSION_REQUEST = 0;

	/**
	 * 请求权限，曾被拒绝过时提示到设置中打开
	 */
	protected void requestPermissions(String... permissions) {
		// Expects at least one permission; only the first one decides which branch runs.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
			showMissingPermissionDialog("【手机存储和定位】");
		} else {
			ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST);
		}
	}

	/**
	 * 显示缺少权限的提示信息
	 */
	protected void showMissingPermissionDialog(String permission) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("帮助");
		builder.setMessage("当前应用缺少" + permission + "权限。\n\n请点击\"设置\"-\"权限\"-打开所需权限");
		// The button has no action of its own; AlertDialog dismisses the dialog on click.
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setCancelable(false);
		builder.show();
	}
}
