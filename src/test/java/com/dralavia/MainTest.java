/*
 * Checks the main screen's bottom tabs. Each tab click switches the hosted activity, and the
 * device tab shows the user's device list. A device bound from the user tab must appear when the
 * device tab is shown again, which is checked on the same StationActivity instance.
 */
package com.dralavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.dralavia.common.AppHelper;
import com.dralavia.common.Constants;
import com.dralavia.utils.PullDownListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.Callable;

public class MainTest extends AppTest {

	@Test
	public void bottomTabsShowTheirScreens() throws Exception {
		AppHelper.UserId = "13800138000";
		AppHelper.UserPwd = "123456";
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// 启动时申请缺少的存储和定位权限
		assertEquals(MainActivity.PERMISSION_REQUEST_LOC, shadowOf((Activity) main).getLastRequestedPermission().requestCode);
		assertTrue(main.getCurrentActivity() instanceof StationActivity);
		// The device list is the inner ListView of the pull-down wrapper in the tab's current
		// activity.
		final ListView list = ((PullDownListView) main.getCurrentActivity().findViewById(R.id.monitor_device_view)).mListView;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() > 1;
			}
		});
		List<String> names = rowTexts(list, R.id.txt_name);
		assertEquals("[三路热风炉 - M10001, 三路水暖炉 - M30001]", names.toString());

		click(main, R.id.ll_main_chg);
		// The tab host is static on MainActivity, so its current tag is read there.
		assertEquals("chg", MainActivity.mTabHost.getCurrentTabTag());
		assertTrue(main.getCurrentActivity() instanceof DownActivity);

		click(main, R.id.ll_main_usr);
		assertEquals("usr", MainActivity.mTabHost.getCurrentTabTag());
		assertTrue(main.getCurrentActivity() instanceof UserActivity);
		assertTrue(main.getCurrentActivity().findViewById(R.id.logout).isShown());

		click(main, R.id.ll_main_navi);
		assertTrue(main.getCurrentActivity() instanceof StationActivity);
	}

	@Test
	public void deviceBoundOnUserTabIsListedWhenDeviceTabIsShownAgain() throws Exception {
		AppHelper.UserId = "13900139000";
		AppHelper.UserPwd = "654321";
		Constants.isStationUpdate = true;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final StationActivity station = (StationActivity) main.getCurrentActivity();
		// This user starts with no devices, so the header count reads 0 first.
		waitForText(station, R.id.head, "设备数量：0");

		click(main, R.id.ll_main_usr);
		click(main.getCurrentActivity(), R.id.ll_product_bind);
		// The bind screen is started from the user tab's activity; its Intent is replayed to build
		// it.
		Intent intent = shadowOf(main.getCurrentActivity()).getNextStartedActivity();
		BindProductActivity bind = Robolectric.buildActivity(BindProductActivity.class, intent).setup().get();
		type(bind, R.id.etx_productId, "M40001");
		click(bind, R.id.btn_User_Submit);
		waitForToast("绑定成功！");

		click(main, R.id.ll_main_navi);
		// The device tab returns the same StationActivity instance, so the new device must appear
		// by refreshing that screen, not by building a new one.
		assertSame(station, main.getCurrentActivity());
		waitForText(station, R.id.head, "设备数量：1");
		ListView list = ((PullDownListView) station.findViewById(R.id.monitor_device_view)).mListView;
		assertEquals("[三路风机 - M40001]", rowTexts(list, R.id.txt_name).toString());
	}
}
