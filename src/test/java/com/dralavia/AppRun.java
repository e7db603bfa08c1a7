package com.dralavia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.Backend;

/**
 * 运行应用（README 的运行命令）：起后台替身，像 Android 一样启动清单中的启动界面，
 * 以首次使用的用户身份走一遍（看引导、用数据文件中的第一个用户登录、点三个标签），
 * 每出现一个界面就截图存到 target/screens/ 并打印文件名。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
	private final File dir = new File("target/screens");
	private int shots;

	@Test
	public void run() throws Exception {
		Backend backend = new Backend().start(Backend.DEFAULT_PORT);
		dir.mkdirs();
		JSONObject user = backend.data.getJSONArray("users").getJSONObject(0);
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.dralavia");
		while (intent != null) {
			Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			settle(2000);
			shoot(activity, activity.getClass().getSimpleName());
			if (activity instanceof GuideActivity) {
				activity.findViewById(R.id.bt_start).performClick();
			} else if (activity instanceof LoginActivity) {
				((TextView) activity.findViewById(R.id.etx_User_UserNo)).setText(user.getString("mobile"));
				((TextView) activity.findViewById(R.id.etx_User_UserPw)).setText(user.getString("password"));
				activity.findViewById(R.id.btn_User_Submit).performClick();
			} else if (activity instanceof MainActivity) {
				for (int tab : new int[] { R.id.ll_main_chg, R.id.ll_main_usr }) {
					activity.findViewById(tab).performClick();
					settle(1000);
					shoot(activity, "MainActivity-" + MainActivity.mTabHost.getCurrentTabTag());
				}
			}
			settle(3000);
			intent = shadowOf(activity).getNextStartedActivity();
			// 系统的申请权限框（没有应用内的界面）此处不显示，跳过
			while (intent != null && intent.getComponent() == null) {
				System.out.println("系统界面: " + intent.getAction());
				intent = shadowOf(activity).getNextStartedActivity();
			}
		}
		backend.stop();
	}

	/** 让主线程运行一段时间，等后台应答送回 */
	private static void settle(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}

	private void shoot(Activity activity, String name) throws Exception {
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		view.draw(canvas);
		File file = new File(dir, String.format("%02d-%s.png", ++shots, name));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("截图: " + file.getPath());
	}
}
