/*
 * Checks the login screen: a right password opens the main screen and is remembered, and a login
 * without the save options stores no password. It also covers a wrong password being refused and
 * empty fields being prompted for. Remembered choices are checked by opening a second
 * LoginActivity and reading its checkboxes and password field, which come from the "sxevcg"
 * preferences.
 */
package com.dralavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.CheckBox;

import com.dralavia.common.AppHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

	/**
	 * Returns right after the submit click without waiting, so each test waits for or reads the
	 * outcome itself.
	 */
	private LoginActivity login(String mobile, String password) {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(activity, R.id.etx_User_UserNo, mobile);
		type(activity, R.id.etx_User_UserPw, password);
		click(activity, R.id.btn_User_Submit);
		return activity;
	}

	@Test
	public void rightPasswordOpensMain() throws Exception {
		LoginActivity activity = login("13800138000", "123456");
		assertEquals(MainActivity.class.getName(), waitForStarted(activity).getComponent().getClassName());
		assertEquals("用户登录成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("13800138000", AppHelper.UserId);
		// With the save option left as it opens, the password is written to the preferences under
		// "UserPw".
		assertEquals("123456", MainApplication.getSharedPreferences("sxevcg").getString("UserPw", ""));
		// 再开登录界面：按保存的选择勾选并填好密码
		activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertTrue(((CheckBox) activity.findViewById(R.id.ckb_Login_SavePw)).isChecked());
		assertTrue(((CheckBox) activity.findViewById(R.id.ckb_Login_Auto)).isChecked());
		assertEquals("123456", text(activity, R.id.etx_User_UserPw));
	}

	@Test
	public void passwordNotChosenToSaveIsNotStored() throws Exception {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Both boxes open checked in the first test, so these clicks turn them off before logging
		// in.
		click(activity, R.id.ckb_Login_SavePw);
		click(activity, R.id.ckb_Login_Auto);
		type(activity, R.id.etx_User_UserNo, "13800138000");
		type(activity, R.id.etx_User_UserPw, "123456");
		click(activity, R.id.btn_User_Submit);
		assertEquals(MainActivity.class.getName(), waitForStarted(activity).getComponent().getClassName());
		SharedPreferences prefs = MainApplication.getSharedPreferences("sxevcg");
		assertEquals("", prefs.getString("UserPw", ""));
		// 再开登录界面：两项仍不勾选，密码不填
		activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertFalse(((CheckBox) activity.findViewById(R.id.ckb_Login_SavePw)).isChecked());
		assertFalse(((CheckBox) activity.findViewById(R.id.ckb_Login_Auto)).isChecked());
		assertEquals("", text(activity, R.id.etx_User_UserPw));
		// 改了密码也不保存
		ModiPwdActivity modi = Robolectric.buildActivity(ModiPwdActivity.class).setup().get();
		type(modi, R.id.user_oldpwd, "123456");
		type(modi, R.id.user_newpwd, "888888");
		type(modi, R.id.user_confirm, "888888");
		click(modi, R.id.btn_modi_pwd);
		waitForToast("修改成功！");
		assertEquals("", prefs.getString("UserPw", ""));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		LoginActivity activity = login("13800138000", "654321");
		waitForToast("手机号或密码错误");
		// A refused login starts no screen and leaves no user id set.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("", AppHelper.UserId);
	}

	@Test
	public void emptyFieldsArePrompted() throws Exception {
		login("", "123456");
		// Empty-field checks happen before any request, so each toast is read without waiting.
		assertEquals("请输入登录账户信息！", ShadowToast.getTextOfLatestToast());
		login("13800138000", "");
		assertEquals("请输入登录密码信息！", ShadowToast.getTextOfLatestToast());
	}
}
