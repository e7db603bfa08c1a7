/*
 * Robolectric tests of the station screens (map, list, search, station detail, stake detail and
 * full-screen photo), run against AppTest's backend. locateDevice plants a last-known GPS fix,
 * which the navigation test sees as the start point. openMap, rows and photo poll with waitFor
 * because the screens load asynchronously, and marker and names read the MapPopupItem attached to
 * each map marker. Screens are driven by calling their View-taking handlers with null, and each
 * follow-on screen is built from the next started Intent read off the activity's shadow.
 */
package com.dralavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.dralavia.amap.AMapNaviActivity;
import com.dralavia.charge.ImageViewActivity;
import com.dralavia.common.AppHelper;
import com.dralavia.map.MapNaviActivity;
import com.dralavia.map.MapNaviService;
import com.dralavia.map.MapPopupItem;
import com.dralavia.map.StakeDetailActivity;
import com.dralavia.map.StationDetailActivity;
import com.dralavia.map.StationListActivity;
import com.dralavia.map.StationQueryActivity;
import com.dralavia.utils.PullDownListView;
import com.tallalix.zxing.activity.ResultActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class StationTest extends AppTest {

	/** 设备有定位权限，位置在新街口（新街口充电站的原始坐标减去偏移） */
	static void locateDevice() {
		// Both permissions are granted on the application before any screen is built, so
		// activities created afterwards find them already held.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		// This pair is the start point the navigation test expects; the same pair is passed as
		// lat/lgt to the list test, where 新街口充电站 shows 0米.
		location.setLatitude(32.0419);
		location.setLongitude(118.7779);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	private AMap openMap(final MapNaviActivity[] activity) throws Exception {
		// locData is static and survives between tests, so it is cleared first; otherwise the wait
		// below could pass on a location left by an earlier test before this activity has located
		// itself.
		MapNaviActivity.locData = null;
		locateDevice();
		// The one-element array hands the built activity back to the caller alongside the returned
		// map.
		activity[0] = Robolectric.buildActivity(MapNaviActivity.class).setup().get();
		final AMap map = ((MapView) activity[0].findViewById(R.id.map)).getMap();
		// Markers and the location both arrive asynchronously, so the wait needs at least one
		// marker and a non-null locData.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return map.getMapScreenMarkers().size() > 0 && MapNaviActivity.locData != null;
			}
		});
		return map;
	}

	/**
	 * Returns the first on-screen marker whose attached MapPopupItem has exactly this name, or
	 * null if there is none; every marker's object must be a MapPopupItem or the cast throws.
	 */
	private static Marker marker(AMap map, String name) {
		for (Marker marker : map.getMapScreenMarkers()) {
			if (((MapPopupItem) marker.getObject()).getName().equals(name)) {
				return marker;
			}
		}
		return null;
	}

	/**
	 * Names follow getMapScreenMarkers order, and the filter test compares that order as a joined
	 * string.
	 */
	private static List<String> names(AMap map) {
		List<String> names = new ArrayList<String>();
		for (Marker marker : map.getMapScreenMarkers()) {
			names.add(((MapPopupItem) marker.getObject()).getName());
		}
		return names;
	}

	/**
	 * Builds the Bundle StationDetailActivity reads from its "bundle" extra; only id "1" gets the
	 * image path img/station1.png, which the photo test expects back as filePath, and the distance
	 * is always "0米".
	 */
	private static Bundle station(String id, String name) {
		Bundle bundle = new Bundle();
		bundle.putString("id", id);
		bundle.putString("name", name);
		bundle.putString("img", "1".equals(id) ? "img/station1.png" : "");
		bundle.putString("distance", "0米");
		return bundle;
	}

	/** 等列表有 rows 行（不含表头表尾） */
	static ListView rows(Activity activity, int listId, final int rows) throws Exception {
		// mListView is the inner ListView of the PullDownListView; the row count and the footer
		// clicks in the tests work on it.
		final ListView list = ((PullDownListView) activity.findViewById(listId)).mListView;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The adapter count includes header and footer views, so they are subtracted: with
				// one header, ten stations and a load-more footer, getCount() is 12 and the check
				// passes at 10.
				return list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == rows;
			}
		});
		return list;
	}

	@Test
	public void mapShowsStationsAndTappedStationOpensDetail() throws Exception {
		MapNaviActivity[] activity = new MapNaviActivity[1];
		AMap map = openMap(activity);
		// All 11 stations get a marker, and the camera starts at zoom 10; the delta of 0 requires
		// that zoom exactly.
		assertEquals(11, map.getMapScreenMarkers().size());
		assertEquals(10, map.getCameraPosition().zoom, 0);
		Marker marker = marker(map, "夫子庙充电站");
		assertEquals(32.0202, marker.getPosition().latitude, 1e-9);
		// The main looper is idled so work posted by the click runs before the popup texts are
		// read. The fix (32.0419, 118.7779) and this station (32.0202, 118.7881) are about 2.41 km
		// apart in latitude and 0.96 km in longitude, which gives the 2.6km shown.
		activity[0].onMarkerClick(marker);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("南京市秦淮区贡院街2号", text(activity[0], R.id.txt_station_addr));
		assertEquals("桩总数：1", text(activity[0], R.id.txt_stake_total));
		assertEquals("空闲桩数：0", text(activity[0], R.id.txt_stake_free));
		assertEquals("2.6km", text(activity[0], R.id.txt_distance));
		assertTrue(activity[0].findViewById(R.id.txt_station_name).isShown());

		// btnDetail is called with a null View; the tapped station's id "7", name and distance
		// travel to StationDetailActivity in the "bundle" extra.
		activity[0].btnDetail(null);
		Intent intent = shadowOf(activity[0]).getNextStartedActivity();
		assertEquals(StationDetailActivity.class.getName(), intent.getComponent().getClassName());
		Bundle bundle = intent.getBundleExtra("bundle");
		assertEquals("7", bundle.getString("id"));
		assertEquals("夫子庙充电站", bundle.getString("name"));
		assertEquals("2.6km", bundle.getString("distance"));
	}

	@Test
	public void navigateHandsStationPositionToNavi() throws Exception {
		MapNaviActivity[] activity = new MapNaviActivity[1];
		AMap map = openMap(activity);
		// Tapping the marker first selects the station whose coordinates btnNavi hands on as the
		// navigation end point.
		activity[0].onMarkerClick(marker(map, "夫子庙充电站"));
		activity[0].btnNavi(null);
		Intent intent = shadowOf(activity[0]).getNextStartedActivity();
		assertEquals(AMapNaviActivity.class.getName(), intent.getComponent().getClassName());
		// The start coordinates come from the planted fix and the end ones from the station; the
		// navi_view text then shows that AMapNaviActivity reads all four values back.
		assertEquals(32.0419, intent.getDoubleExtra("startlat", 0), 1e-9);
		assertEquals(118.7881, intent.getDoubleExtra("endlon", 0), 1e-9);
		AMapNaviActivity navi = Robolectric.buildActivity(AMapNaviActivity.class, intent).setup().get();
		assertEquals("起点：32.0419，118.7779\n终点：32.0202，118.7881", text(navi, R.id.navi_view));
	}

	@Test
	public void filterKeptByServiceLimitsMarkers() throws Exception {
		MapNaviActivity[] activity = new MapNaviActivity[1];
		final AMap map = openMap(activity);
		// 首次取站点时字典存入数据库：公交站只在服务器的字典中
		assertEquals(7, new MapNaviService(activity[0]).findSystemDict().size());
		// Idling the main looper lets work posted by showStationFilter run before the grids are
		// looked up.
		activity[0].showStationFilter(null);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		GridView types = (GridView) activity[0].findViewById(R.id.gv_type);
		assertEquals(3, types.getAdapter().getCount());
		// This picks the third of the three types; once filterStation applies it, only the bus
		// station's marker is left.
		types.performItemClick(null, 2, 2);
		activity[0].filterStation(null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return map.getMapScreenMarkers().size() == 1;
			}
		});
		assertEquals("[浦口公交充电站]", names(map).toString());

		// The second round picks the first entry of the status and order grids; the wait compares
		// the joined names, since both which two stations remain and their order matter.
		activity[0].showStationFilter(null);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		((GridView) activity[0].findViewById(R.id.gv_status)).performItemClick(null, 0, 0);
		((GridView) activity[0].findViewById(R.id.gv_order)).performItemClick(null, 0, 0);
		activity[0].filterStation(null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return names(map).toString().equals("[新街口充电站, 南京南站充电站]");
			}
		});

		// After resetFilter, filterStation must bring back all 11 markers of the unfiltered map.
		activity[0].resetFilter(null);
		activity[0].filterStation(null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return map.getMapScreenMarkers().size() == 11;
			}
		});
	}

	@Test
	public void stationListPagesAndSearchOpensNearestFirst() throws Exception {
		// The list takes its position from the lat and lgt extras rather than from the planted
		// fix; rows come nearest first, from 新街口充电站 at 0米 to the next at 4.6km.
		Intent intent = new Intent().putExtra("lat", 32.0419).putExtra("lgt", 118.7779);
		StationListActivity activity = Robolectric.buildActivity(StationListActivity.class, intent).setup().get();
		ListView list = rows(activity, R.id.station_list, 10);
		assertEquals("新街口充电站", rowTexts(list, R.id.txt_name).get(0));
		// 11 terminals with 6 free match the station detail test, where 4 quick and 7 slow
		// terminals have 2 and 4 free.
		assertEquals("电桩总数：11", rowTexts(list, R.id.txt_Fee1).get(0));
		assertEquals("空闲桩数：6", rowTexts(list, R.id.txt_Fee2).get(0));
		assertEquals("[0米, 4.6km]", rowTexts(list, R.id.txt_Fee3).subList(0, 2).toString());
		// The last adapter position is the load-more footer; clicking its view fetches the next
		// page, which adds the eleventh station, after which the footer is gone.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		rows(activity, R.id.station_list, 11);
		assertEquals(0, list.getFooterViewsCount());

		// queryStation(null) starts StationQueryActivity, which is built from that exact Intent,
		// so it receives whatever the list passes.
		activity.queryStation(null);
		Intent query = shadowOf(activity).getNextStartedActivity();
		StationQueryActivity search = Robolectric.buildActivity(StationQueryActivity.class, query).setup().get();
		type(search, R.id.station_keyword, "南京");
		search.queryStation(null);
		final ListView found = (ListView) search.findViewById(R.id.station_query_list);
		// The search results are a plain ListView, so the wait checks its adapter count directly.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return found.getAdapter().getCount() == 2;
			}
		});
		assertEquals("[南京站充电站, 南京南站充电站]", rowTexts(found, R.id.txt_name).toString());
		assertEquals("[5.4km, 8.4km]", rowTexts(found, R.id.txt_Fee3).toString());
		found.performItemClick(null, 0, 0);
		// Row 0 is 南京站充电站, whose id "9" goes to the next screen in the "bundle" extra.
		assertEquals("9", shadowOf(search).getNextStartedActivity().getBundleExtra("bundle").getString("id"));

		// 服务器连不上时下拉刷新、加载更多也会结束
		loadsEndOffline(list);
	}

	@Test
	public void stationDetailShowsStakesAndTogglesFavourite() throws Exception {
		// The chained assignment gives AppHelper.UserId and the backend's currentUser the same
		// number, and the backend keeps this user's favourites under that number.
		backend.currentUser = AppHelper.UserId = "13800138000";
		Intent intent = new Intent().putExtra("bundle", station("1", "新街口充电站"));
		StationDetailActivity activity = Robolectric.buildActivity(StationDetailActivity.class, intent).setup().get();
		ListView list = rows(activity, R.id.ll_station_stake, 10);
		assertEquals("充电终端(11)", text(activity, R.id.txt_stake_total));
		// 4 quick plus 7 slow terminals make the 11 in the header, and 2 plus 4 free make the 6
		// the station list shows for this station.
		assertEquals("空闲2 / 总数4", text(activity, R.id.txt_quick_sta));
		assertEquals("空闲4 / 总数7", text(activity, R.id.txt_slow_sta));
		assertEquals("[空闲, 忙碌, 空闲, 故障, 空闲, 空闲, 忙碌, 离线, 空闲, 忙碌]", rowTexts(list, R.id.txt_stake_free).toString());
		// As in the list test, the last adapter view is the load-more footer; clicking it brings
		// the eleventh stake, whose code ends in 11.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		rows(activity, R.id.ll_station_stake, 11);
		assertEquals("编号：3201000001000011", rowTexts(list, R.id.txt_stake_code).get(10));
		// Clicking position 1 starts the stake screen with the first stake's code wrapped as
		// "#code#" in its "result" extra.
		list.performItemClick(null, 1, 1);
		assertEquals("#3201000001000001#", shadowOf(activity).getNextStartedActivity().getStringExtra("result"));

		click(activity, R.id.img_fav);
		waitForToast("收藏成功！");
		// This user's favourites start as ["2"]; adding station 1 appends it, and removing it
		// leaves the array as before.
		assertEquals("[\"2\",\"1\"]", backend.data.getJSONObject("favourites").getJSONArray("13800138000").toString());
		click(activity, R.id.img_fav);
		waitForToast("已取消收藏！");
		assertEquals("[\"2\"]", backend.data.getJSONObject("favourites").getJSONArray("13800138000").toString());

		// 服务器连不上时下拉刷新、加载更多也会结束
		loadsEndOffline(((PullDownListView) activity.findViewById(R.id.ll_station_stake)).mListView);
	}

	@Test
	public void favouriteNeedsLoginAndKnownFavouriteShows() throws Exception {
		// An empty UserId counts as logged out, so magFav starts LoginActivity instead of changing
		// favourites.
		AppHelper.UserId = "";
		Intent intent = new Intent().putExtra("bundle", station("2", "河西万达充电站"));
		StationDetailActivity activity = Robolectric.buildActivity(StationDetailActivity.class, intent).setup().get();
		rows(activity, R.id.ll_station_stake, 2);
		activity.magFav(null);
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		backend.currentUser = AppHelper.UserId = "13800138000";
		// A fresh activity is built after login so the favourite state is read for this user;
		// station 2 is already among this user's favourites, so the first click removes it.
		activity = Robolectric.buildActivity(StationDetailActivity.class, intent).setup().get();
		rows(activity, R.id.ll_station_stake, 2);
		click(activity, R.id.img_fav);
		waitForToast("已取消收藏！");
	}

	@Test
	public void stakeDetailShowsFieldsAndUnknownStakeShowsMessage() throws Exception {
		// The stake code arrives in the same "#code#" form that the station detail test passes on.
		Intent intent = new Intent().putExtra("result", "#3201000001000001#");
		final StakeDetailActivity activity = Robolectric.buildActivity(StakeDetailActivity.class, intent).setup().get();
		// The wait ends once the stake name field has text, which marks the details as loaded.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(activity, R.id.fl_stake_name).length() > 0;
			}
		});
		assertEquals("站点名称：新街口充电站", text(activity, R.id.txt_station_name));
		assertEquals("3201000001000001", text(activity, R.id.txt_stake_code));
		assertEquals("EVD-60", text(activity, R.id.txt_stake_model));
		assertEquals("025-84000001", text(activity, R.id.txt_stake_mobile));
		assertEquals("空闲", text(activity, R.id.txt_stake_free));
		assertEquals("快充", text(activity, R.id.txt_stake_type));
		assertEquals("12好评", text(activity, R.id.txt_stake_goodview));
		assertEquals(View.GONE, activity.findViewById(R.id.ll_opt).getVisibility());

		intent = new Intent().putExtra("result", "#3201000001999999#");
		// For a code the backend does not know, StakeDetailActivity starts the zxing
		// ResultActivity with a not-found message and finishes itself.
		StakeDetailActivity unknown = Robolectric.buildActivity(StakeDetailActivity.class, intent).setup().get();
		Intent result = waitForStarted(unknown);
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		ResultActivity screen = Robolectric.buildActivity(ResultActivity.class, result).setup().get();
		assertEquals("充电桩检查结果：", text(screen, R.id.result_msg_type));
		assertEquals("充电桩3201000001999999不存在", text(screen, R.id.result_text));
		assertTrue(unknown.isFinishing());
	}

	@Test
	public void stationPhotoOpensFullScreen() throws Exception {
		Intent intent = new Intent().putExtra("bundle", station("1", "新街口充电站"));
		StationDetailActivity detail = Robolectric.buildActivity(StationDetailActivity.class, intent).setup().get();
		click(detail, R.id.img_station_url);
		Intent photo = shadowOf(detail).getNextStartedActivity();
		assertEquals("img/station1.png", photo.getStringExtra("filePath"));
		ImageViewActivity activity = Robolectric.buildActivity(ImageViewActivity.class, photo).setup().get();
		// The served image is 40 pixels wide, which tells it apart from the placeholder checked
		// below.
		assertEquals(40, photo(activity).getDrawable().getIntrinsicWidth());
		assertNotNull(activity.findViewById(R.id.txt_img_title));

		// 取不到图片时显示占位图（150x100）
		backend.stop();
		// A new activity is built from the same Intent after the backend stops, so its image load
		// fails and the placeholder is shown.
		assertEquals(150, photo(Robolectric.buildActivity(ImageViewActivity.class, photo).setup().get()).getDrawable().getIntrinsicWidth());
	}

	/** 全屏界面显示出的图片 */
	private static ImageView photo(ImageViewActivity activity) throws Exception {
		// The pager's adapter is set asynchronously; once it is set, idling the main looper lets
		// the pager create its first page, which is child 0.
		final ViewPager pager = (ViewPager) activity.findViewById(R.id.my_pager);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pager.getAdapter() != null;
			}
		});
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return (ImageView) pager.getChildAt(0);
	}

	@Test
	public void zbarResultShowsGivenText() throws Exception {
		// The zbar result screen shows the "str" extra unchanged, here a code in the "#code#"
		// form.
		Intent intent = new Intent().putExtra("str", "#3201000001000001#");
		com.dralavia.zbar.ResultActivity activity = Robolectric.buildActivity(com.dralavia.zbar.ResultActivity.class, intent).setup().get();
		assertEquals("#3201000001000001#", text(activity, R.id.result_text));
	}
}
