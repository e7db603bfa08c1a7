/*
 * Replaces Robolectric's shadows for the tab classes. Four shadows declare no @Implementation
 * methods, so the platform code of those classes runs. ChildActivities stands in for
 * LocalActivityManager and keeps one ActivityController per tab id. A shadow instance belongs to
 * one manager, so the started tabs and the current tab are kept per host.
 */
package com.dralavia;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * 宿主 Robolectric 的调整：它自带的 TabHost、TabSpec、TabActivity、ActivityGroup 影子不启动各页的界面，
 * 这里换成不改写任何方法的影子，让平台的 TabHost 运行；各页界面由 LocalActivityManager 的影子
 * 用 Robolectric 创建并恢复，切换时暂停离开的页（Robolectric 的 ActivityThread 不能直接启动子界面）。
 */
public class TabHostShadows {

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	@Implements(LocalActivityManager.class)
	public static class ChildActivities {
		/**
		 * Controllers are never removed, so each tab's activity is built once and afterwards is
		 * only paused and resumed.
		 */
		private final Map<String, ActivityController<? extends Activity>> started = new HashMap<String, ActivityController<? extends Activity>>();
		private ActivityController<? extends Activity> current;

		/** 像 LocalActivityManager 一样：暂停离开的页，恢复再次显示的页 */
		@Implementation
		protected Window startActivity(String id, Intent intent) throws Exception {
			// Showing A, then B, then A again builds A, then pauses A and builds B, then pauses B
			// and resumes A; asking again for the current tab neither pauses nor resumes it.
			ActivityController<? extends Activity> controller = started.get(id);
			if (current != null && current != controller) {
				current.pause();
			}
			if (controller == null) {
				// The Intent must name an explicit component; the class is loaded from that name
				// and must be an Activity.
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				controller = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume();
				started.put(id, controller);
			} else if (controller != current) {
				controller.resume();
			}
			current = controller;
			// The child's Window is returned, as the real method does, so the platform TabHost can
			// use its decor view as the tab content.
			return controller.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : current.get();
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> controller = started.get(id);
			return controller == null ? null : controller.get();
		}
	}
}
