package com.dralavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dralavia.user.CardStatActivity;
import com.dralavia.user.UserCenterActivity;
import com.dralavia.user.datepicker.DateDialog;
import com.dralavia.user.datepicker.WheelView;
import com.dralavia.utils.DateUtils;
import com.dralavia.utils.PullDownListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

public class CardCreditTest extends AppTest {
	private static final String CARD = "1000000000000001";

	/** ViewPager 第 n 页 Fragment 的界面 */
	private static View page(final FragmentActivity activity, int n) throws Exception {
		final String tag = "android:switcher:" + R.id.vPager + ":" + n;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.getSupportFragmentManager().findFragmentByTag(tag) != null;
			}
		});
		return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private static void waitForText(final View page, final int id, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(text(page, id));
			}
		});
	}

	/** 等列表有 rows 行，返回列表 */
	private static ListView waitForRows(View page, int listId, final int rows) throws Exception {
		final ListView list = ((PullDownListView) page.findViewById(listId)).mListView;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == rows;
			}
		});
		return list;
	}

	/** 点"查看更多"（列表尾） */
	private static void clickMore(ListView list) {
		assertEquals(1, list.getFooterViewsCount());
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
	}

	private static void select(WheelView wheel, String value) {
		for (int i = 0; i < wheel.getAdapter().getItemsCount(); i++) {
			if (wheel.getAdapter().getItem(i).equals(value)) {
				wheel.setCurrentItem(i);
			}
		}
	}

	/** 手指在滚轮上拖动 dy */
	private static void drag(WheelView wheel, float dy) {
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 100 + dy, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 100 + dy, 0));
	}

	/** 在日期对话框中选 2026 年 12 月，日拖到最前或最后 */
	private static void pickDecember(View field, float dayDrag) {
		field.performClick();
		DateDialog dialog = (DateDialog) ShadowDialog.getLatestDialog();
		select((WheelView) dialog.findViewById(R.id.year), "2026");
		WheelView day = (WheelView) dialog.findViewById(R.id.day);
		select((WheelView) dialog.findViewById(R.id.month), "2");
		assertEquals(28, day.getAdapter().getItemsCount());
		select((WheelView) dialog.findViewById(R.id.month), "12");
		drag(day, dayDrag);
		dialog.findViewById(R.id.confirm_btn).performClick();
	}

	private void addRows(String key, int n, String json) throws Exception {
		JSONArray rows = backend.data.getJSONArray(key);
		for (int i = 0; i < n; i++) {
			rows.put(new JSONObject(json.replace("#", String.valueOf(i))));
		}
	}

	@Test
	public void cardTotalsBetweenPickedDates() throws Exception {
		backend.currentUser = "13800138000";
		View page = page(Robolectric.buildActivity(CardStatActivity.class).setup().get(), 0);
		assertEquals(DateUtils.getCurrentDate(), text(page, R.id.txt_start_date));

		page.findViewById(R.id.txt_charge_search).performClick();
		waitForToast("电卡编号无效，请检查后重试");

		pickDecember(page.findViewById(R.id.txt_start_date), 5000);
		pickDecember(page.findViewById(R.id.txt_end_date), -5000);
		assertEquals("2026-12-1", text(page, R.id.txt_start_date));
		assertEquals("2026-12-31", text(page, R.id.txt_end_date));
		((TextView) page.findViewById(R.id.edt_card_num)).setText(CARD);
		page.findViewById(R.id.txt_charge_search).performClick();
		// 11 月 20 日那次不在其内
		waitForText(page, R.id.sum_energy, "25.25度");
		assertEquals("2次", text(page, R.id.sum_num));
		assertEquals("30.30元", text(page, R.id.sum_money));

		// 后台答失败或连不上时都有提示
		backend.currentUser = "";
		page.findViewById(R.id.txt_charge_search).performClick();
		waitForToast("请先登录");
		ShadowToast.reset();
		backend.stop();
		page.findViewById(R.id.txt_charge_search).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.shownToastCount() == 1;
			}
		});
	}

	@Test
	public void cardTradesPagedAndSearchedAgain() throws Exception {
		backend.currentUser = "13800138000";
		addRows("cardTrades", 10, "{id:'N#', user:'13800138000', cardno:'" + CARD + "', stakeno:'S#', tradeno:'N#', addr:'', "
				+ "power:'1', amt:'1.2', starttime:'2026-12-1# 08:00:00', endtime:'2026-12-1# 09:00:00', ispay:'02'}");
		View page = page(Robolectric.buildActivity(CardStatActivity.class).setup().get(), 1);
		((TextView) page.findViewById(R.id.txt_start_date)).setText("2026-12-1");
		((TextView) page.findViewById(R.id.txt_end_date)).setText("2026-12-31");
		((TextView) page.findViewById(R.id.edt_card_num)).setText(CARD);
		page.findViewById(R.id.txt_charge_search).performClick();
		ListView list = waitForRows(page, R.id.card_bind_list, 10);
		clickMore(list);
		waitForRows(page, R.id.card_bind_list, 12);
		assertEquals(0, list.getFooterViewsCount());
		assertEquals("流水号：N9", rowTexts(list, R.id.txt_Fee1).get(11));
		assertEquals("[金额：24.00元, 金额：6.30元, 金额：1.20元]", rowTexts(list, R.id.txt_Fee4).subList(0, 3).toString());
		assertEquals("[已支付, 未支付, 已取消]", rowTexts(list, R.id.txt_trade_status).subList(0, 3).toString());
		loadsEndOffline(list);

		// 再次查询从第一页起，替换原有的记录
		((TextView) page.findViewById(R.id.txt_end_date)).setText("2026-12-9");
		page.findViewById(R.id.txt_charge_search).performClick();
		waitForRows(page, R.id.card_bind_list, 1);
		((TextView) page.findViewById(R.id.edt_card_num)).setText("1000000000000002");
		page.findViewById(R.id.txt_charge_search).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return page.findViewById(R.id.ll_no_data).getVisibility() == View.VISIBLE;
			}
		});
	}

	@Test
	public void creditHistoryPaged() throws Exception {
		backend.currentUser = "13800138000";
		addRows("creditHis", 10, "{user:'13800138000', name:'兑换#', time:'2026-12-1# 10:00:00', credit:'-1#'}");
		UserCenterActivity activity = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
		waitForText(activity.findViewById(android.R.id.content), R.id.txt_account_credit, "2500");
		assertEquals("120.50", text(activity.findViewById(android.R.id.content), R.id.txt_account_balance));
		View page = page(activity, 0);
		ListView list = waitForRows(page, R.id.ll_credit_list, 10);
		assertEquals("兑换9", rowTexts(list, R.id.txt_name).get(0));
		clickMore(list);
		waitForRows(page, R.id.ll_credit_list, 12);
		assertEquals("[-10, +500, +2000]", rowTexts(list, R.id.txt_credit).subList(9, 12).toString());
	}

	@Test
	public void exchangeCreditForBalance() throws Exception {
		backend.currentUser = "13800138000";
		UserCenterActivity activity = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
		final View screen = activity.findViewById(android.R.id.content);
		waitForText(screen, R.id.txt_account_credit, "2500");
		View page = page(activity, 1);

		page.findViewById(R.id.rl_exchg_150).performClick();
		waitForToast("需要3000积分，目前积分2500");

		page.findViewById(R.id.rl_exchg_100).performClick();
		View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
		assertEquals("确定要进行积分兑换？\n2000积分-->100元", text(dialog, R.id.message));
		dialog.findViewById(R.id.negativeText).performClick();
		waitForToast("积分充值操作成功");
		assertEquals("500", text(screen, R.id.txt_account_credit));
		assertEquals("220.50", UserCenterActivity.amt);
		JSONObject user = backend.user("13800138000");
		assertEquals(500, user.getInt("credit"));
		assertEquals(220.5, user.getDouble("balance"), 0.001);

		// 后台的积分已不够时显示其消息
		user.put("credit", 100);
		page.findViewById(R.id.rl_exchg_50).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewById(R.id.negativeText).performClick();
		waitForToast("积分不足");
		assertTrue(user.getDouble("balance") == 220.5);
	}
}
