package com.dralavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.ListView;

import com.dralavia.charge.ChargeEndActivity;
import com.dralavia.charge.ChargeFlowActivity;
import com.dralavia.charge.ChargeHelpActivity;
import com.dralavia.charge.ChargeMonitorActivity;
import com.dralavia.charge.ChargeQuitActivity;
import com.dralavia.charge.ChargeReadyActivity;
import com.dralavia.charge.ChargeStakenoActivity;
import com.dralavia.charge.ChargeStartAcActivity;
import com.dralavia.charge.ChargeStartActivity;
import com.dralavia.charge.ChargeStartDcActivity;
import com.dralavia.charge.ChargeStartHelpActivity;
import com.dralavia.charge.PayResultSuccActivity;
import com.dralavia.charge.StakeDetailActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tallalix.zxing.activity.CaptureActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/**
 * Charging flow tests: entering or scanning a stake, reserving a gun, charging, stopping and
 * paying, all checked against the test backend's stakes, trades and users.
 */
public class ChargeTest extends EvAppTest {
	/**
	 * AC is the slow-charge stake, which has a single charge button; DC is the fast-charge stake,
	 * which has a start button for each gun.
	 */
	static final String AC = "3201000001000005";
	static final String DC = "3201000001000003";

	/** 打开扫码或输入得到的桩详情，等到 id 的视图出现 */
	private StakeDetailActivity detail(Intent intent, final int id) throws Exception {
		final StakeDetailActivity detail = open(StakeDetailActivity.class, intent);
		// Checks that the view both exists and is shown, because AC stakes show btn_stake_chg
		// while DC stakes show txt_gun1_start or txt_gun2_start.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return detail.findViewById(id) != null && visible(detail, id);
			}
		});
		return detail;
	}

	/** 在准备界面开始充电，让替身中这笔交易已充了 minutes 分钟；返回充电界面的 Intent */
	private Intent start(ChargeReadyActivity ready, int minutes) throws Exception {
		click(ready, R.id.ll_chg_start);
		Intent started = waitForStarted(ready);
		// Moves the trade's start back in the backend so its readings reflect elapsed time; 60000L
		// keeps the product a long. For AC, 30 minutes reads 3.50 kWh costing 2.80, that is 7 kWh
		// an hour at 0.80 per kWh.
		item("trades", "tradeno", started.getStringExtra("tradeno")).put("start", System.currentTimeMillis() - minutes * 60000L);
		return started;
	}

	/** 在充电界面停止充电，打开账单 */
	private ChargeEndActivity stop(Activity charging) throws Exception {
		click(charging, R.id.ll_chg_stop);
		return (ChargeEndActivity) next(charging);
	}

	@Test
	public void enterStakeChargeOnAcStopAndPayFromBalance() throws Exception {
		backend.currentUser = "13800138000";
		ChargeStakenoActivity stakeno = open(ChargeStakenoActivity.class, null);
		// Six digits are enough here: "000005" resolves to the full code AC.
		type(stakeno, R.id.txt_stakeno, "000005");
		stakeno.doSure(null);
		StakeDetailActivity detail = detail(waitForStarted(stakeno), R.id.btn_stake_chg);
		assertEquals("慢充", text(detail, R.id.txt_stake_type));
		assertEquals(AC, text(detail, R.id.txt_stake_code));
		assertEquals("空闲", text(detail, R.id.txt_stake_free));
		click(detail, R.id.btn_stake_chg);

		ChargeReadyActivity ready = (ChargeReadyActivity) next(detail);
		assertEquals("120.50", text(ready, R.id.txt_user_amt));
		// Opening the ready screen reserves the gun, so isfree turns "0"; it returns to "99" after
		// payment or release.
		assertEquals("0", item("stakes", "stakeno", AC).getJSONArray("guns").getJSONObject(0).getString("isfree"));
		Intent started = start(ready, 30);
		ChargeStartAcActivity ac = open(ChargeStartAcActivity.class, started);
		waitForText(ac, R.id.txt_start_kwh, "3.50");
		assertEquals("2.80", text(ac, R.id.txt_start_amt));
		assertEquals("30", text(ac, R.id.txt_start_time));
		assertEquals("状态正常", text(ac, R.id.txt_status_chg));

		ChargeEndActivity end = stop(ac);
		String rows = rowTexts((ListView) end.findViewById(R.id.lvw_charge_end), R.id.info_value).toString();
		// The first bill row is the trade number, and the last two are the energy and the amount.
		assertTrue(rows, rows.startsWith("[" + started.getStringExtra("tradeno")) && rows.endsWith("3.50 kWh, 2.80 元]"));
		click(end, R.id.btn_chg_pay);
		PayResultSuccActivity paid = (PayResultSuccActivity) next(end);
		assertEquals("2.80元", text(paid, R.id.txt_pay_amt));
		// 120.50 minus 2.80 leaves 117.70. An ispay of "99" marks the trade paid, and "01" marks
		// it unpaid.
		assertEquals(117.7, backend.user("13800138000").getDouble("balance"), 0.001);
		assertEquals("99", item("trades", "tradeno", started.getStringExtra("tradeno")).getString("ispay"));
		assertEquals("99", item("stakes", "stakeno", AC).getJSONArray("guns").getJSONObject(0).getString("isfree"));
	}

	@Test
	public void dcGunWithLowBalanceWarnsChargesAndRefusesPayBeyondBalance() throws Exception {
		backend.currentUser = "13900139000";
		// Scanned results arrive in the "result" extra as "#code#", the same text the QR test
		// encodes.
		StakeDetailActivity detail = detail(new Intent().putExtra("result", "#" + DC + "#"), R.id.txt_gun2_start);
		assertEquals("快充", text(detail, R.id.txt_stake_type));
		assertEquals("空闲", text(detail, R.id.txt_gun2_status));
		click(detail, R.id.txt_gun2_start);
		// This user's balance of 0.00 raises the under-50 warning before the ready screen opens;
		// only its positive button leads on.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof AlertDialog;
			}
		});
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("你账户余额已不足50元，请及时充值！", text(warning, R.id.message));
		warning.getWindow().findViewById(R.id.positiveText).performClick();

		ChargeReadyActivity ready = (ChargeReadyActivity) next(detail);
		assertEquals("0.00", text(ready, R.id.txt_user_amt));
		Intent started = start(ready, 24);
		// Starting from txt_gun2_start carries gun number "2" into the trade.
		assertEquals("2", started.getStringExtra("gunno"));
		ChargeStartDcActivity dc = open(ChargeStartDcActivity.class, started);
		waitForText(dc, R.id.txt_stake_soc, "60");
		// For DC, 24 minutes reads 24.00 kWh costing 28.80, that is 60 kWh an hour at 1.20 per
		// kWh.
		assertEquals("24.00", text(dc, R.id.txt_start_kwh));
		assertEquals("28.80", text(dc, R.id.txt_start_amt));
		assertEquals("24", text(dc, R.id.txt_rest_time));

		ChargeEndActivity end = stop(dc);
		click(end, R.id.btn_chg_pay);
		// Paying 28.80 from a zero balance is refused, so both the balance and the unpaid flag
		// stay as they were.
		waitForToast("账户余额不足，请先充值");
		assertEquals(0, backend.user("13900139000").getDouble("balance"), 0.001);
		assertEquals("01", item("trades", "tradeno", started.getStringExtra("tradeno")).getString("ispay"));
	}

	@Test
	public void fastChargeShowsItsSocAtTheBatteryHeight() throws Exception {
		backend.currentUser = "13800138000";
		StakeDetailActivity detail = detail(new Intent().putExtra("result", "#" + DC + "#"), R.id.txt_gun1_start);
		click(detail, R.id.txt_gun1_start);
		Intent started = start((ChargeReadyActivity) next(detail), 24);
		// A staketype of "1" selects the fast layout, where the SOC label carries a percent sign.
		ChargeStartActivity start = open(ChargeStartActivity.class, started.putExtra("staketype", "1"));
		waitForText(start, R.id.txt_stake_soc, "60%");
		int battery = start.findViewById(R.id.img_battery).getMeasuredHeight();
		// The battery image measures 120dp, and the SOC label's height is set to match it.
		assertEquals(Math.round(120 * start.getResources().getDisplayMetrics().density), battery);
		assertEquals(battery, start.findViewById(R.id.txt_stake_soc).getLayoutParams().height);
	}

	private static String text(AlertDialog dialog, int id) {
		return ((android.widget.TextView) dialog.getWindow().findViewById(id)).getText().toString();
	}

	@Test
	public void leavingReadyScreenReleasesTheGun() throws Exception {
		backend.currentUser = "13800138000";
		StakeDetailActivity detail = detail(new Intent().putExtra("result", "#" + AC + "#"), R.id.btn_stake_chg);
		click(detail, R.id.btn_stake_chg);
		ChargeReadyActivity ready = (ChargeReadyActivity) next(detail);

		// 已保留的枪不能再鉴权
		StakeDetailActivity again = detail(new Intent().putExtra("result", "#" + AC + "#"), R.id.btn_stake_chg);
		assertEquals("忙碌", text(again, R.id.txt_stake_free));
		click(again, R.id.btn_stake_chg);
		waitForToast("充电枪不在空闲状态，请选择其他充电枪");

		ready.backBtn(null);
		// Leaving asks for confirmation, and the gun is released only after the positive button is
		// pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "99".equals(item("stakes", "stakeno", AC).getJSONArray("guns").getJSONObject(0).getString("isfree"));
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ready.isFinishing();
			}
		});
		// A finished ready screen must also drop out of the application's activity list.
		assertTrue(!MainApplication.getInstance().mList.contains(ready));
	}

	@Test
	public void scannedCodeOpensItsStakeAndUnknownNumbersAreRefused() throws Exception {
		backend.currentUser = "13800138000";
		CaptureActivity capture = open(CaptureActivity.class, null);
		// The capture screen's camera is reached through its private "camera" field.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// 预览帧的亮度部分画上二维码
		BitMatrix code = new QRCodeWriter().encode("#" + DC + "#", BarcodeFormat.QR_CODE, size.height, size.height);
		// Preview frames are NV21: width*height luma bytes, followed by half as many chroma bytes,
		// which are left at zero.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// The code is drawn as a height-sized square at the left edge; dark modules become
				// 0 and every other pixel 255.
				frame[y * size.width + x] = (byte) (x < size.height && code.get(x, y) ? 0 : 255);
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		StakeDetailActivity detail = detail(waitForStarted(capture), R.id.txt_gun1_start);
		assertEquals("3号桩", text(detail, R.id.fl_stake_name));
		assertEquals("站点名称：新街口充电站", text(detail, R.id.txt_station_name));

		open(StakeDetailActivity.class, new Intent().putExtra("result", "#3201000001999999#"));
		waitForToast("充电桩不存在，请检查桩编号");
		ChargeStakenoActivity stakeno = open(ChargeStakenoActivity.class, null);
		type(stakeno, R.id.txt_stakeno, "12345");
		stakeno.doSure(null);
		// The toast is read at once without waiting, because the six-digit check needs no request.
		assertEquals("请输入6位充电桩编号！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startAndMonitorScreensFollowATradeToItsBill() throws Exception {
		backend.currentUser = "13800138000";
		StakeDetailActivity detail = detail(new Intent().putExtra("result", "#" + AC + "#"), R.id.btn_stake_chg);
		click(detail, R.id.btn_stake_chg);
		ChargeReadyActivity ready = (ChargeReadyActivity) next(detail);
		// At 60 minutes, AC gives 7.00 kWh costing 5.60.
		String tradeno = start(ready, 60).getStringExtra("tradeno");

		Intent running = new Intent().putExtra("stakeno", AC).putExtra("tradeno", tradeno);
		ChargeMonitorActivity monitor = open(ChargeMonitorActivity.class, running);
		waitForText(monitor, R.id.chg_monitor_status, "充电");
		assertEquals("7.00度", text(monitor, R.id.tv_elec));
		assertTrue(visible(monitor, R.id.ll_stop_chg));
		monitor.backBtn(null);
		ChargeStartActivity start = open(ChargeStartActivity.class, new Intent(running).putExtra("staketype", "2"));
		waitForText(start, R.id.txt_start_time, "60分钟");
		assertEquals("5.60", text(start, R.id.txt_start_amt));
		assertEquals(tradeno, new JSONObject(stop(start).getIntent().getStringExtra("data")).getString("tradeno"));

		// 已结束的交易：监控直接给出账单
		Intent bill = waitForStarted(open(ChargeMonitorActivity.class, running));
		// Reopening the monitor for the stopped trade goes straight to the bill.
		assertEquals(ChargeEndActivity.class.getName(), bill.getComponent().getClassName());
		assertEquals("5.60", new JSONObject(bill.getStringExtra("data")).getString("rcvamt"));

		// 已取消的交易：取消摘要
		ChargeQuitActivity quit = (ChargeQuitActivity) next(open(ChargeMonitorActivity.class,
				new Intent().putExtra("stakeno", AC).putExtra("tradeno", "2016121008000001")));
		// This trade number is a cancelled trade in the backend, so its summary lists the trade
		// number, stake, address and time.
		assertEquals("[2016121008000001, " + AC + ", 南京市玄武区中山路1号, 2016-12-10 08:01:00]",
				rowTexts((ListView) quit.findViewById(R.id.lvw_charge_start), R.id.info_value).toString());
	}

	@Test
	public void helpPagesOpen() throws Exception {
		Activity[] pages = { open(ChargeHelpActivity.class, null), open(ChargeFlowActivity.class, null),
				open(ChargeStartHelpActivity.class, new Intent().putExtra("stakeno", AC)) };
		// The start help page shows the stake number taken from its "stakeno" extra.
		assertEquals("当前充电桩编号" + AC, text(pages[2], R.id.txt_stake_no));
		for (Activity page : pages) {
			assertTrue(page.getWindow().getDecorView().isShown());
		}
	}
}
