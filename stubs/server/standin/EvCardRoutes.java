/*
 * 后台替身中电卡统计与积分的接口：账户余额与积分、电卡充电统计与记录、积分明细、积分兑换。
 * 都为最近一次成功登录的用户（Backend.currentUser）应答。
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.Map;

class EvCardRoutes {

	static void register(final Backend b) {
		// 账户余额（amt）、积分与充值的实付比例
		b.route("a/app/usr/account/balance", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				JSONObject user = b.user(b.currentUser);
				if (user == null) {
					return Backend.fail("请先登录");
				}
				return Backend.ok(account(user).put("rate", b.data.getString("depositRate")));
			}
		});
		// 电卡在两个日期之间（含）的充电：不带 pageNo 时为电量、次数、金额的合计，带 pageNo 时为该页的记录
		b.route("a/app/trade/cardtrade", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				if (b.user(b.currentUser) == null) {
					return Backend.fail("请先登录");
				}
				LocalDate from = date(p.get("starttime"));
				LocalDate to = date(p.get("endtime"));
				JSONArray trades = new JSONArray();
				double power = 0, money = 0;
				JSONArray all = b.data.getJSONArray("cardTrades");
				for (int i = 0; i < all.length(); i++) {
					JSONObject trade = all.getJSONObject(i);
					LocalDate day = date(trade.getString("starttime").split(" ")[0]);
					if (trade.getString("user").equals(b.currentUser) && trade.getString("cardno").equals(p.get("cardno"))
							&& !day.isBefore(from) && !day.isAfter(to)) {
						trades.put(trade);
						power += trade.getDouble("power");
						money += trade.getDouble("amt");
					}
				}
				if (p.containsKey("pageNo")) {
					return Backend.ok(Backend.page(trades, p.get("pageNo"), p.get("pageSize")));
				}
				return Backend.ok(new JSONObject().put("power", dec(power)).put("num", trades.length()).put("money", dec(money)));
			}
		});
		// 积分明细，新的在前
		b.route("a/app/usr/account/creditlist", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				JSONArray rows = new JSONArray();
				JSONArray all = b.data.getJSONArray("creditHis");
				for (int i = all.length() - 1; i >= 0; i--) {
					if (all.getJSONObject(i).getString("user").equals(b.currentUser)) {
						rows.put(all.getJSONObject(i));
					}
				}
				return Backend.ok(Backend.page(rows, p.get("pageNo"), p.get("pageSize")));
			}
		});
		// 积分兑换：第 exchg 档用 exchg×1000 积分换 exchg×50 元余额
		b.route("a/app/usr/account/exchg", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				JSONObject user = b.user(b.currentUser);
				if (user == null) {
					return Backend.fail("请先登录");
				}
				int exchg = Integer.parseInt(p.get("exchg"));
				if (user.getInt("credit") < exchg * 1000) {
					return Backend.fail("积分不足");
				}
				user.put("credit", user.getInt("credit") - exchg * 1000);
				user.put("balance", user.getDouble("balance") + exchg * 50);
				return Backend.ok(account(user));
			}
		});
	}

	/** 用户的余额与积分 */
	static JSONObject account(JSONObject user) throws Exception {
		return new JSONObject().put("amt", dec(user.getDouble("balance"))).put("credit", String.valueOf(user.getInt("credit")));
	}


	/** 年-月-日，月日可不补零（2016-5-3） */
	static LocalDate date(String text) {
		String[] ymd = text.split("-");
		return LocalDate.of(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]));
	}

	static String dec(double value) {
		return String.format("%.2f", value);
	}
}
