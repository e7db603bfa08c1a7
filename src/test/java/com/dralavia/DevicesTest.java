/*
 * Exercises the device tab against the test backend: the station list with its count header and
 * pull-to-refresh, each model's monitor reached by tapping its row, the M10 history charts per
 * period, and lookup by device number. Every activity is opened through start, which keeps its
 * controller in started. closeScreens then tears all of them down after each test, or earlier when
 * a test needs the monitor's threads gone before waitForThreadsEnded. Most checks wait, through
 * waitFor-based helpers, on views that background loads fill in.
 */
package com.dralavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.dralavia.common.AppHelper;
import com.dralavia.common.Constants;
import com.dralavia.utils.PullDownListView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** 设备标签：设备列表与下拉刷新、各型号的监控、M10 的历史曲线、按编号查询设备 */
public class DevicesTest extends AppTest {
	private static final String USER = "13800138000";
	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	@After
	public void closeScreens() {
		// 监控界面停止轮询，设备列表下次重新加载
		for (ActivityController<?> screen : started) {
			screen.pause().stop().destroy();
		}
		started.clear();
	}

	@Test
	public void listShowsTheDevicesAndPullingReloadsIt() throws Exception {
		StationActivity station = devices(USER, 2);
		ListView list = list(station);
		assertEquals("[三路热风炉 - M10001, 三路水暖炉 - M30001]", rowTexts(list, R.id.txt_name).toString());
		assertEquals("[18℃, 19℃]", rowTexts(list, R.id.txt_fee1).toString());
		assertEquals("[炉温显示：, 水温显示：]", rowTexts(list, R.id.txt_feename2).toString());
		assertEquals("[65℃, 55℃]", rowTexts(list, R.id.txt_fee2).toString());

		// 读数变化、又绑定一台后下拉刷新
		backend.device("M10001").put("temperature", "21");
		backend.device("M40001").put("user", USER);
		// A drag down the list: press at y 10, then move and release at y 400, a 390-pixel pull
		// that the test expects to reload the list.
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], 10, i == 0 ? 10 : 400, 0));
		}
		// The header moves to 3 once the newly bound M40001 loads, and M10001 shows its changed
		// reading of 21.
		waitForHead(station, 3);
		assertEquals("[21℃, 19℃, 17℃]", rowTexts(list, R.id.txt_fee1).toString());
		waitForThreadsEnded(StationActivity.class);
	}

	@Test
	public void aUserWithoutDevicesSeesTheEmptyState() throws Exception {
		// A user with no bound devices gets a header count of 0 and the empty-data view instead of
		// the list.
		StationActivity station = devices("13900139000", 0);
		assertEquals(View.VISIBLE, station.findViewById(R.id.ll_no_data).getVisibility());
		assertEquals(View.GONE, station.findViewById(R.id.monitor_device_view).getVisibility());
	}

	@Test
	public void tappingAnM10OpensItsMonitor() throws Exception {
		Activity m10 = monitor("M10001", MonitorM10Activity.class);
		assertEquals("[18 ℃, 70 ℃, 80 ℃, 220 V, 1064812345678]",
				texts(m10, R.id.tv_temperature, R.id.tv_setfurnace, R.id.tv_hotfanopen, R.id.tv_voltage, R.id.tv_sim));
		// Each model's first icon reads as on and its second as off.
		assertEquals("[lx, cd]", images(m10, R.id.img_miststatus, R.id.img_fufanstatus));
		// 离开界面后，轮询与历史查询的线程都结束
		closeScreens();
		waitForThreadsEnded(MonitorM10Activity.class);
	}

	@Test
	public void tappingAnM20OpensItsMonitor() throws Exception {
		Activity m20 = monitor("M20001", MonitorM20Activity.class);
		assertEquals("[16 ℃, 18 ℃, 40 ℃, 1]", texts(m20, R.id.tv_earthtemp, R.id.tv_setearthtemp, R.id.tv_lowerfurnace, R.id.tv_mode));
		assertEquals("[lx, cd]", images(m20, R.id.img_tigger, R.id.img_miststatus));
		closeScreens();
		waitForThreadsEnded(MonitorM20Activity.class);
	}

	@Test
	public void tappingAnM30OpensItsMonitor() throws Exception {
		Activity m30 = monitor("M30001", MonitorM30Activity.class);
		assertEquals("[55 ℃, 60 ℃, 221]", texts(m30, R.id.tv_water, R.id.tv_setwater, R.id.tv_voltage));
		assertEquals("[lx, cd]", images(m30, R.id.img_heatfanstatus, R.id.img_miststatus));
		closeScreens();
		waitForThreadsEnded(MonitorM30Activity.class);
	}

	@Test
	public void tappingAnM40OpensItsMonitor() throws Exception {
		Activity m40 = monitor("M40001", MonitorM40Activity.class);
		assertEquals("[17 ℃, 10 ℃, 30 ℃, 1.5 ℃]", texts(m40, R.id.tv_temperature, R.id.tv_ammoniaopen, R.id.tv_ammoniaend2, R.id.tv_fan2back));
		assertEquals("[lx, cd]", images(m40, R.id.img_fan1status, R.id.img_fan2status));
		closeScreens();
		waitForThreadsEnded(MonitorM40Activity.class);
	}

	@Test
	public void m10ChartsHoldTheSeriesOfTheChosenPeriod() throws Exception {
		AppHelper.UserId = USER;
		Activity m10 = start(MonitorM10Activity.class, new Intent().putExtra("equipId", "M10001"));
		LineChart temps = (LineChart) m10.findViewById(R.id.chart1);
		LineChart volts = (LineChart) m10.findViewById(R.id.chartVol);
		// The series text holds the x labels, then one bracket per data set. The temperature chart
		// holds two lines over three hourly labels, and chart2 holds three lines over two days.
		waitForSeries(temps, "[06:00, 07:00, 08:00] [60.0, 63.0, 65.0] [16.0, 17.0, 18.0]");
		assertEquals("[06:00, 07:00, 08:00] [219.0, 221.0, 220.0]", series(volts));
		waitForSeries((LineChart) m10.findViewById(R.id.chart2), "[12-08, 12-09] [1.0, 0.0] [0.0, 3.0] [2.0, 1.0]");

		click(m10, R.id.btn_temp_day);
		waitForSeries(temps, "[12-08, 12-09] [66.0, 68.0] [19.0, 20.0]");
		assertEquals("[12-08, 12-09] [218.0, 222.0]", series(volts));
		// The button of the period on show is made unclickable, and choosing another period makes
		// it clickable again.
		assertFalse(m10.findViewById(R.id.btn_temp_day).isClickable());

		click(m10, R.id.btn_temp_month);
		waitForSeries(temps, "[2026-10, 2026-11] [62.0, 64.0] [17.0, 18.0]");
		assertTrue(m10.findViewById(R.id.btn_temp_day).isClickable());
		closeScreens();
		waitForThreadsEnded(MonitorM10Activity.class);
	}

	@Test
	public void queryFindsADeviceByItsNumberAndOpensIt() throws Exception {
		AppHelper.UserId = USER;
		PropQueryActivity query = start(PropQueryActivity.class, new Intent().putExtra("from", "1"));
		final ListView list = (ListView) query.findViewById(R.id.station_query_list);
		type(query, R.id.station_keyword, "M30001");
		query.queryStation(null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 1;
			}
		});
		assertEquals("[三路水暖炉 - M30001]", rowTexts(list, R.id.txt_name).toString());
		list.performItemClick(null, 0, 0);
		// Picking the result opens that model's monitor with the device number and finishes the
		// query screen.
		Intent intent = shadowOf(query).getNextStartedActivity();
		assertEquals(MonitorM30Activity.class.getName(), intent.getComponent().getClassName());
		assertEquals("M30001", intent.getStringExtra("equipId"));
		assertTrue(query.isFinishing());
	}

	@Test
	public void unknownNumbersGiveTheServersMessage() throws Exception {
		AppHelper.UserId = USER;
		PropQueryActivity query = start(PropQueryActivity.class, new Intent().putExtra("from", "1"));
		query.queryStation(null);
		waitForToast("请输入设备编号！");
		// 别人的设备查不到
		type(query, R.id.station_keyword, "M20001");
		query.queryStation(null);
		waitForToast("没有找到该设备");
		// 监控的编号不是该型号的设备
		start(MonitorM20Activity.class, new Intent().putExtra("equipId", "M10001"));
		waitForToast("设备不存在");
	}

	/** 以该用户打开设备列表，等到设备数量显示出来 */
	private StationActivity devices(String user, int rows) throws Exception {
		AppHelper.UserId = user;
		// Raised before each opening, so the list loads afresh as the teardown note expects.
		Constants.isStationUpdate = true;
		StationActivity station = start(StationActivity.class, null);
		waitForHead(station, rows);
		return station;
	}

	/** 在设备列表中点选该设备（首行为下拉头），打开它型号的监控界面并等读数到来 */
	private Activity monitor(final String id, Class<? extends Activity> screen) throws Exception {
		// Binding M20001 and M40001 to the user gives four devices, one per model.
		backend.device("M20001").put("user", USER);
		backend.device("M40001").put("user", USER);
		StationActivity station = devices(USER, 4);
		ListView list = list(station);
		List<String> names = rowTexts(list, R.id.txt_name);
		int row = 0;
		// Finds the first row whose name ends with the id. An id that is not in the list runs past
		// the end and throws.
		while (!names.get(row).endsWith(id)) {
			row++;
		}
		// List position 0 is the pull-down header, so the adapter position is the row index plus
		// one; a device at row 2 is clicked at position 3.
		list.performItemClick(null, row + 1, 0);
		Intent intent = waitForStarted(station);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		final Activity monitor = start(screen, intent);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The device number appears once the monitor's first reading has arrived.
				return id.equals(text(monitor, R.id.tv_equipid));
			}
		});
		return monitor;
	}

	private <T extends Activity> T start(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		started.add(controller);
		return controller.get();
	}

	/**
	 * Polls until the header reads the count text; for example, rows 3 waits for "设备数量：3".
	 */
	private static void waitForHead(final StationActivity station, final int rows) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ("设备数量：" + rows).equals(text(station, R.id.head));
			}
		});
	}

	/**
	 * Polls until series renders exactly the expected text, so it also waits out a period switch
	 * whose data is still loading.
	 */
	private static void waitForSeries(final LineChart chart, final String expected) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return expected.equals(series(chart));
			}
		});
	}

	/** 图表的横轴标签与各条曲线的值 */
	private static String series(LineChart chart) {
		LineData data = chart.getData();
		// No data yet gives an empty string, which keeps waitForSeries polling instead of
		// throwing.
		if (data == null) {
			return "";
		}
		String text = data.getXVals().toString();
		for (int i = 0; i < data.getDataSetCount(); i++) {
			List<Float> values = new ArrayList<Float>();
			// Each data set's y values are gathered as floats, so whole numbers print as 60.0 and
			// so on.
			for (Entry entry : ((LineDataSet) data.getDataSetByIndex(i)).getYVals()) {
				values.add(entry.getVal());
			}
			text += " " + values;
		}
		return text;
	}

	private static ListView list(StationActivity station) {
		// The device ListView sits inside the PullDownListView as its mListView field.
		return ((PullDownListView) station.findViewById(R.id.monitor_device_view)).mListView;
	}

	/**
	 * Reads each view through text and returns them as one bracketed, comma-separated string in id
	 * order.
	 */
	private static String texts(Activity activity, int... ids) {
		List<String> texts = new ArrayList<String>();
		for (int id : ids) {
			texts.add(text(activity, id));
		}
		return texts.toString();
	}

	/** 状态图标：lx 为开（"1"），cd 为关 */
	private static String images(Activity activity, int... ids) {
		List<String> images = new ArrayList<String>();
		for (int id : ids) {
			// The shadow reports which drawable resource each icon was created from.
			int image = shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
			// Any other resource maps to "?", so an unexpected icon shows up in the assertion
			// message.
			images.add(image == R.drawable.charge_staus_lx ? "lx" : image == R.drawable.charge_staus_cd ? "cd" : "?");
		}
		return images.toString();
	}
}
