/*
 * 后台替身中电动车充电站的接口：充电站列表、查询与统计（f/app/navi/*）、充电桩详情、
 * 收藏（a/app/usr/fav/*，为最近登录的用户），以及充电站与充电桩的图片（stubs/img）。
 * 桩的空闲状态记在各枪上（任一枪空闲即为空闲），站的总数、空闲数、可预约数由桩数出。
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

class EvStationRoutes {

	static void register(final Backend b) throws Exception {
		// pageSize=-1：全部通过筛选（类型、状态、预约，"-1,值,…"）的站并附筛选字典；否则为一页。经度只在 lng 下（地图与站点列表读 lng）
		b.route("f/app/navi/station/list", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				JSONArray stations = new JSONArray();
				for (JSONObject station : stations(b)) {
					if (passes(station, p, "type") && passes(station, p, "status") && passes(station, p, "order")) {
						station.remove("lgt");
						stations.put(station);
					}
				}
				if ("-1".equals(p.get("pageSize"))) {
					return Backend.ok(new JSONObject().put("data", stations).put("dict", b.data.getJSONObject("stationDict")));
				}
				return Backend.ok(Backend.page(stations, p.get("pageNo"), p.get("pageSize")));
			}
		});
		// 名称含关键字的站，没有关键字时为全部
		b.route("f/app/navi/station/query", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				JSONArray stations = new JSONArray();
				for (JSONObject station : stations(b)) {
					if (p.get("name") == null || station.getString("name").contains(p.get("name"))) {
						stations.put(station);
					}
				}
				return Backend.ok(new JSONObject().put("data", stations));
			}
		});
		// 站的快慢充总数与空闲数、是否已收藏、第一页桩
		b.route("f/app/navi/station/count", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				if (station(b, p.get("sid")) == null) {
					return Backend.fail("充电站不存在");
				}
				int[] count = new int[4];
				for (JSONObject stake : stakes(b, p.get("sid"))) {
					int quick = "1".equals(stake.getString("type")) ? 0 : 2;
					count[quick]++;
					count[quick + 1] += "99".equals(isfree(stake)) ? 1 : 0;
				}
				JSONObject status = new JSONObject().put("total", count[0] + count[2]).put("ktotal", count[0])
						.put("kfree", count[1]).put("mtotal", count[2]).put("mfree", count[3]);
				JSONObject reply = stakePage(b, p.get("sid"), "1", "10").put("status", status);
				return Backend.ok(reply.put("fav", String.valueOf(indexOf(favourites(b), p.get("sid")) >= 0)));
			}
		});
		b.route("f/app/navi/station/stake", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				return Backend.ok(stakePage(b, p.get("sid"), p.get("pageNo"), p.get("pageSize")));
			}
		});
		// 按 16 位桩编号取桩的详情，带所在站的名称、地址、开放时间与电话
		b.route("f/app/navi/stake/detail", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				JSONArray all = b.data.getJSONArray("stakes");
				for (int i = 0; i < all.length(); i++) {
					JSONObject stake = all.getJSONObject(i);
					if (stake.getString("stakeno").equals(p.get("sid"))) {
						JSONObject station = station(b, stake.getString("stationid"));
						JSONObject data = stakeRow(stake).put("img", stake.optString("img")).put("model", stake.getString("model"))
								.put("ftype", stake.getString("ftype")).put("sname", station.getString("name"))
								.put("saddr", station.getString("addr")).put("stakeaddr", station.getString("addr"))
								.put("otime", station.getString("otime")).put("mobile", station.getString("mobile"));
						return Backend.ok(new JSONObject().put("data", data));
					}
				}
				return Backend.fail("充电桩" + p.get("sid") + "不存在");
			}
		});
		b.route("a/app/usr/fav/save", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				if (b.currentUser.isEmpty() || station(b, p.get("mstation.id")) == null) {
					return Backend.fail(b.currentUser.isEmpty() ? "请先登录" : "充电站不存在");
				}
				if (indexOf(favourites(b), p.get("mstation.id")) < 0) {
					favourites(b).put(p.get("mstation.id"));
				}
				return Backend.ok(new JSONObject());
			}
		});
		b.route("a/app/usr/fav/del", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				if (b.currentUser.isEmpty()) {
					return Backend.fail("请先登录");
				}
				favourites(b).remove(indexOf(favourites(b), p.get("mstation.id")));
				return Backend.ok(new JSONObject());
			}
		});
		// 图片以字节原样送出（Backend 对 .png 按 ISO-8859-1 编码）
		for (JSONObject item : images(b)) {
			final String img = item.getString("img");
			b.route(img, new Backend.Route() {
				public String handle(Map<String, String> p) throws Exception {
					return new String(Files.readAllBytes(Paths.get("stubs", img)), StandardCharsets.ISO_8859_1);
				}
			});
		}
	}

	/** 各站连同由桩数出的 totalnum、freenum、ordernum，lgt 同 lng（查询与收藏列表读 lgt），order 为是否可预约 */
	static List<JSONObject> stations(Backend b) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray all = b.data.getJSONArray("stations");
		for (int i = 0; i < all.length(); i++) {
			JSONObject station = new JSONObject(all.getJSONObject(i).toString());
			int free = 0, order = 0;
			List<JSONObject> stakes = stakes(b, station.getString("id"));
			for (JSONObject stake : stakes) {
				free += "99".equals(isfree(stake)) ? 1 : 0;
				order += "1".equals(stake.getString("order")) ? 1 : 0;
			}
			station.put("lgt", station.getString("lng")).put("img", station.optString("img"))
					.put("totalnum", String.valueOf(stakes.size())).put("freenum", String.valueOf(free))
					.put("ordernum", String.valueOf(order)).put("order", order > 0 ? "1" : "0");
			list.add(station);
		}
		return list;
	}

	static JSONObject station(Backend b, String id) throws Exception {
		for (JSONObject station : stations(b)) {
			if (station.getString("id").equals(id)) {
				return station;
			}
		}
		return null;
	}

	/** 没有该条件，或站的值在所选值中 */
	private static boolean passes(JSONObject station, Map<String, String> p, String key) throws Exception {
		return p.get(key) == null || Arrays.asList(p.get(key).split(",")).contains(station.getString(key));
	}


	private static List<JSONObject> stakes(Backend b, String stationId) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray all = b.data.getJSONArray("stakes");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("stationid").equals(stationId)) {
				list.add(all.getJSONObject(i));
			}
		}
		return list;
	}

	private static JSONObject stakePage(Backend b, String stationId, String pageNo, String pageSize) throws Exception {
		JSONArray rows = new JSONArray();
		for (JSONObject stake : stakes(b, stationId)) {
			rows.put(stakeRow(stake));
		}
		return Backend.page(rows, pageNo, pageSize);
	}

	private static JSONObject stakeRow(JSONObject stake) throws Exception {
		return new JSONObject().put("id", stake.getString("stakeno")).put("stakeno", stake.getString("stakeno"))
				.put("name", stake.getString("name")).put("isfree", isfree(stake)).put("type", stake.getString("type"))
				.put("order", stake.getString("order")).put("praise", stake.getString("praise"));
	}

	/** 任一枪空闲（99）即空闲，否则为第一枪的状态（0 忙碌、1 故障、其他离线） */
	static String isfree(JSONObject stake) throws Exception {
		JSONArray guns = stake.getJSONArray("guns");
		for (int i = 0; i < guns.length(); i++) {
			if ("99".equals(guns.getJSONObject(i).getString("isfree"))) {
				return "99";
			}
		}
		return guns.getJSONObject(0).getString("isfree");
	}

	/** 当前用户收藏的站号（没有时建一个空表） */
	static JSONArray favourites(Backend b) throws Exception {
		JSONObject all = b.data.getJSONObject("favourites");
		if (!all.has(b.currentUser)) {
			all.put(b.currentUser, new JSONArray());
		}
		return all.getJSONArray(b.currentUser);
	}

	static int indexOf(JSONArray array, String value) throws Exception {
		for (int i = 0; i < array.length(); i++) {
			if (array.getString(i).equals(value)) {
				return i;
			}
		}
		return -1;
	}

	private static List<JSONObject> images(Backend b) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (String key : new String[] { "stations", "stakes" }) {
			JSONArray all = b.data.getJSONArray(key);
			for (int i = 0; i < all.length(); i++) {
				if (all.getJSONObject(i).has("img")) {
					list.add(all.getJSONObject(i));
				}
			}
		}
		return list;
	}
}
