/*
 * 后台替身中电动车充电记录与支付的接口：充电记录与详情、电卡、0 元结算、支付宝与微信下单、
 * 充值订单（下单、列表、详情、取消、删除）。都为最近一次成功登录的用户应答。
 * 第三方支付只下单：订单在支付结果确认前保持未支付。
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

class EvPayRoutes {
	/** 商户在微信开放平台的应用与商户号 */
	static final String APP_ID = "wx0000000000000000";
	static final String MCH_ID = "1900000109";

	static void register(final Backend b) {
		// 充电记录，新的在前
		b.route("a/app/trade/tradelist", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				JSONArray rows = new JSONArray();
				for (JSONObject trade : mine(b, "trades")) {
					rows.put(EvChargeRoutes.pick(trade, "id", "addr", "cardno", "stakeno", "tradeno", "power", "starttime", "endtime", "ispay")
							.put("amt", trade.getString("rcvamt")));
				}
				return Backend.ok(Backend.page(rows, p.get("pageNo"), p.get("pageSize")));
			}
		});
		b.route("a/app/trade/tradedetail", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				JSONObject trade = EvChargeRoutes.find(b.data.getJSONArray("trades"), "id", p.get("id"));
				if (trade == null || !trade.getString("user").equals(b.currentUser)) {
					return Backend.fail("充电记录不存在");
				}
				return Backend.ok(new JSONObject().put("data", EvChargeRoutes.endRecord(trade).put("review", trade.getString("review"))));
			}
		});
		// 金额为 0 的交易直接结清
		b.route("a/app/trade/tradezero", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				JSONObject trade = unpaid(b, p.get("tradeno"));
				if (trade == null || trade.getDouble("rcvamt") != 0) {
					return Backend.fail("该交易不能按 0 元结算");
				}
				trade.put("ispay", "99");
				return Backend.ok(new JSONObject());
			}
		});
		// 充电交易的支付宝订单信息
		b.route("a/app/chg/alipay", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				JSONObject trade = unpaid(b, p.get("tradeno"));
				if (trade == null || !money(p.get("money")).equals(trade.getString("rcvamt"))) {
					return Backend.fail("订单金额有误，请重新结算");
				}
				return Backend.ok(new JSONObject().put("data", alipayOrder(trade.getString("tradeno"), "充电费用", trade.getString("rcvamt"))));
			}
		});
		// 充电交易的微信预支付单
		b.route("a/app/chg/wechat", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				JSONObject trade = unpaid(b, p.get("tradeno"));
				if (trade == null || !money(p.get("money")).equals(trade.getString("rcvamt"))) {
					return Backend.fail("订单金额有误，请重新结算");
				}
				return Backend.ok(new JSONObject().put("data", prepay(trade.getString("tradeno"))));
			}
		});
		b.route("a/app/user/cardinfo", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				JSONArray rows = new JSONArray();
				for (JSONObject card : mine(b, "cards")) {
					rows.put(EvChargeRoutes.pick(card, "id", "cardno"));
				}
				return Backend.ok(Backend.page(rows, p.get("pageNo"), p.get("pageSize")));
			}
		});
		// 充值下单（余额与实付比例见 EvCardRoutes 的 account/balance）
		b.route("a/app/usr/account/alipay", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				JSONObject order = order(b, p);
				if (order == null) {
					return Backend.fail("充值金额有误");
				}
				return Backend.ok(new JSONObject().put("payno", order.getString("payno"))
						.put("data", alipayOrder(order.getString("payno"), "账户充值", order.getString("realamt"))));
			}
		});
		b.route("a/app/usr/account/wechat", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				JSONObject order = order(b, p);
				if (order == null) {
					return new JSONObject(Backend.fail("充值金额有误")).put("payno", "").toString();
				}
				return Backend.ok(new JSONObject().put("payno", order.getString("payno")).put("data", prepay(order.getString("payno"))));
			}
		});
		// 充值订单，新的在前
		b.route("a/app/usr/account/list", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				JSONArray rows = new JSONArray();
				for (JSONObject order : mine(b, "deposits")) {
					rows.put(EvChargeRoutes.pick(order, "id", "payno", "rcvamt", "realamt", "createt", "paystatus"));
				}
				return Backend.ok(Backend.page(rows, p.get("pageNo"), p.get("pageSize")));
			}
		});
		b.route("a/app/usr/account/detail", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				JSONObject order = deposit(b, p.get("id"));
				if (order == null) {
					return Backend.fail("充值记录不存在");
				}
				return Backend.ok(new JSONObject().put("data",
						EvChargeRoutes.pick(order, "paystatus", "payno", "rcvamt", "realamt", "createt", "donet", "paytype", "cardno")));
			}
		});
		// 取消未支付的订单
		b.route("a/app/usr/account/cancel", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				JSONObject order = deposit(b, p.get("id"));
				if (order == null || !"01".equals(order.getString("paystatus"))) {
					return Backend.fail("只能取消未支付的订单");
				}
				order.put("paystatus", "02").put("donet", EvChargeRoutes.now());
				return Backend.ok(new JSONObject());
			}
		});
		// 删除已取消的订单
		b.route("a/app/usr/account/del", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				JSONObject order = deposit(b, p.get("id"));
				if (order == null || !"02".equals(order.getString("paystatus"))) {
					return Backend.fail("只能删除已取消的订单");
				}
				JSONArray deposits = b.data.getJSONArray("deposits");
				for (int i = 0; i < deposits.length(); i++) {
					if (deposits.getJSONObject(i) == order) {
						deposits.remove(i);
						break;
					}
				}
				return Backend.ok(new JSONObject());
			}
		});
	}

	/** 当前用户在某表中的各项，新的在前 */
	static JSONObject[] mine(Backend b, String table) throws Exception {
		JSONArray all = b.data.getJSONArray(table);
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (int i = all.length() - 1; i >= 0; i--) {
			if (all.getJSONObject(i).getString("user").equals(b.currentUser)) {
				items.add(all.getJSONObject(i));
			}
		}
		return items.toArray(new JSONObject[0]);
	}


	/** 当前用户已结束、未支付的交易 */
	static JSONObject unpaid(Backend b, String tradeno) throws Exception {
		JSONObject trade = EvChargeRoutes.trade(b, tradeno);
		return trade != null && !"".equals(trade.getString("endtime")) && "01".equals(trade.getString("ispay")) ? trade : null;
	}

	static JSONObject deposit(Backend b, String id) throws Exception {
		JSONObject order = EvChargeRoutes.find(b.data.getJSONArray("deposits"), "id", id);
		return order != null && order.getString("user").equals(b.currentUser) ? order : null;
	}

	/** 充值订单：带 payno 时为该笔未支付的订单，否则新建；实付金额按比例算 */
	static JSONObject order(Backend b, Map<String, String> p) throws Exception {
		double amt = Double.parseDouble(p.get("amt"));
		if (amt <= 0) {
			return null;
		}
		JSONArray deposits = b.data.getJSONArray("deposits");
		JSONObject order = EvChargeRoutes.find(deposits, "payno", p.get("payno"));
		if (order == null || !order.getString("user").equals(b.currentUser) || !"01".equals(order.getString("paystatus"))) {
			String id = EvChargeRoutes.nextId(deposits);
			order = new JSONObject().put("id", id).put("user", b.currentUser)
					.put("payno", "CZ" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + id)
					.put("createt", EvChargeRoutes.now()).put("donet", "").put("paystatus", "01").put("paytype", "").put("cardno", "");
			deposits.put(order);
		}
		return order.put("rcvamt", EvChargeRoutes.money(amt)).put("realamt", EvChargeRoutes.money(amt * b.data.getDouble("depositRate")));
	}

	static String money(String value) {
		return EvChargeRoutes.money(Double.parseDouble(value));
	}

	/** 支付宝的订单信息串 */
	static String alipayOrder(String tradeno, String subject, String fee) {
		return "partner=\"" + MCH_ID + "\"&out_trade_no=\"" + tradeno + "\"&subject=\"" + subject + "\"&total_fee=\"" + fee + "\"";
	}

	static JSONObject prepay(String tradeno) throws Exception {
		// The prepay id is built locally as "wx" plus the trade number. Real WeChat Pay prepay ids
		// come from its unified-order API, and the app-side pay request also needs nonce,
		// timestamp, package and sign.
		return new JSONObject().put("prepayid", "wx" + tradeno).put("appid", APP_ID).put("mchid", MCH_ID);
	}
}
