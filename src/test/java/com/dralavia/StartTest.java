/*
 * Robolectric tests of launch routing. Each startApp builds a fresh StartActivity and returns the
 * Intent it starts. Which screen that is (guide, login or main) depends on what the sxevcg
 * SharedPreferences hold, including the saved password.
 */
package com.dralavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dralavia.common.AppHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

	/**
	 * setup() runs create, start and resume, so StartActivity's routing has begun before
	 * waitForStarted collects the Intent it launches.
	 */
	private Intent startApp() throws Exception {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		return waitForStarted(start);
	}

	/**
	 * commit() writes synchronously, so the values are in place before StartActivity reads them;
	 * the key named "true" is set to "false", the state the first test finds after the guide.
	 */
	private void saveLogin(String mobile, String password) {
		RuntimeEnvironment.getApplication().getSharedPreferences("sxevcg", Context.MODE_PRIVATE).edit()
				.putString("true", "false").putString("UserNo", mobile).putString("UserPw", password)
				.putString("isAuto", "1").commit();
	}

	@Test
	public void firstRunShowsGuideThenLogin() throws Exception {
		Intent guide = startApp();
		assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());

		GuideActivity activity = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
		click(activity, R.id.bt_start);
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		SharedPreferences prefs = MainApplication.getSharedPreferences("sxevcg");
		assertNotEquals("true", prefs.getString("true", "true"));
		// 看过引导后再启动不再显示引导
		assertEquals(LoginActivity.class.getName(), startApp().getComponent().getClassName());
	}

	@Test
	public void savedLoginGoesStraightToMain() throws Exception {
		saveLogin("13800138000", "123456");
		assertEquals(MainActivity.class.getName(), startApp().getComponent().getClassName());
		assertEquals("13800138000", AppHelper.UserId);
	}

	@Test
	public void refusedSavedPasswordGoesToLogin() throws Exception {
		saveLogin("13800138000", "000000");
		assertEquals(LoginActivity.class.getName(), startApp().getComponent().getClassName());
		assertEquals("", AppHelper.UserPwd);
	}
}
