/*
 * Process-wide singleton that keeps the open activities so exit() can finish them all. It also
 * gives static access to preferences and device details. instance is set in onCreate, so the
 * static helpers work only after the application has been created.
 */
package com.dralavia;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 应用入口，管理打开的界面
 */
public class MainApplication extends Application {
	private static MainApplication instance;
	/**
	 * Copy-on-write list: exit() iterates a snapshot, so activities removed while it loops cause
	 * no ConcurrentModificationException.
	 */
	public List<Activity> mList = new CopyOnWriteArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static MainApplication getInstance() {
		return instance;
	}

	// 取配置文件，与界面中 getSharedPreferences(name, MODE_PRIVATE) 为同一文件
	public static SharedPreferences getSharedPreferences(String name) {
		// Before onCreate runs there is no Context, so callers get null.
		if (instance == null) {
			return null;
		}
		return instance.getSharedPreferences(name, MODE_PRIVATE);
	}

	// 添加界面，已有的不重复添加
	public void addActivity(Activity activity) {
		if (!mList.contains(activity)) {
			mList.add(activity);
		}
	}

	public void removeActivity(Activity activity) {
		mList.remove(activity);
	}

	// 关闭所有界面
	public void exit() {
		for (Activity activity : mList) {
			activity.finish();
		}
		mList.clear();
	}

	// 设备标识
	public String getIME() {
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String getSystemModel() {
		return Build.MODEL;
	}
}
