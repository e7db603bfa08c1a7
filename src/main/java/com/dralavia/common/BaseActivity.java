/*
 * Each subclass's onCreate adds the activity to MainApplication's list, which exit() finishes;
 * subclasses set pageName themselves.
 */
package com.dralavia.common;

import android.app.Activity;
import android.os.Bundle;

import com.dralavia.MainApplication;

/**
 * 界面基类，创建时登记到 MainApplication
 */
public class BaseActivity extends Activity {
	protected String pageName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainApplication.getInstance().addActivity(this);
	}
}
