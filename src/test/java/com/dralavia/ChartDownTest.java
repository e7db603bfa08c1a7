/*
 * Drives the temperature-curve screens against the test backend. The curve screen plots the stored
 * programme, and its set button leads to the detail form. The edited programme is sent behind a
 * password and then shows up in the curve list. A second test walks the detail form's checks for a
 * device that has no programme. @Before logs in through the static AppHelper fields, and the
 * shared DownTest helpers confirm against that same password.
 */
package com.dralavia;

import static com.dralavia.DownTest.confirm;
import static com.dralavia.DownTest.fill;
import static com.dralavia.DownTest.open;
import static com.dralavia.DownTest.sendWithPassword;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioButton;

import com.dralavia.common.AppHelper;
import com.dralavia.utils.PullDownListView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** 温度曲线：曲线图、曲线设置下发、曲线列表 */
public class ChartDownTest extends AppTest {
	/**
	 * Detail-form fields in screen order: the first temperature, then a day-key field and a
	 * temperature field for each of points two to eight, so fill takes fifteen values as temp1,
	 * key2, temp2 and so on.
	 */
	static final int[] FIELDS = { R.id.tv_temp1, R.id.tv_key2, R.id.tv_temp2, R.id.tv_key3, R.id.tv_temp3, R.id.tv_key4,
			R.id.tv_temp4, R.id.tv_key5, R.id.tv_temp5, R.id.tv_key6, R.id.tv_temp6, R.id.tv_key7, R.id.tv_temp7,
			R.id.tv_key8, R.id.tv_temp8 };

	@Before
	public void login() {
		AppHelper.UserId = "13800138000";
		AppHelper.UserPwd = "123456";
	}

	@Test
	public void curveShowsProgrammeAndEditedProgrammeIsSentAndListed() throws Exception {
		final ChartDownCurveActivity curve = Robolectric.buildActivity(ChartDownCurveActivity.class,
				new Intent().putExtra("equipId", "M10001")).setup().get();
		final LineChart chart = (LineChart) curve.findViewById(R.id.chartVol);
		// The chart is filled after a background load, so the assertions wait until getData
		// returns something.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return chart.getData() != null;
			}
		});
		List<Float> temps = new ArrayList<Float>();
		for (Entry e : ((LineDataSet) chart.getData().getDataSetByIndex(0)).getYVals()) {
			temps.add(e.getVal());
		}
		assertEquals("[30.0, 29.0, 28.0, 27.0, 26.0, 25.0, 24.0, 23.0]", temps.toString());
		// The first x label is the start date, and the rest are the day keys of points two to
		// eight, each paired with one temperature above.
		assertEquals("[2026-12-01, 3, 6, 9, 12, 15, 18, 21]", chart.getData().getXVals().toString());

		click(curve, R.id.bt_setcurve);
		Intent edit = waitForStarted(curve);
		assertEquals(ChartDownDetailActivity.class.getName(), edit.getComponent().getClassName());
		ChartDownDetailActivity detail = open(ChartDownDetailActivity.class, edit.getStringExtra("equipId"));
		assertEquals("2026-12-01", text(detail, R.id.tv_startdate));
		assertTrue(((RadioButton) detail.findViewById(R.id.rb_open)).isChecked());
		type(detail, R.id.tv_temp8, "20");
		click(detail, R.id.tv_startdate);
		DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		// DatePicker months are zero-based, so month index 2 shows as 3. The field displays the
		// unpadded form, while the backend stores the zero-padded one.
		picker.updateDate(2027, 2, 5);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2027-3-5", text(detail, R.id.tv_startdate));
		click(detail, R.id.rb_close);
		sendWithPassword(detail, R.id.btn_Submit, "更新成功！", backend);
		// The backend already holds one chartDowns entry for this device, and the update rewrites
		// it at index 0.
		JSONObject stored = backend.data.getJSONArray("chartDowns").getJSONObject(0);
		assertEquals("2027-03-05", stored.getString("startDate"));
		assertEquals("20", stored.getString("temp8"));
		assertEquals("0", stored.getString("isopen"));

		ChartDownListActivity list = Robolectric.buildActivity(ChartDownListActivity.class).setup().get();
		final ListView rows = ((PullDownListView) list.findViewById(R.id.lv_chartdown)).mListView;
		// Position 0 of the list is the pull-down header, so a count above one means at least one
		// programme row has arrived.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows.getAdapter().getCount() > 1;
			}
		});
		assertEquals("[M10001]", rowTexts(rows, R.id.deposit_payno).toString());
		assertEquals("[温度曲线：30-29-28-27-26-25-24-20]", rowTexts(rows, R.id.deposit_rcvamt).toString());
		assertEquals("[开始日期：2027-03-05]", rowTexts(rows, R.id.deposit_time).toString());
		assertEquals("[关闭]", rowTexts(rows, R.id.deposit_status).toString());
		rows.performItemClick(null, 1, 0);
		edit = waitForStarted(list);
		assertEquals(ChartDownDetailActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("M10001", edit.getStringExtra("equipId"));
		waitForThreadsEnded(ChartDownCurveActivity.class);
		waitForThreadsEnded(ChartDownDetailActivity.class);
		waitForThreadsEnded(ChartDownListActivity.class);
	}

	@Test
	public void newProgrammeIsCheckedBeforeItIsSent() throws Exception {
		ChartDownDetailActivity detail = Robolectric.buildActivity(ChartDownDetailActivity.class,
				new Intent().putExtra("equipId", "M30001")).setup().get();
		// This device has no programme, so the form stays empty after the toast.
		waitForToast("该设备暂无温度曲线");
		type(detail, R.id.tv_startdate, "2027-01-05");
		// Key3 equals key2 at 5, which breaks the rule that each point's day must be greater than
		// the one before.
		fill(detail, FIELDS, "20", "5", "21", "5", "22", "7", "23", "9", "24", "11", "25", "13", "26", "15", "27");
		click(detail, R.id.btn_Submit);
		waitForToast("后边的天数必须大于前边点的值");
		type(detail, R.id.tv_key3, "6");
		type(detail, R.id.tv_temp8, "41");
		click(detail, R.id.btn_Submit);
		waitForToast("温度的取值范围为：10-40摄氏度");
		// A lone dot is refused with the same range message as 41. The toast record is cleared so
		// that the repeated text counts as a new toast.
		type(detail, R.id.tv_temp8, ".");
		ShadowToast.reset();
		click(detail, R.id.btn_Submit);
		waitForToast("温度的取值范围为：10-40摄氏度");
		type(detail, R.id.tv_temp8, "27");
		// The refused submissions stored nothing, so only the one preloaded entry exists.
		assertEquals(1, backend.data.getJSONArray("chartDowns").length());
		click(detail, R.id.btn_Submit);
		confirm("123456");
		waitForToast("更新成功！");
		// The new device's programme is appended at index 1, and isopen comes out "0" even though
		// no open or close button was pressed.
		JSONObject stored = backend.data.getJSONArray("chartDowns").getJSONObject(1);
		assertEquals("M30001", stored.getString("productId"));
		assertEquals("2027-01-05", stored.getString("startDate"));
		assertEquals("6", stored.getString("key3"));
		assertEquals("0", stored.getString("isopen"));
	}
}
