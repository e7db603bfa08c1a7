/*
 * TextView that starts hidden with GONE, so it takes no layout space; hide() returns it to that
 * state.
 */
package com.dralavia.msg;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * 提醒数角标，未显示时隐藏
 */
public class BadgeView extends TextView {

	public BadgeView(Context context, View target) {
		super(context);
		setVisibility(View.GONE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
