package com.dralavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.dralavia.common.AppHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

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
		assertEquals("123456", MainApplication.getSharedPreferences("sxevcg").getString("UserPw", ""));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		LoginActivity activity = login("13800138000", "654321");
		waitForToast("手机号或密码错误");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("", AppHelper.UserId);
	}

	@Test
	public void emptyFieldsArePrompted() throws Exception {
		login("", "123456");
		assertEquals("请输入登录账户信息！", ShadowToast.getTextOfLatestToast());
		login("13800138000", "");
		assertEquals("请输入登录密码信息！", ShadowToast.getTextOfLatestToast());
	}
}
