/* 后台替身中暖风设备的监控接口（api/app/*）：M10-M40 的当前读数与设定，M10 的历史曲线与报警次数。 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

class HeatingDeviceRoutes {

	static void register(final Backend b) {
		// 设备的当前读数与设定（与设置下载保存的是同一设备对象）
		for (int i = 1; i <= 4; i++) {
			final String type = String.valueOf(i);
			b.route("api/app/monitorM" + i + "0", new Backend.Route() {
				public String handle(Map<String, String> p) throws Exception {
					JSONObject device = b.device(p.get("equipId"));
					if (device == null || !device.getString("type").equals(type)) {
						return Backend.fail("设备不存在");
					}
					return Backend.ok(new JSONObject().put("data", HeatingRoutes.item(device)));
				}
			});
		}
		// M10 按小时、天、月的炉温、室温与电压曲线，各表同长、同日期
		for (final String period : new String[] { "Hour", "Day", "Month" }) {
			b.route("api/app/HistoryTempM10" + period, new Backend.Route() {
				public String handle(Map<String, String> p) throws Exception {
					JSONArray points = history(b, p.get("equipId"), period);
					if (points == null) {
						return Backend.fail("设备不存在");
					}
					JSONObject data = new JSONObject();
					String[][] lists = { { "furList", "furnace" }, { "tempList", "temperature" }, { "volList", "voltage" } };
					for (String[] list : lists) {
						JSONArray values = new JSONArray();
						for (int i = 0; i < points.length(); i++) {
							JSONObject point = points.getJSONObject(i);
							values.put(new JSONObject().put("insertDate", point.getString("insertDate")).put("value", point.getString(list[1])));
						}
						data.put(list[0], values);
					}
					return Backend.ok(new JSONObject().put("data", data));
				}
			});
		}
		// M10 每天的室温超温、室温低温、炉温超温报警次数，resList 在顶层
		b.route("api/app/HistoryTiggerM10Day", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				JSONArray days = history(b, p.get("equipId"), "TiggerDay");
				if (days == null) {
					return Backend.fail("设备不存在");
				}
				return Backend.ok(new JSONObject().put("resList", days));
			}
		});
	}

	/** M10 设备某一段的历史记录，没有记录时为空表，不是 M10 时为 null */
	private static JSONArray history(Backend b, String equipId, String key) throws Exception {
		JSONObject device = b.device(equipId);
		if (device == null || !device.getString("type").equals("1")) {
			return null;
		}
		JSONObject history = device.optJSONObject("history");
		return history == null || !history.has(key) ? new JSONArray() : history.getJSONArray(key);
	}
}
