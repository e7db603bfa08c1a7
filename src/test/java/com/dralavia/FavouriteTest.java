/*
 * Tests the favourites list and its detail page, the favourite-station map with navigation, and
 * the message list. Each test builds real activities on the backend's data. Before each test, the
 * logged-in user is set to one mobile number on both the app and backend sides, so favourites and
 * messages are read for that account. Screens are chained by taking the Intent a screen started
 * and building the next activity from it.
 */
package com.dralavia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.dralavia.amap.AMapNaviActivity;
import com.dralavia.common.AppHelper;
import com.dralavia.map.MapNaviActivity;
import com.dralavia.msg.MessageActivity;
import com.dralavia.user.FavMapNaviActivity;
import com.dralavia.user.FavoriteDetailActivity;
import com.dralavia.user.FavoriteListActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

public class FavouriteTest extends AppTest {

	@Before
	public void login() {
		// Both sides get the same number, so the app's requests and the backend's per-user tables
		// refer to one account.
		backend.currentUser = AppHelper.UserId = "13800138000";
	}

	/**
	 * Sets the device location, opens the favourites list, clicks position 1 of the station list,
	 * and returns the Intent that click started. Callers feed that Intent to
	 * FavoriteDetailActivity.
	 */
	private Intent favouriteDetail() throws Exception {
		MapNaviActivity.locData = new LatLng(32.0419, 118.7779);
		FavoriteListActivity list = Robolectric.buildActivity(FavoriteListActivity.class).setup().get();
		ListView stations = StationTest.rows(list, R.id.station_list, 1);
		stations.performItemClick(null, 1, 1);
		return shadowOf(list).getNextStartedActivity();
	}

	@Test
	public void favouritesPageAndRemovingOneInDetailDropsItFromList() throws Exception {
		// Eleven favourite ids, one more than the ten rows of the first load. The last-item click
		// below is therefore needed to bring in the eleventh.
		backend.data.getJSONObject("favourites").put("13800138000", new JSONArray("['1','2','3','4','5','6','7','8','9','10','11']"));
		// The location must be set before the list is built, because row distances are derived
		// from it: the first row reads 0 m, the seventh 2.6 km.
		MapNaviActivity.locData = new LatLng(32.0419, 118.7779);
		FavoriteListActivity activity = Robolectric.buildActivity(FavoriteListActivity.class).setup().get();
		ListView list = StationTest.rows(activity, R.id.station_list, 10);
		assertEquals("新街口充电站", rowTexts(list, R.id.txt_name).get(0));
		assertEquals("0米", rowTexts(list, R.id.txt_Fee3).get(0));
		assertEquals("2.6km", rowTexts(list, R.id.txt_Fee3).get(6));
		// The adapter's final view is clicked, and afterwards the list holds 11 rows instead of
		// 10.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		StationTest.rows(activity, R.id.station_list, 11);

		list.performItemClick(null, 1, 1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The list passes station data in a Bundle under the extra "bundle"; totalnum arrives as
		// display text, not a number.
		assertEquals("电桩总数：11", intent.getBundleExtra("bundle").getString("totalnum"));
		FavoriteDetailActivity detail = Robolectric.buildActivity(FavoriteDetailActivity.class, intent).setup().get();
		ListView stakes = StationTest.rows(detail, R.id.ll_station_stake, 10);
		assertEquals("空闲2 / 总数4", text(detail, R.id.txt_quick_sta));
		assertEquals("编号：3201000001000001", rowTexts(stakes, R.id.txt_stake_code).get(0));
		stakes.performItemClick(null, 1, 1);
		// Clicking a stake starts a screen with the stake code wrapped in # marks as its "result"
		// extra.
		assertEquals("#3201000001000001#", shadowOf(detail).getNextStartedActivity().getStringExtra("result"));
		// Removing the favourite from the detail page changes the backend, which the refreshed
		// list must reflect.
		click(detail, R.id.img_fav);
		waitForToast("已取消收藏！");
		loadsEndOffline(stakes);

		// After the refresh, 11 favourites minus the one removed gives 10 rows, and a different
		// station is first.
		activity.onRefresh();
		StationTest.rows(activity, R.id.station_list, 10);
		assertEquals("河西万达充电站", rowTexts(list, R.id.txt_name).get(0));
		loadsEndOffline(list);
	}

	@Test
	public void favouriteMapShowsStationNameAndNavigates() throws Exception {
		FavoriteDetailActivity detail = Robolectric.buildActivity(FavoriteDetailActivity.class, favouriteDetail()).setup().get();
		// The View argument is not needed, so null stands in for the clicked view.
		detail.locStation(null);
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(FavMapNaviActivity.class.getName(), intent.getComponent().getClassName());

		StationTest.locateDevice();
		FavMapNaviActivity map = Robolectric.buildActivity(FavMapNaviActivity.class, intent).setup().get();
		AMap aMap = ((MapView) map.findViewById(R.id.map)).getMap();
		// Zoom must be exactly 12, since the delta is 0.
		assertEquals(12, aMap.getCameraPosition().zoom, 0);
		map.onMarkerClick(aMap.getMapScreenMarkers().get(0));
		assertEquals("河西万达充电站", text(map, R.id.txt_station_name));
		assertEquals("电桩总数：2", text(map, R.id.txt_stake_total));
		// Runs work posted to the main thread before navigation is requested, so btnNavi sees the
		// marker state it depends on.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		map.btnNavi(null);
		Intent navi = shadowOf(map).getNextStartedActivity();
		assertEquals(AMapNaviActivity.class.getName(), navi.getComponent().getClassName());
		// The end point is the clicked station's latitude. The start longitude is the device
		// longitude set in favouriteDetail.
		assertEquals(32.0321, navi.getDoubleExtra("endlat", 0), 1e-9);
		assertEquals(118.7779, navi.getDoubleExtra("startlon", 0), 1e-9);
	}

	@Test
	public void messagesAreListedNewestFirstCopiedDeletedAndCleared() throws Exception {
		MessageActivity activity = Robolectric.buildActivity(MessageActivity.class).setup().get();
		// Three messages, newest first; after listing, the backend marks each one as sent.
		ListView list = StationTest.rows(activity, R.id.msg_list, 3);
		assertEquals("[河西万达充电站新增2个快充桩。, 账户余额不足50元，请及时充值。, 您在新街口充电站的充电已完成，请及时挪车。]",
				rowTexts(list, R.id.txt_Title).toString());
		assertEquals("2026-12-10 08:30:00", rowTexts(list, R.id.txt_Fee1).get(0));
		assertEquals(true, backend.data.getJSONArray("messages").getJSONObject(0).getBoolean("sent"));

		// Positions count the list header, so position 2 is the second message; its text is what
		// the copy action puts on the clipboard.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
		ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg_copy).performClick();
		ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("账户余额不足50元，请及时充值。", clip.getText().toString());
		// Position 1 is the first message, which the delete action removes.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg_del).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Three messages minus the deleted one leaves 2 rows once header views are subtracted.
		assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount());

		// 已送出的消息不再送出：重新进入时只列出库中的两条
		MessageActivity again = Robolectric.buildActivity(MessageActivity.class).setup().get();
		StationTest.rows(again, R.id.msg_list, 2);
		// clearAll opens a confirmation dialog; its positive button does the clearing, and idling
		// the looper lets the posted work finish.
		again.clearAll(null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// After the refresh, the test passes only once the empty-state view is shown.
		again.onRefresh();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return again.findViewById(R.id.ll_no_data).isShown();
			}
		});
	}
}
