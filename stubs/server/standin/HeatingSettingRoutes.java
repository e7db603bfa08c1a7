/*
 * 后台替身中暖风设备的设置下载与温度曲线接口（api/app/*）：下发的设定存在设备上（监控接口 monitorM10..30 读回），
 * 温度曲线按设备存取。
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Map;

class HeatingSettingRoutes {
	/** M10、M20、M30（type 1..3）下发的设定 */
	static final String[][] KEYS = {
			{ "settemperature", "setfurnace", "backtemperature", "backfurnace", "hightigger", "lowertigger", "upfurnace",
					"lowerfurnace", "hotfanopen", "mode" },
			{ "setearthtemp", "setfurnace", "backearthtemp", "backfurnace", "hightigger", "lowertigger", "upfurnace",
					"lowerfurnace", "mode" },
			{ "settemperature", "setwater", "backtemperature", "backwater", "hightigger", "lowertigger", "upwater",
					"lowerwater", "mode" } };
	/** 温度曲线除开始日期外的键：8 个温度、第 2..8 点的天数、是否开启 */
	static final String[] CHART = { "temp1", "temp2", "temp3", "temp4", "temp5", "temp6", "temp7", "temp8",
			"key2", "key3", "key4", "key5", "key6", "key7", "key8", "isopen" };

	static void register(final Backend b) {
		for (int i = 1; i <= 3; i++) {
			final int type = i;
			// 下发设定：存到设备上
			b.route("api/app/saveDownM" + type + "0", new Backend.Route() {
				public String handle(Map<String, String> p) throws Exception {
					JSONObject device = b.device(p.get("productId"));
					if (device == null || device.getInt("type") != type) {
						return Backend.fail("设备不存在");
					}
					for (String key : KEYS[type - 1]) {
						device.put(key, p.get(key));
					}
					return Backend.ok(new JSONObject());
				}
			});
		}
		// 用户各设备的温度曲线
		b.route("api/app/findChartDownByUserId", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				JSONArray charts = b.data.getJSONArray("chartDowns");
				JSONArray resList = new JSONArray();
				for (int i = 0; i < charts.length(); i++) {
					JSONObject device = b.device(charts.getJSONObject(i).getString("productId"));
					if (device != null && device.getString("user").equals(p.get("mobile"))) {
						resList.put(charts.getJSONObject(i));
					}
				}
				return Backend.ok(new JSONObject().put("resList", resList));
			}
		});
		b.route("api/app/getChartDownById", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				JSONObject chart = chart(b, p.get("equipId"));
				if (chart == null) {
					return Backend.fail("该设备暂无温度曲线");
				}
				return Backend.ok(new JSONObject().put("data", chart));
			}
		});
		// 更新（没有时新建）设备的温度曲线；开始日期收 yyyy-M-d 或 yyyy-MM-dd，存为 yyyy-MM-dd
		b.route("api/app/updateChartDown", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				String id = p.get("productId");
				if (b.device(id) == null) {
					return Backend.fail("设备不存在");
				}
				SimpleDateFormat in = new SimpleDateFormat("yyyy-M-d");
				in.setLenient(false);
				String startDate;
				try {
					startDate = new SimpleDateFormat("yyyy-MM-dd").format(in.parse(p.get("startDateStr")));
				} catch (Exception e) {
					return Backend.fail("开始日期格式错误");
				}
				JSONObject chart = chart(b, id);
				if (chart == null) {
					chart = new JSONObject().put("productId", id);
					b.data.getJSONArray("chartDowns").put(chart);
				}
				for (String key : CHART) {
					chart.put(key, p.get(key));
				}
				chart.put("startDate", startDate);
				return Backend.ok(new JSONObject());
			}
		});
	}

	static JSONObject chart(Backend b, String id) throws Exception {
		JSONArray charts = b.data.getJSONArray("chartDowns");
		for (int i = 0; i < charts.length(); i++) {
			if (charts.getJSONObject(i).getString("productId").equals(id)) {
				return charts.getJSONObject(i);
			}
		}
		return null;
	}
}
