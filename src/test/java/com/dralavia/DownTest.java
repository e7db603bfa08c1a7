/*
 * Covers the settings-download screens and supplies the open, fill, confirm and sendWithPassword
 * helpers that ChartDownTest imports. Each edit screen is opened with a device number, filled
 * field by field, and submitted. M10 and M30 go through a password dialog and close on success,
 * while M20 saves without one and stays open. The M10, M20 and M30 arrays list each screen's
 * editable fields in the order the tests' value arrays follow.
 */
package com.dralavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dralavia.common.AppHelper;
import com.dralavia.common.Constants;
import com.dralavia.utils.PullDownListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import standin.Backend;

/** 设置下载：设备列表、M10/M20/M30 设定下发、M40 读数 */
public class DownTest extends AppTest {
	static final int[] M10 = { R.id.tv_settemperature, R.id.tv_setfurnace, R.id.tv_backtemperature, R.id.tv_backfurnace,
			R.id.tv_hightigger, R.id.tv_lowertigger, R.id.tv_upfurnace, R.id.tv_lowerfurnace, R.id.tv_hotfanopen, R.id.tv_mode };
	static final int[] M20 = { R.id.tv_setearthtemp, R.id.tv_setfurnace, R.id.tv_backearthtemp, R.id.tv_backfurnace,
			R.id.tv_hightigger, R.id.tv_lowertigger, R.id.tv_upfurnace, R.id.tv_lowerfurnace, R.id.tv_mode };
	static final int[] M30 = { R.id.tv_settemperature, R.id.tv_setwater, R.id.tv_backtemperature, R.id.tv_backwater,
			R.id.tv_hightigger, R.id.tv_lowertigger, R.id.tv_upwater, R.id.tv_lowerwater, R.id.tv_mode };

	@Before
	public void login() {
		AppHelper.UserId = "13800138000";
		AppHelper.UserPwd = "123456";
	}

	/** 以设备列表发出的 Intent 打开界面，等后台的设备信息显示出来（设备编号与各项同时填入） */
	static <T extends Activity> T open(Class<T> screen, String equipId) throws Exception {
		final T activity = Robolectric.buildActivity(screen, new Intent().putExtra("equipId", equipId)).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) activity.findViewById(R.id.tv_equipid)).length() > 0;
			}
		});
		return activity;
	}

	static void fill(Activity activity, int[] ids, String... values) {
		// values needs at least as many entries as ids, or indexing throws; extra values are
		// ignored.
		for (int i = 0; i < ids.length; i++) {
			type(activity, ids[i], values[i]);
		}
	}

	/** 在“下发前请确认密码！”框中输入密码并确认 */
	static void confirm(String password) {
		// Takes the most recent dialog, so it must follow directly after the submit that raised
		// the password prompt.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_password)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** 先以错误密码确认：给出提示，后台什么也没存；再以正确密码确认：成功后界面关闭 */
	static void sendWithPassword(final Activity screen, int submit, String done, Backend backend) throws Exception {
		// The whole backend data is captured as a string, so any write during the wrong-password
		// round makes the comparison fail.
		String before = backend.data.toString();
		click(screen, submit);
		confirm("000000");
		waitForToast("密码输入错误！");
		assertEquals(before, backend.data.toString());
		click(screen, submit);
		// The correct password is the one @Before puts into AppHelper.UserPwd.
		confirm("123456");
		waitForToast(done);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		});
	}

	@Test
	public void listShowsDevicesWithSettingsAndOpensOne() throws Exception {
		Constants.isDownUpdate = true;
		DownActivity down = Robolectric.buildActivity(DownActivity.class).setup().get();
		final ListView list = ((PullDownListView) down.findViewById(R.id.monitor_device_view)).mListView;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// More than one row means the header plus at least one device.
				return list.getAdapter().getCount() > 1;
			}
		});
		assertEquals("设备数量：2", text(down, R.id.head));
		assertEquals("[三路热风炉 - M10001, 三路水暖炉 - M30001]", rowTexts(list, R.id.txt_name).toString());
		assertEquals("[20℃, 21℃]", rowTexts(list, R.id.txt_fee3).toString());
		assertEquals("[70℃, 60℃]", rowTexts(list, R.id.txt_fee4).toString());
		// Loading threads are waited out before the tap, so the click acts on the settled list.
		waitForThreadsEnded(DownActivity.class);
		// Position 2 is the second device, M30001, because position 0 is the header.
		list.performItemClick(null, 2, 0);
		Intent next = waitForStarted(down);
		assertEquals(DownM30Activity.class.getName(), next.getComponent().getClassName());
		assertEquals("M30001", next.getStringExtra("equipId"));
	}

	/** 有越界值或单独的“.”时给出其提示；改正后确认密码下发，重开界面时每项都从后台读回，读取与下发的线程都已结束 */
	void savesAfterPassword(Class<? extends Activity> screen, String id, int[] ids, String[] values, String range,
			int fixId, String fixed) throws Exception {
		Activity activity = open(screen, id);
		fill(activity, ids, values);
		// The first submit carries one out-of-range value in the corrected field, so the range
		// message for that field appears.
		click(activity, R.id.btn_User_Submit);
		waitForToast(range);
		// A lone dot fails the same range check, and clearing the toast record lets the repeated
		// message be detected.
		type(activity, fixId, ".");
		ShadowToast.reset();
		click(activity, R.id.btn_User_Submit);
		waitForToast(range);
		type(activity, fixId, fixed);
		sendWithPassword(activity, R.id.btn_User_Submit, "保存成功！", backend);
		// Reopening reads every field back from the backend, so each must equal the typed value,
		// or the corrected value at its own id.
		activity = open(screen, id);
		for (int i = 0; i < ids.length; i++) {
			assertEquals(ids[i] == fixId ? fixed : values[i], text(activity, ids[i]));
		}
		waitForThreadsEnded(screen);
	}

	@Test
	public void m10AndM30SaveInRangeSettingsAfterPassword() throws Exception {
		// For M10, a furnace setting of 150 sits on the excluded upper bound and 80 passes. For
		// M30, a water hysteresis of 31 exceeds 30 and 10 passes.
		savesAfterPassword(DownM10Activity.class, "M10001", M10, new String[] { "22", "150", "1", "10", "1", "1", "200",
				"40", "90", "2" }, "60℃＜炉温设定值＜150℃", R.id.tv_setfurnace, "80");
		assertEquals("80", backend.device("M10001").getString("setfurnace"));
		savesAfterPassword(DownM30Activity.class, "M30001", M30, new String[] { "22", "65", "1", "31", "1", "1", "90",
				"40", "3" }, "5℃≤水温回差≤30℃", R.id.tv_backwater, "10");
		assertEquals("10", backend.device("M30001").getString("backwater"));
	}

	@Test
	public void m20SavesWithoutPassword() throws Exception {
		DownM20Activity m20 = open(DownM20Activity.class, "M20001");
		assertEquals("18", text(m20, R.id.tv_setearthtemp));
		// The eighth field, tv_lowerfurnace, is left empty, and the empty-value message comes
		// before any range message.
		fill(m20, M20, "20", "70", "1", "10", "1", "1", "90", "", "1");
		click(m20, R.id.btn_User_Submit);
		waitForToast("参数信息存在空值！");
		type(m20, R.id.tv_lowerfurnace, "61");
		click(m20, R.id.btn_User_Submit);
		waitForToast("10℃＜炉温下限值≤60℃");
		type(m20, R.id.tv_lowerfurnace, ".");
		ShadowToast.reset();
		click(m20, R.id.btn_User_Submit);
		waitForToast("10℃＜炉温下限值≤60℃");
		// The refused submissions leave the stored furnace setting at its earlier 65.
		assertEquals("65", backend.device("M20001").getString("setfurnace"));

		type(m20, R.id.tv_lowerfurnace, "30");
		click(m20, R.id.btn_User_Submit);
		waitForToast("保存成功！");
		// Without a password step, the screen stays open after saving.
		assertFalse(m20.isFinishing());
		assertEquals("70", backend.device("M20001").getString("setfurnace"));
		// A fresh screen reads the saved lower furnace value back.
		assertEquals("30", text(open(DownM20Activity.class, "M20001"), R.id.tv_lowerfurnace));
		waitForThreadsEnded(DownM20Activity.class);
	}

	@Test
	public void m40ShowsItsReadings() throws Exception {
		DownM40Activity m40 = open(DownM40Activity.class, "M40001");
		assertEquals("M40001", text(m40, R.id.tv_equipid));
		assertEquals("17 ℃", text(m40, R.id.tv_temperature));
		assertEquals("10 ℃", text(m40, R.id.tv_ammoniaopen));
		assertEquals("30 ℃", text(m40, R.id.tv_ammoniaend2));
		assertEquals("220 V", text(m40, R.id.tv_voltage));
		m40.backBtn(null);
		waitForThreadsEnded(DownM40Activity.class);
	}
}
