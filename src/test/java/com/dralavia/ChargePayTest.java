package com.dralavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.dralavia.charge.ChargeCardActivity;
import com.dralavia.charge.ChargeDetailActivity;
import com.dralavia.charge.ChargeListActivity;
import com.dralavia.charge.ChargePayActivity;
import com.dralavia.charge.StakeChgDetailActivity;
import com.dralavia.user.DepositActivity;
import com.dralavia.user.DepositDetailActivity;
import com.dralavia.user.DepositListActivity;
import com.dralavia.utils.DateUtils;
import com.dralavia.utils.PullDownListView;
import com.dralavia.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

public class ChargePayTest extends EvAppTest {

	@Before
	public void login() {
		backend.currentUser = "13800138000";
	}

	/** 界面上 id 为 listId 的列表（PullDownListView 或 ListView）里 textId 的文字，等到有 rows 行 */
	private List<String> rows(final Activity activity, int listId, final int textId, final int rows) throws Exception {
		final ListView list = activity.findViewById(listId) instanceof PullDownListView
				? ((PullDownListView) activity.findViewById(listId)).mListView : (ListView) activity.findViewById(listId);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rowTexts(list, textId).size() == rows;
			}
		});
		return rowTexts(list, textId);
	}

	/** 用 button 所选的方式支付一笔交易，打开支付结果界面 */
	private Activity pay(String tradeno, String amt, int button) throws Exception {
		ChargePayActivity pay = open(ChargePayActivity.class, new Intent().putExtra("tradeno", tradeno).putExtra("amt", amt));
		click(pay, button);
		pay.chargePay(null);
		Activity next = next(pay);
		return next instanceof WXPayEntryActivity ? next(next) : next;
	}

	@Test
	public void recordsPageAndDetailShowsAmountsAndTakesAReview() throws Exception {
		JSONArray trades = backend.data.getJSONArray("trades");
		for (int i = 6; i <= 13; i++) {
			trades.put(new JSONObject(trades.getJSONObject(1).toString()).put("id", "" + i).put("tradeno", "20161214000000" + i)
					.put("endtime", DateUtils.getCurrentDate() + " 08:00:00").put("review", ""));
		}
		ChargeListActivity list = open(ChargeListActivity.class, null);
		assertEquals("流水号：2016121400000013", rows(list, R.id.card_bind_list, R.id.txt_Fee1, 10).get(0));
		list.onLoadMore();
		List<String> more = rows(list, R.id.card_bind_list, R.id.txt_trade_status, 12);
		assertEquals("[已支付, 已取消]", more.subList(10, 12).toString());

		ListView rowsView = ((PullDownListView) list.findViewById(R.id.card_bind_list)).mListView;
		rowsView.performItemClick(null, 1, 0);
		ChargeDetailActivity detail = (ChargeDetailActivity) next(list);
		List<String> values = rows(detail, R.id.lvw_charge_end, R.id.info_value, 15);
		assertEquals("[7.00 kWh, 0.80 元]", values.subList(9, 11).toString());
		assertEquals("[7.00 度, 5.60 元]", values.subList(13, 15).toString());
		detail.doBadReview(null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "1".equals(item("trades", "id", "13").getString("review"));
			}
		});
	}

	@Test
	public void unpaidRecordIsPaidFromBalanceAndZeroAmountIsSettled() throws Exception {
		ChargeDetailActivity detail = open(ChargeDetailActivity.class, new Intent().putExtra("id", "3"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return visible(detail, R.id.lvw_pay_submit);
			}
		});
		detail.paySubmit(null);
		ChargePayActivity pay = (ChargePayActivity) next(detail);
		assertEquals("36.00元", text(pay, R.id.txt_rcv_amt));
		pay.chargePay(null);
		assertEquals("36.00元", text(next(pay), R.id.txt_pay_amt));
		assertEquals(84.5, backend.user("13800138000").getDouble("balance"), 0.001);
		assertEquals("99", item("trades", "id", "3").getString("ispay"));

		assertEquals("0.00元", text(pay("2016121311000004", "0.00", R.id.rb_balance), R.id.txt_pay_amt));
		assertEquals("99", item("trades", "id", "4").getString("ispay"));
	}

	@Test
	public void alipayAndWechatFailByDefaultAndSucceedWhenTheTestPays() throws Exception {
		assertEquals("订单支付失败", text(pay("2016121210000003", "36.00", R.id.rb_alipay), R.id.txt_pay_msg));
		assertEquals("订单支付失败", text(pay("2016121210000003", "36.00", R.id.rb_wechat), R.id.txt_pay_msg));
		assertEquals("01", item("trades", "id", "3").getString("ispay"));

		PayTask.setNextResultStatus("9000");
		assertEquals("36.00元", text(pay("2016121210000003", "36.00", R.id.rb_alipay), R.id.txt_pay_amt));
		WXAPIFactory.setNextErrCode(0);
		assertEquals("36.00元", text(pay("2016121210000003", "36.00", R.id.rb_wechat), R.id.txt_pay_amt));
	}

	@Test
	public void cardListShowsTheUsersCards() throws Exception {
		ChargeCardActivity cards = open(ChargeCardActivity.class, null);
		assertEquals("[No.3201000000000002, No.3201000000000001]", rows(cards, R.id.card_bind_list, R.id.txt_card_no, 2).toString());

		// 服务器连不上时电卡与充电记录的下拉刷新也会结束
		loadsEndOffline(((PullDownListView) cards.findViewById(R.id.card_bind_list)).mListView);
		ChargeListActivity records = open(ChargeListActivity.class, null);
		rows(records, R.id.card_bind_list, R.id.txt_Fee1, 4);
		loadsEndOffline(((PullDownListView) records.findViewById(R.id.card_bind_list)).mListView);
	}

	@Test
	public void tradeSummaryOpensItsPaymentUnlessStillCharging() throws Exception {
		JSONObject trade = new JSONObject().put("tradeno", "2016121210000003").put("stakeno", "3201000001000002")
				.put("addr", "南京市雨花台区软件大道1号").put("starttime", "2016-12-12 10:00:00").put("power", "30").put("rcvamt", "36");
		StakeChgDetailActivity running = open(StakeChgDetailActivity.class, new Intent().putExtra("data", trade.toString()));
		assertEquals("30.00 度", rows(running, R.id.lvw_charge_end, R.id.info_value, 6).get(4));
		running.paySubmit(null);
		assertEquals("充电尚未完毕，不能进行支付结算", ShadowToast.getTextOfLatestToast());

		trade.put("endtime", "2016-12-12 10:30:00");
		StakeChgDetailActivity ended = open(StakeChgDetailActivity.class, new Intent().putExtra("data", trade.toString()));
		ended.paySubmit(null);
		ChargePayActivity pay = (ChargePayActivity) next(ended);
		assertEquals("2016121210000003", text(pay, R.id.txt_flow_no));
		assertEquals("36.00元", text(pay, R.id.txt_rcv_amt));
	}

	@Test
	public void topUpLeavesUnpaidOrdersThatCanBeCancelledAndDeleted() throws Exception {
		backend.data.put("depositRate", "0.90");
		DepositActivity deposit = open(DepositActivity.class, null);
		waitForText(deposit, R.id.txt_account_balance, "120.50");
		click(deposit, R.id.txt_account_money);
		ListView amounts = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lv_deposit_amt);
		assertEquals("100 元", rowTexts(amounts, R.id.txt_deposit_amt).get(1));
		amounts.performItemClick(null, 1, 1);
		assertEquals("90.00", text(deposit, R.id.txt_real_money));
		deposit.chargePay(null);
		assertEquals("订单支付失败", text(next(deposit), R.id.txt_pay_msg));
		click(deposit, R.id.rb_wechat);
		deposit.chargePay(null);
		assertTrue(next(deposit) instanceof WXPayEntryActivity);
		assertEquals(120.5, backend.user("13800138000").getDouble("balance"), 0.001);

		DepositListActivity list = open(DepositListActivity.class, null);
		assertEquals("[未支付, 已支付]", rows(list, R.id.list_rechg_list, R.id.deposit_status, 2).toString());
		String id = item("deposits", "paystatus", "01").getString("id");
		assertEquals("90.00", item("deposits", "id", id).getString("realamt"));
		for (int button : new int[] { R.id.btn_deposit_cancle, R.id.btn_deposit_delete }) {
			final DepositDetailActivity detail = open(DepositDetailActivity.class, new Intent().putExtra("id", id));
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return detail.findViewById(button).isShown();
				}
			});
			click(detail, button);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return detail.isFinishing();
				}
			});
		}
		assertNull(item("deposits", "id", id));
		loadsEndOffline(((PullDownListView) list.findViewById(R.id.list_rechg_list)).mListView);
	}

	@Test
	public void oldRecordsCannotBeReviewedAndPaidOnesHaveNoPayButton() throws Exception {
		final ChargeDetailActivity detail = open(ChargeDetailActivity.class, new Intent().putExtra("id", "2"));
		rows(detail, R.id.lvw_charge_end, R.id.info_value, 15);
		assertFalse(visible(detail, R.id.lvw_pay_submit));
		detail.doBadReview(null);
		ImageView bad = (ImageView) detail.findViewById(R.id.img_bad_review);
		assertEquals(R.drawable.icon_bad_normal, shadowOf(bad.getDrawable()).getCreatedFromResId());
		assertEquals("0", item("trades", "id", "2").getString("review"));
		backend.currentUser = "13900139000";
		assertEquals("[流水号：2016121312000005]", rows(open(ChargeListActivity.class, null), R.id.card_bind_list, R.id.txt_Fee1, 1).toString());
	}
}
