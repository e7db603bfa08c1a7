/*
 * Loading dialog built by createDialog with its theme and layout. setMessage then fills that
 * layout's text and returns the dialog for chaining, e.g.
 * createDialog(ctx).setMessage(text).show().
 */
package com.dralavia.common;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.dralavia.R;

/**
 * 加载中对话框
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static CustomProgressDialog createDialog(Context context) {
		CustomProgressDialog dialog = new CustomProgressDialog(context, R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.custom_progress_dialog);
		return dialog;
	}

	public CustomProgressDialog setMessage(String strMessage) {
		TextView tvMsg = (TextView) findViewById(R.id.id_tv_loadingmsg);
		// Without the custom layout the text view is absent and the message is ignored.
		if (tvMsg != null) {
			tvMsg.setText(strMessage);
		}
		return this;
	}
}
