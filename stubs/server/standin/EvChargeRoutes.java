/*
 * 后台替身中电动车充电的接口（a/app/trade*、a/app/chg/review）：桩与枪、鉴权、启动、实时数据、停止、结算。
 * 充电中的电量按桩的功率与已充时间增长，金额为电量乘桩的单价；停止或结束后给出结束记录。
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

class EvChargeRoutes {
	static final String TIME = "yyyy-MM-dd HH:mm:ss";

	static void register(final Backend b) {
		// 桩的详情，带所在站点与各枪状态
		b.route("a/app/trade/stake", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				JSONObject stake = stake(b, p.get("sid"));
				if (stake == null) {
					return Backend.fail("充电桩不存在，请检查桩编号");
				}
				JSONObject station = station(b, stake.getString("stationid"));
				JSONObject data = pick(stake, "name", "img", "stakeno", "model", "ftype", "type", "praise").put("isfree", isfree(stake))
						.put("stakeaddr", station.getString("addr")).put("otime", station.getString("otime")).put("mobile", station.getString("mobile"));
				JSONArray guns = new JSONArray();
				for (int i = 0; i < stake.getJSONArray("guns").length(); i++) {
					JSONObject gun = stake.getJSONArray("guns").getJSONObject(i);
					guns.put(pick(gun, "isfree").put("gunno", gun.getInt("gunno")));
				}
				data.put("sname", station.getString("name")).put("saddr", station.getString("addr")).put("gunnum", guns.length()).put("guns", guns);
				return Backend.ok(new JSONObject().put("data", data));
			}
		});
		// 充电鉴权：空闲的枪为当前用户保留，应答账户余额
		b.route("a/app/trade2/readychg", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				JSONObject gun = gun(b, p.get("stakeno"), p.get("gunno"));
				if (gun == null || !"99".equals(gun.getString("isfree"))) {
					return Backend.fail("充电枪不在空闲状态，请选择其他充电枪");
				}
				gun.put("isfree", "0").put("user", b.currentUser);
				return Backend.ok(new JSONObject().put("data", new JSONObject().put("stakeno", p.get("stakeno"))
						.put("amt", money(b.user(b.currentUser).getDouble("balance")))));
			}
		});
		// 为当前用户保留的枪开始充电，开一笔交易
		b.route("a/app/trade2/startchg", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				JSONObject gun = gun(b, p.get("stakeno"), p.get("gunno"));
				if (gun == null || !b.currentUser.equals(gun.optString("user")) || gun.has("tradeno")) {
					return Backend.fail("充电枪未鉴权，请重新扫码");
				}
				JSONArray trades = b.data.getJSONArray("trades");
				JSONObject stake = stake(b, p.get("stakeno"));
				String id = nextId(trades);
				String tradeno = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + id;
				trades.put(new JSONObject().put("id", id).put("tradeno", tradeno)
						.put("user", b.currentUser).put("stakeno", p.get("stakeno")).put("gunno", p.get("gunno"))
						.put("addr", station(b, stake.getString("stationid")).getString("addr")).put("cardno", "")
						.put("starttime", now()).put("endtime", "").put("start", System.currentTimeMillis())
						.put("price", stake.getString("price")).put("power", "0").put("rcvamt", "0")
						.put("ispay", "01").put("review", ""));
				gun.put("tradeno", tradeno);
				return Backend.ok(new JSONObject().put("data", new JSONObject().put("tradeno", tradeno)));
			}
		});
		// 放弃充电：释放为当前用户保留的枪
		b.route("a/app/trade2/quitchg", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				JSONObject gun = gun(b, p.get("stakeno"), p.get("gunno"));
				if (gun != null && b.currentUser.equals(gun.optString("user")) && !gun.has("tradeno")) {
					release(gun);
				}
				return Backend.ok(new JSONObject());
			}
		});
		Backend.Route monitor = new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				return monitor(b, p.get("tradeno"));
			}
		};
		b.route("a/app/trade2/monitorac", monitor);
		b.route("a/app/trade2/monitordc", monitor);
		b.route("a/app/trade/monitor", monitor);
		Backend.Route stop = new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				JSONObject trade = trade(b, p.get("tradeno"));
				if (trade == null || !"".equals(trade.getString("endtime"))) {
					return Backend.fail("该交易不在充电中");
				}
				end(b, trade);
				return Backend.ok(new JSONObject().put("data", endRecord(trade)));
			}
		};
		b.route("a/app/trade2/stopchg", stop);
		b.route("a/app/trade/stopchg", stop);
		// 评价：0 好评，1 差评
		b.route("a/app/chg/review", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				JSONObject trade = trade(b, p.get("tradeno"));
				if (trade == null) {
					return Backend.fail("交易不存在");
				}
				trade.put("review", p.get("review"));
				return Backend.ok(new JSONObject());
			}
		});
		// 用账户余额结算已结束的交易
		b.route("a/app/trade/paychg", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				JSONObject trade = trade(b, p.get("tradeno"));
				if (trade == null || "".equals(trade.getString("endtime")) || !"01".equals(trade.getString("ispay"))) {
					return Backend.fail("该交易无需结算");
				}
				JSONObject user = b.user(b.currentUser);
				double balance = user.getDouble("balance") - trade.getDouble("rcvamt");
				if (balance < 0) {
					return Backend.fail("账户余额不足，请先充值");
				}
				user.put("balance", Math.round(balance * 100) / 100.0);
				trade.put("ispay", "99");
				return Backend.ok(new JSONObject());
			}
		});
	}

	/** 实时数据：02 充电中，01 已结束（带结束记录），03 已取消 */
	static String monitor(Backend b, String tradeno) throws Exception {
		JSONObject trade = trade(b, tradeno);
		if (trade == null) {
			return Backend.fail("交易不存在");
		}
		if ("02".equals(trade.getString("ispay"))) {
			return Backend.ok(new JSONObject().put("type", "03").put("data", new JSONObject().put("tradeno", tradeno)
					.put("stakeno", trade.getString("stakeno")).put("addr", trade.getString("addr")).put("time", trade.getString("endtime"))));
		}
		if (!"".equals(trade.getString("endtime"))) {
			return Backend.ok(new JSONObject().put("type", "01").put("data", endRecord(trade)));
		}
		JSONObject stake = stake(b, trade.getString("stakeno"));
		double kw = stake.getDouble("power");
		long minutes = minutes(trade);
		double energy = energy(kw, trade);
		boolean dc = "1".equals(stake.getString("type"));
		double vol = dc ? 500 : 220;
		JSONObject data = new JSONObject().put("vol", money(vol)).put("cur", money(kw * 1000 / vol))
				.put("power", money(energy)).put("amt", money(energy * trade.getDouble("price")))
				.put("time", String.valueOf(minutes)).put("conn", "1").put("ws", "3");
		if (dc) {
			// 直流桩按 60 度电池、起始电量 20% 估算
			int soc = (int) Math.min(100, 20 + energy * 100 / 60);
			data.put("soc", String.valueOf(soc)).put("rtime", String.valueOf(Math.round((100 - soc) * 0.6 / kw * 60)));
		}
		return Backend.ok(new JSONObject().put("type", "02").put("data", data));
	}

	/** 结束交易：记下时长、电量与金额，释放枪 */
	static void end(Backend b, JSONObject trade) throws Exception {
		double energy = energy(stake(b, trade.getString("stakeno")).getDouble("power"), trade);
		trade.put("endtime", now()).put("costtime", String.valueOf(minutes(trade))).put("power", money(energy))
				.put("rcvamt", money(energy * trade.getDouble("price")));
		release(gun(b, trade.getString("stakeno"), trade.getString("gunno")));
	}

	/** 结束记录，电量都记在平时段 */
	static JSONObject endRecord(JSONObject trade) throws Exception {
		JSONObject record = pick(trade, "addr", "stakeno", "ispay", "tradeno", "starttime", "endtime", "costtime", "power", "rcvamt");
		String price = trade.getString("price");
		return record.put("flatele", trade.getString("power")).put("flatprice", price).put("sharpele", "0.00").put("sharpprice", price)
				.put("peakele", "0.00").put("peakprice", price).put("valleyele", "0.00").put("valleyprice", price);
	}

	static long minutes(JSONObject trade) throws Exception {
		return (System.currentTimeMillis() - trade.getLong("start")) / 60000;
	}

	/** 桩按整分钟上报电量 */
	static double energy(double kw, JSONObject trade) throws Exception {
		return kw * minutes(trade) / 60;
	}

	static void release(JSONObject gun) throws Exception {
		gun.put("isfree", "99");
		gun.remove("user");
		gun.remove("tradeno");
	}

	/** 桩的状态：有空闲枪（99）即空闲，否则为第一把枪的状态 */
	static String isfree(JSONObject stake) throws Exception {
		JSONArray guns = stake.getJSONArray("guns");
		return find(guns, "isfree", "99") != null ? "99" : guns.getJSONObject(0).getString("isfree");
	}

	static String money(double value) {
		return String.format("%.2f", value);
	}

	static String now() {
		return new SimpleDateFormat(TIME).format(new Date());
	}

	static JSONObject stake(Backend b, String stakeno) throws Exception {
		return find(b.data.getJSONArray("stakes"), "stakeno", stakeno);
	}

	static JSONObject station(Backend b, String id) throws Exception {
		return find(b.data.getJSONArray("stations"), "id", id);
	}

	static JSONObject gun(Backend b, String stakeno, String gunno) throws Exception {
		JSONObject stake = stake(b, stakeno);
		return stake == null ? null : find(stake.getJSONArray("guns"), "gunno", gunno);
	}

	/** 当前用户的交易 */
	static JSONObject trade(Backend b, String tradeno) throws Exception {
		JSONObject trade = find(b.data.getJSONArray("trades"), "tradeno", tradeno);
		return trade != null && trade.getString("user").equals(b.currentUser) ? trade : null;
	}

	/** 取 item 中的几项，没有的为 "" */
	static JSONObject pick(JSONObject item, String... keys) throws Exception {
		JSONObject picked = new JSONObject();
		for (String key : keys) {
			picked.put(key, item.optString(key));
		}
		return picked;
	}

	/** 比表中最大的 id 大 1 */
	static String nextId(JSONArray items) throws Exception {
		int max = 0;
		for (int i = 0; i < items.length(); i++) {
			max = Math.max(max, items.getJSONObject(i).getInt("id"));
		}
		return String.valueOf(max + 1);
	}

	static JSONObject find(JSONArray items, String key, String value) throws Exception {
		for (int i = 0; i < items.length(); i++) {
			if (items.getJSONObject(i).optString(key).equals(value)) {
				return items.getJSONObject(i);
			}
		}
		return null;
	}
}
