/*
 * Shared base for the electric-vehicle screen tests. It opens screens through Robolectric from an
 * Intent and records every controller it builds. After each test it tears all recorded screens
 * down. It also gives a view-visibility check and a lookup into the backend's JSON tables.
 */
package com.dralavia;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** 电动车界面测试的共同部分：按 Intent 打开界面，测试结束时销毁它们（停下轮询与计时线程） */
public abstract class EvAppTest extends AppTest {
	/**
	 * Controllers in the order open built them; destroyOpened walks this list after every test, so
	 * any screen opened through open or next is torn down.
	 */
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<ActivityController<? extends Activity>>();

	protected <T extends Activity> T open(Class<T> cls, Intent intent) {
		// setup() runs the activity through create, start and resume, so the screen is live and
		// has laid out its views before it is returned.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		opened.add(controller);
		return controller.get();
	}

	/** 打开界面 from 启动的下一个界面 */
	protected Activity next(Activity from) throws Exception {
		Intent intent = waitForStarted(from);
		// The class comes from the started Intent's component name, so the same Intent and its
		// extras are replayed; asSubclass throws ClassCastException if that class is not an
		// Activity.
		return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	@After
	public void destroyOpened() {
		for (ActivityController<? extends Activity> controller : opened) {
			// Lifecycle calls run in the order Android would use when leaving a screen, and
			// destroy comes last.
			controller.pause().stop().destroy();
		}
	}

	protected static boolean visible(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** 后台替身中某个表里 key 为 value 的一项 */
	protected JSONObject item(String table, String key, String value) throws Exception {
		JSONArray items = backend.data.getJSONArray(table);
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).optString(key).equals(value)) {
				return items.getJSONObject(i);
			}
		}
		// Returns null when no item matches; with duplicates, the first match in array order wins.
		return null;
	}
}
