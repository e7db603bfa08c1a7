/*
 * Drives the heating app's account screens against the backend. Registration, password reset,
 * profile, password change, device binding, logout and exit are each checked through the resulting
 * toasts and backend records. Screens are chained by reading the Intent the previous screen
 * started and building the next activity from it. App state lives in static AppHelper fields and
 * the "sxevcg" preferences, so tests set these before building a screen. The login helper's result
 * depends on whether any screen was started.
 */
package com.dralavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.dralavia.common.AppHelper;
import com.dralavia.common.Constants;
import com.dralavia.utils.PullDownListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.concurrent.Callable;

/** 暖风设备应用的账户：注册、找回密码、我的信息、修改密码、绑定设备、退出 */
public class HeatingAccountTest extends AppTest {

	/** 按界面刚发出的 Intent 启动下一个界面 */
	private static <T extends Activity> T open(Activity from, Class<T> type) {
		// getNextStartedActivity takes the recorded Intent off the queue. The assertion makes an
		// unexpected navigation fail here, not at a later step.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static UserActivity userCentre(String mobile, String password) {
		// Credentials are set before the activity is built, so the user centre starts as this
		// user.
		AppHelper.UserId = mobile;
		AppHelper.UserPwd = password;
		return Robolectric.buildActivity(UserActivity.class).setup().get();
	}

	/** 在登录界面登录，返回是否进了主界面 */
	private static boolean login(String mobile, String password) throws Exception {
		// Clearing old toasts makes the wait below end on this login's own toast, success or
		// failure, not one left by an earlier step.
		ShadowToast.reset();
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(activity, R.id.etx_User_UserNo, mobile);
		type(activity, R.id.etx_User_UserPw, password);
		click(activity, R.id.btn_User_Submit);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		// 取走登录后启动的主界面（启动记录是全应用共用的），以免后面把它当作别的界面启动的
		return shadowOf(activity).getNextStartedActivity() != null;
	}

	/** 从登录界面打开注册（或找回密码）界面，取验证码（替身记下的短信），连同两遍密码填好提交 */
	private Activity submitWithCode(boolean register, String mobile, String password) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Activity activity;
		if (register) {
			login.userReg(null);
			activity = open(login, UserRegGlwkActivity.class);
		} else {
			login.findPw(null);
			activity = open(login, UserResetpwGlwkActivity.class);
		}
		type(activity, R.id.txt_user_phone, mobile);
		// Fetching the code makes the backend record an SMS under the mobile number in its "sms"
		// table; the test reads the code from there.
		click(activity, R.id.btn_fetch_verify);
		waitForToast("成功发送验证信息到您的手机，请查看！");
		type(activity, R.id.txt_verify_code, backend.data.getJSONObject("sms").getString(mobile));
		type(activity, R.id.txt_user_pw, password);
		// The two screens use different view ids for the repeated password.
		type(activity, register ? R.id.txt_user_pw1 : R.id.txt_user_confirmpw, password);
		click(activity, R.id.btn_user_submit);
		// Returns without waiting, so each caller waits for its own expected toast.
		return activity;
	}

	/** 填一项，点按钮，等界面的提示 */
	private static void enter(Activity activity, int field, String text, int button, String toast) throws Exception {
		type(activity, field, text);
		click(activity, button);
		waitForToast(toast);
	}

	private static void confirmDialog() {
		// Idling the main looper runs whatever the positive click posted before the test checks
		// its results.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void registerThenLogin() throws Exception {
		Activity reg = submitWithCode(true, "13700137000", "abc123");
		waitForToast("注册成功！");
		// A successful registration closes the screen.
		assertTrue(reg.isFinishing());
		assertEquals("abc123", backend.user("13700137000").getString("password"));
		assertTrue(login("13700137000", "abc123"));
	}

	@Test
	public void resetPasswordThenLogin() throws Exception {
		submitWithCode(false, "13800138000", "newpw1");
		waitForToast("操作成功！");
		assertTrue(login("13800138000", "newpw1"));
		// The old password no longer works, so no screen is started and login returns false.
		assertFalse(login("13800138000", "123456"));
	}

	@Test
	public void myInfoShowsTheUser() throws Exception {
		UserActivity user = userCentre("13900139000", "654321");
		click(user, R.id.user_info);
		final UserInfoActivity info = open(user, UserInfoActivity.class);
		// The profile loads asynchronously; the test waits until the email field has text before
		// reading the fields.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) info.findViewById(R.id.user_info_email)).length() > 0;
			}
		});
		assertEquals("13900139000", ((TextView) info.findViewById(R.id.user_info_mobile)).getText().toString());
		assertEquals("李四", ((TextView) info.findViewById(R.id.user_info_name)).getText().toString());
		assertEquals("lisi@example.com", ((TextView) info.findViewById(R.id.user_info_email)).getText().toString());
		// Waits for the screen's background threads to end, so none outlive the test.
		waitForThreadsEnded(UserInfoActivity.class);
	}

	@Test
	public void changedPasswordIsUsedByAutoLogin() throws Exception {
		assertTrue(login("13800138000", "123456"));
		MainApplication.getSharedPreferences("sxevcg").edit().putString("true", "false").commit();
		UserActivity user = userCentre("13800138000", "123456");
		click(user, R.id.modi_pwd);
		ModiPwdActivity modi = open(user, ModiPwdActivity.class);
		type(modi, R.id.user_oldpwd, "123456");
		type(modi, R.id.user_newpwd, "888888");
		enter(modi, R.id.user_confirm, "888888", R.id.btn_modi_pwd, "修改成功！");
		assertEquals("888888", backend.user("13800138000").getString("password"));

		// Clears the in-memory password, so after startup the value can only have come from what
		// auto-login read from storage. Finding 888888 proves the change was saved.
		AppHelper.UserPwd = "";
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(), waitForStarted(start).getComponent().getClassName());
		assertEquals("888888", AppHelper.UserPwd);
	}

	@Test
	public void boundDeviceIsListedUntilUnbound() throws Exception {
		AppHelper.UserId = "13800138000";
		Constants.isStationUpdate = true;
		StationActivity station = deviceList("[三路热风炉 - M10001, 三路水暖炉 - M30001]");
		click(station, R.id.btn_User_bind);
		BindProductActivity bind = open(station, BindProductActivity.class);
		// An unknown number is refused with its own message; then a real unbound device is bound
		// and the screen finishes.
		enter(bind, R.id.etx_productId, "M99999", R.id.btn_User_Submit, "设备编号不存在");
		enter(bind, R.id.etx_productId, "M20001", R.id.btn_User_Submit, "绑定成功！");
		assertTrue(bind.isFinishing());

		// A new list is opened and must now show the newly bound device among the other two.
		station = deviceList("[三路热风炉 - M10001, 两路地暖炉 - M20001, 三路水暖炉 - M30001]");
		click(station, R.id.btn_User_bind);
		bind = open(station, BindProductActivity.class);
		// Same field, but the cancel button unbinds; the list then returns to the original two
		// devices.
		enter(bind, R.id.etx_productId, "M20001", R.id.btn_User_Cancel, "解绑成功！");
		deviceList("[三路热风炉 - M10001, 三路水暖炉 - M30001]");
	}

	/** 打开设备列表（每次新开一个），等它列出这些设备 */
	private static StationActivity deviceList(final String names) throws Exception {
		StationActivity station = Robolectric.buildActivity(StationActivity.class).setup().get();
		// The rows live in the inner ListView of the pull-down wrapper.
		final ListView list = ((PullDownListView) station.findViewById(R.id.monitor_device_view)).mListView;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Compares the row names in List.toString form, for example "[a, b]", so both
				// order and count must match.
				return rowTexts(list, R.id.txt_name).toString().equals(names);
			}
		});
		return station;
	}

	@Test
	public void logoutConfirmedOpensLogin() throws Exception {
		UserActivity user = userCentre("13800138000", "123456");
		click(user, R.id.logout);
		confirmDialog();
		// Logout goes to the login screen, finishes the user centre, clears the user id and
		// records isLogout as "1".
		assertEquals(LoginActivity.class.getName(), shadowOf(user).getNextStartedActivity().getComponent().getClassName());
		assertTrue(user.isFinishing());
		assertEquals("", AppHelper.UserId);
		assertEquals("1", MainApplication.getSharedPreferences("sxevcg").getString("isLogout", ""));
	}

	@Test
	public void exitConfirmedClosesTheScreens() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		UserActivity user = userCentre("13800138000", "123456");
		click(user, R.id.exit);
		// 拦下确定之后的 System.exit(0)，以免结束测试进程
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				// Throwing here aborts the dialog click, so the exception reaches the catch below
				// with the exit status in its message.
				throw new SecurityException("exit " + status);
			}
		});
		try {
			confirmDialog();
			fail("没有退出");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Restored in finally, so later tests run without the manager even if the assertion
			// fails.
			System.setSecurityManager(null);
		}
		assertTrue(login.isFinishing());
		// Exit finishes open screens such as the login screen built earlier, and empties the
		// application's screen list.
		assertTrue(MainApplication.getInstance().mList.isEmpty());
	}

	@Test
	public void badInputGetsTheScreensMessages() throws Exception {
		UserRegGlwkActivity reg = Robolectric.buildActivity(UserRegGlwkActivity.class).setup().get();
		type(reg, R.id.txt_user_phone, "12345");
		click(reg, R.id.btn_fetch_verify);
		// The phone-number check on fetch is immediate, so the toast is read without waiting.
		// Submit reports a similar message with a trailing "！" only after a wait.
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		click(reg, R.id.btn_user_submit);
		waitForToast("请输入正确的手机号码！");
		// Setting the expected code directly means no SMS fetch is needed before the code check.
		AppHelper.verifyCode = "246810";
		type(reg, R.id.txt_user_phone, "13800138000");
		enter(reg, R.id.txt_verify_code, "111111", R.id.btn_user_submit, "验证码输入不正确！");
		type(reg, R.id.txt_verify_code, "246810");
		type(reg, R.id.txt_user_pw, "abc123");
		enter(reg, R.id.txt_user_pw1, "abc124", R.id.btn_user_submit, "密码为空或两次密码不一致！");
		// 已注册的手机号由替身拒绝
		enter(reg, R.id.txt_user_pw1, "abc123", R.id.btn_user_submit, "该手机号已注册");

		ModiPwdActivity modi = Robolectric.buildActivity(ModiPwdActivity.class).setup().get();
		// Set after the screen is built, so the old-password check reads AppHelper.UserPwd when
		// submit is pressed: "000000" fails, "123456" passes.
		AppHelper.UserPwd = "123456";
		type(modi, R.id.user_oldpwd, "000000");
		type(modi, R.id.user_newpwd, "888888");
		enter(modi, R.id.user_confirm, "888888", R.id.btn_modi_pwd, "旧密码不正确！");
		type(modi, R.id.user_oldpwd, "123456");
		enter(modi, R.id.user_confirm, "888889", R.id.btn_modi_pwd, "新密码两次填写不一致！");

		// 别人的设备既不能绑定也不能解绑
		AppHelper.UserId = "13900139000";
		BindProductActivity bind = Robolectric.buildActivity(BindProductActivity.class).setup().get();
		enter(bind, R.id.etx_productId, "M10001", R.id.btn_User_Submit, "该设备已被其他用户绑定");
		click(bind, R.id.btn_User_Cancel);
		waitForToast("该设备未绑定到您的账户");
		// The refused bind and unbind leave the device with its original owner.
		assertEquals("13800138000", backend.device("M10001").getString("user"));
	}
}
