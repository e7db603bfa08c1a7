package com.dralavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.dralavia.common.AppHelper;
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
		assertTrue(main.getCurrentActivity() instanceof StationActivity);
		final ListView list = ((PullDownListView) main.getCurrentActivity().findViewById(R.id.monitor_device_view)).mListView;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() > 1;
			}
		});
		List<String> names = rowTexts(list, R.id.txt_name);
		assertEquals("[三路热风炉 - M10001, 三路水暖炉 - M30001]", names.toString());

		click(main, R.id.ll_main_chg);
		assertEquals("chg", MainActivity.mTabHost.getCurrentTabTag());
		assertTrue(main.getCurrentActivity() instanceof DownActivity);

		click(main, R.id.ll_main_usr);
		assertEquals("usr", MainActivity.mTabHost.getCurrentTabTag());
		assertTrue(main.getCurrentActivity() instanceof UserActivity);
		assertTrue(main.getCurrentActivity().findViewById(R.id.logout).isShown());

		click(main, R.id.ll_main_navi);
		assertTrue(main.getCurrentActivity() instanceof StationActivity);
	}
}
