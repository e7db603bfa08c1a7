package com.dralavia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dralavia.common.AppHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.Backend;

/** 各界面测试的共同部分：每个测试起一个后台替身，应用指向它 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Backend backend;

	@Before
	public void startBackend() throws Exception {
		backend = new Backend().start(0);
		AppHelper.HTTPRUL = backend.url();
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/** 推进主线程直到条件成立（最多 10 秒），应答由后台线程送回主线程 */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("等待超时");
			}
			Thread.sleep(20);
		}
	}

	protected static void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	protected static void waitForText(Activity activity, int id, String text) throws Exception {
		waitForText((TextView) activity.findViewById(id), text);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** 等界面 screen 起的线程都结束（最多 10 秒）：做完事的线程不留在消息循环里；界面关掉后，轮询线程跳过它的等待 */
	protected static void waitForThreadsEnded(final Class<? extends Activity> screen) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				boolean ended = true;
				for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
					for (StackTraceElement frame : thread.getValue()) {
						if (thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith(screen.getName() + "$")) {
							ended = false;
							if ("sleep".equals(thread.getValue()[0].getMethodName())) {
								thread.getKey().interrupt();
							}
						}
					}
				}
				return ended;
			}
		});
	}

	/** 等待界面启动下一个界面并返回其 Intent */
	protected static Intent waitForStarted(final Activity activity) throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(activity).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** 后台连不上时点"查看更多"（列表有它时）、在顶部下拉刷新：两者都结束，回到平常的文字，列表照旧；之后后台照常应答 */
	protected void loadsEndOffline(ListView list) throws Exception {
		int rows = list.getAdapter().getCount();
		int port = backend.port();
		backend.stop();
		if (list.getFooterViewsCount() > 0) {
			TextView more = (TextView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
			more.performClick();
			assertEquals("加载中……", more.getText().toString());
			waitForText(more, "查看更多");
		}
		TextView head = (TextView) list.getAdapter().getView(0, null, list);
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 1000, 0));
		assertEquals("加载中……", head.getText().toString());
		waitForText(head, "下拉刷新");
		assertEquals(rows, list.getAdapter().getCount());
		backend.start(port);
	}

	protected static void waitForText(final TextView view, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(view.getText().toString());
			}
		});
	}

	/** 列表各行中 id 为 textId 的文字（不含表头表尾） */
	protected static List<String> rowTexts(ListView list, int textId) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView text = (TextView) row.findViewById(textId);
			if (text != null) {
				texts.add(text.getText().toString());
			}
		}
		return texts;
	}
}
