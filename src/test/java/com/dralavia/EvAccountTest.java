/*
 * Runs the account screens end to end against the test backend: registering and resetting a
 * password with a verification code, binding an email, editing profile items, and uploading a
 * cropped photo. It also covers changing the password and its saved-login preferences, two web
 * pages, and the install report. Codes are never read off the screen; fetchCode takes them from
 * backend.data after the send toast. Login checks go through LoginActivity and look at which
 * activity it starts. Session-bound screens set backend.currentUser, while the data page uses
 * AppHelper.UserId.
 */
package com.dralavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralavia.common.AppHelper;
import com.dralavia.user.BindEmailActivity;
import com.dralavia.user.ModiUserInfoActivity;
import com.dralavia.user.ProtocolActivity;
import com.dralavia.user.RegisterActivity;
import com.dralavia.user.ResetPwActivity;
import com.dralavia.user.UserDataCalcActivity;
import com.dralavia.utils.InstallUpgrade;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/** 电动车账户界面：注册、重置密码、绑定邮箱、我的信息、修改密码、数据页、安装报告 */
public class EvAccountTest extends AppTest {

	/** 在界面上取验证码，返回替身发出的码 */
	private String fetchCode(Activity activity, int sendId, String to, String toast) throws Exception {
		// Once the success toast shows, the backend has recorded the code under the phone number
		// or email it was sent to.
		click(activity, sendId);
		waitForToast(toast);
		return backend.data.getJSONObject("verifyCodes").getString(to);
	}

	private Intent login(String mobile, String password) throws Exception {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(activity, R.id.etx_User_UserNo, mobile);
		type(activity, R.id.etx_User_UserPw, password);
		click(activity, R.id.btn_User_Submit);
		// Returns the intent the login screen started, so callers can check that it went to
		// MainActivity.
		return waitForStarted(activity);
	}

	private static String fetch(String url) throws Exception {
		// Reads the page over HTTP from the same base URL the app uses and decodes it as UTF-8.
		return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static String loadedUrl(Activity activity, int id) {
		// The WebView shadow reports the last URL passed to the view.
		return shadowOf((WebView) activity.findViewById(id)).getLastLoadedUrl();
	}

	/**
	 * Fills every registration field with the given phone and code; the password and its repeat
	 * always match.
	 */
	private RegisterActivity fillRegister(String mobile, String code) {
		RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(activity, R.id.txt_user_phone, mobile);
		type(activity, R.id.txt_user_name, "王五");
		type(activity, R.id.txt_verify_code, code);
		type(activity, R.id.txt_user_pw, "abc123");
		type(activity, R.id.txt_user_pw1, "abc123");
		return activity;
	}

	@Test
	public void registerThenLogIn() throws Exception {
		RegisterActivity activity = fillRegister("13700137000", "");
		// The screen starts with an empty code, which is replaced by the one fetched for this
		// number.
		type(activity, R.id.txt_verify_code, fetchCode(activity, R.id.btn_fetch_verify, "13700137000", "成功发送验证信息到您的手机，请查看！"));
		click(activity, R.id.btn_user_submit);
		waitForToast("注册成功！");
		assertTrue(activity.isFinishing());
		assertEquals("王五", backend.user("13700137000").getString("username"));
		assertEquals(MainActivity.class.getName(), login("13700137000", "abc123").getComponent().getClassName());

		// The protocol link still works on the finished register screen, and its started intent
		// opens the protocol page.
		click(activity, R.id.txt_prot);
		Intent next = shadowOf(activity).getNextStartedActivity();
		ProtocolActivity prot = Robolectric.buildActivity(ProtocolActivity.class, next).setup().get();
		assertEquals(AppHelper.HTTPRUL + "protocol.jsp", loadedUrl(prot, R.id.wv_reg_prot));
		assertTrue(fetch(AppHelper.HTTPRUL + "protocol.jsp").contains("用户注册协议"));
	}

	@Test
	public void registerIsRefused() throws Exception {
		// A ten-digit number is refused as malformed.
		click(fillRegister("1370013700", "123456"), R.id.btn_user_submit);
		waitForToast("请输入正确的手机号码！");
		click(fillRegister("13700137000", "000000"), R.id.btn_user_submit);
		waitForToast("验证码错误");
		// A wrong code leaves no account behind.
		assertNull(backend.user("13700137000"));
		// Asking for a code for a number that is already registered is refused.
		click(fillRegister("13800138000", ""), R.id.btn_fetch_verify);
		waitForToast("该手机号已注册");
	}

	@Test
	public void resetPasswordThenLogIn() throws Exception {
		ResetPwActivity activity = Robolectric.buildActivity(ResetPwActivity.class).setup().get();
		type(activity, R.id.txt_user_phone, "13800138000");
		type(activity, R.id.txt_verify_code, fetchCode(activity, R.id.btn_fetch_verify, "13800138000", "成功发送验证信息到您的手机，请查看！"));
		type(activity, R.id.txt_user_pw, "888888");
		type(activity, R.id.txt_user_confirmpw, "888888");
		click(activity, R.id.btn_user_submit);
		waitForToast("操作成功！");
		assertTrue(activity.isFinishing());
		assertEquals(MainActivity.class.getName(), login("13800138000", "888888").getComponent().getClassName());
	}

	@Test
	public void bindEmail() throws Exception {
		// Sets the backend's current user, whose record the bind request changes.
		backend.currentUser = "13800138000";
		BindEmailActivity activity = Robolectric.buildActivity(BindEmailActivity.class,
				new Intent().putExtra("type", "usr")).setup().get();
		// An address without a domain part is refused, and no code is sent.
		type(activity, R.id.etx_User_Emails, "zhang@");
		click(activity, R.id.btn_User_Send);
		waitForToast("请输入正确的邮箱地址");
		type(activity, R.id.etx_User_Emails, "zhang@example.cn");
		type(activity, R.id.etx_User_Verify, fetchCode(activity, R.id.btn_User_Send, "zhang@example.cn", "成功发送验证信息到邮箱，请查看！"));
		click(activity, R.id.btn_User_Submit);
		waitForToast("邮箱绑定成功！");
		assertEquals("zhang@example.cn", backend.user("13800138000").getString("email"));

		// 连点两下只起一个倒计时：按钮上的秒数每秒至多减一
		BindEmailActivity again = Robolectric.buildActivity(BindEmailActivity.class,
				new Intent().putExtra("type", "usr")).setup().get();
		type(again, R.id.etx_User_Emails, "li@example.cn");
		long begin = System.currentTimeMillis();
		click(again, R.id.btn_User_Send);
		click(again, R.id.btn_User_Send);
		Thread.sleep(2500);
		shadowOf(Looper.getMainLooper()).idle();
		// The button shows the seconds left, and ticks counts how far that fell from 61; "58秒"
		// gives 3 ticks. Two stacked timers would fall about twice as fast and exceed the elapsed
		// seconds plus one.
		int ticks = 61 - Integer.parseInt(text(again, R.id.btn_User_Send).replace("秒", ""));
		assertTrue(ticks <= (System.currentTimeMillis() - begin) / 1000 + 1);
	}

	@Test
	public void myInfoShowsAndEditsItems() throws Exception {
		backend.currentUser = "13800138000";
		final com.dralavia.user.UserInfoActivity info = Robolectric.buildActivity(com.dralavia.user.UserInfoActivity.class).setup().get();
		// The name appears once the background profile load finishes.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "张三".equals(((TextView) info.findViewById(R.id.user_info_name)).getText().toString());
			}
		});
		assertEquals("13800138000", ((TextView) info.findViewById(R.id.user_info_phone)).getText().toString());
		String[] keys = { "addr", "certNo", "qqNo" };
		int[] views = { R.id.user_info_addr, R.id.user_info_certno, R.id.user_info_qq };
		for (int i = 0; i < keys.length; i++) {
			((View) info.findViewById(views[i]).getParent()).performClick();
			Intent edit = shadowOf(info).getNextStartedActivity();
			// The edit intent names the backend key to change inside its data bundle.
			assertEquals(keys[i], edit.getBundleExtra("data").getString("fname"));
			ModiUserInfoActivity modi = Robolectric.buildActivity(ModiUserInfoActivity.class, edit).setup().get();
			type(modi, R.id.txt_modi_content, "");
			modi.saveInfo(null);
			// An empty value is refused at once, so the toast is read without waiting.
			assertEquals("不允许为空，请检查后重试！", ShadowToast.getTextOfLatestToast());
			type(modi, R.id.txt_modi_content, "值" + i);
			modi.saveInfo(null);
			waitForToast("修改成功！");
			assertEquals(Activity.RESULT_OK, shadowOf(modi).getResultCode());
			// The edit screen's result is fed back to the info screen by hand, and the screen
			// updates the row from it.
			shadowOf(info).receiveResult(edit, Activity.RESULT_OK, shadowOf(modi).getResultIntent());
			assertEquals("值" + i, ((TextView) info.findViewById(views[i])).getText().toString());
			assertEquals("值" + i, backend.user("13800138000").getString(keys[i]));
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void chosenPhotoIsUploaded() throws Exception {
		backend.currentUser = "13800138000";
		com.dralavia.user.UserInfoActivity info = Robolectric.buildActivity(com.dralavia.user.UserInfoActivity.class).setup().get();
		info.modiPhoto(null);
		// The photo dialog's local option starts a gallery pick.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_photo_local).performClick();
		Intent pick = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		// The picked URI is passed on to a crop request.
		Intent crop = shadowOf(info).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picked, crop.getData());
		// 裁剪没带回图片时不变；后台拒收时提示
		shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("outputX", 150));
		Bitmap cropped = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		backend.currentUser = "";
		shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		waitForToast("请先登录");
		backend.currentUser = "13800138000";
		shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		final JSONObject user = backend.user("13800138000");
		// The photo is also saved in a folder named sxev under the external files directory, in a
		// file named by the user's photoName.
		final File dir = new File(info.getExternalFilesDir(null), "sxev");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Both the backend copy and the local file must exist before the bytes are
				// checked.
				return user.has("photo") && new File(dir, user.optString("photoName")).isFile();
			}
		});
		byte[] photo = (byte[]) user.get("photo");
		Bitmap stored = BitmapFactory.decodeByteArray(photo, 0, photo.length);
		assertEquals(150, stored.getWidth());
		assertEquals(150, stored.getHeight());
		// Leaving the screen returns the saved file name as its result.
		info.backBtn(null);
		String fileName = shadowOf(info).getResultIntent().getStringExtra("fileName");
		assertEquals(user.getString("photoName"), fileName);

		// 带着保存的照片名再打开，显示那张照片
		info = Robolectric.buildActivity(com.dralavia.user.UserInfoActivity.class, new Intent().putExtra("fileName", fileName)).setup().get();
		assertEquals(150, ((BitmapDrawable) ((ImageView) info.findViewById(R.id.img_usr_photo)).getDrawable()).getBitmap().getWidth());

		// 存的照片文件是空的：不显示照片
		new File(dir, "empty.jpg").createNewFile();
		info = Robolectric.buildActivity(com.dralavia.user.UserInfoActivity.class, new Intent().putExtra("fileName", "empty.jpg")).setup().get();
		assertNull(((ImageView) info.findViewById(R.id.img_usr_photo)).getDrawable());
	}

	private void modiPwd(String old, String pwd, String confirm) {
		// Opens a new change-password screen for each attempt and submits the three values.
		com.dralavia.user.ModiPwdActivity activity = Robolectric.buildActivity(com.dralavia.user.ModiPwdActivity.class).setup().get();
		type(activity, R.id.user_oldpwd, old);
		type(activity, R.id.user_newpwd, pwd);
		type(activity, R.id.user_confirm, confirm);
		click(activity, R.id.btn_modi_pwd);
	}

	@Test
	public void changePassword() throws Exception {
		backend.currentUser = "13800138000";
		modiPwd("", "111111", "111111");
		// Each of the first three attempts breaks one rule: an empty old password, a mismatched
		// confirmation, then a wrong old password.
		waitForToast("请填写旧密码");
		modiPwd("123456", "111111", "222222");
		waitForToast("两次密码不一致");
		modiPwd("000000", "111111", "111111");
		waitForToast("旧密码不正确");
		// 登录时没选保存密码、自动登录：不留下新密码
		SharedPreferences prefs = MainApplication.getSharedPreferences("sxevcg");
		// commit writes synchronously, so the values are in place before the next screen runs.
		prefs.edit().putString("UserPw", "123456").putString("isSavePw", "0").putString("isAuto", "0").commit();
		modiPwd("123456", "111111", "111111");
		waitForToast("密码修改成功!");
		assertEquals("111111", backend.user("13800138000").getString("password"));
		assertEquals("", prefs.getString("UserPw", ""));
		// 选了自动登录：存下新密码，自动登录用它
		prefs.edit().putString("isAuto", "1").commit();
		// Reset so the identical success message counts as a new toast.
		ShadowToast.reset();
		modiPwd("111111", "222222", "222222");
		waitForToast("密码修改成功!");
		assertEquals("222222", prefs.getString("UserPw", ""));
	}

	@Test
	public void dataPageLoadsForUser() throws Exception {
		AppHelper.UserId = "13800138000";
		UserDataCalcActivity activity = Robolectric.buildActivity(UserDataCalcActivity.class).setup().get();
		// The page URL carries the logged-in user id as the userid query parameter.
		String url = AppHelper.HTTPRUL + "f/account/app/user/calcdata?userid=13800138000";
		assertEquals(url, loadedUrl(activity, R.id.webview));
		// The served page is fetched separately and must carry that user's statistics title.
		assertTrue(fetch(url).contains("张三的数据统计"));
	}

	@Test
	public void installReportReachesBackend() throws Exception {
		// The report is sent in the background, so the test polls until the backend holds one
		// install entry.
		InstallUpgrade.appInstallUpgrade("1.1", "13800138000");
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return backend.data.getJSONArray("installs").length() == 1;
			}
		});
		JSONObject report = backend.data.getJSONArray("installs").getJSONObject(0);
		assertEquals("sxev", report.getString("apptype"));
		assertEquals("android", report.getString("devtype"));
		// newver and usrid echo the two arguments, while oldver comes out as 1.0.
		assertEquals("1.0", report.getString("oldver"));
		assertEquals("1.1", report.getString("newver"));
		assertEquals("13800138000", report.getString("usrid"));
		// System version and model are taken from android.os.Build.
		assertEquals(Build.VERSION.RELEASE, report.getString("sysver"));
		assertEquals(Build.MODEL, report.getString("devmodel"));
		assertEquals("official", report.getString("source"));
		// Only a non-empty device id is required, not a particular value.
		assertFalse(report.getString("devid").isEmpty());
	}
}
