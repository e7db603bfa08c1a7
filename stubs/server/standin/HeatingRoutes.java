/* 后台替身中暖风设备应用的接口（api/app/*）：登录与设备列表。 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

class HeatingRoutes {
	static final String[] LISTS = { "m10List", "m20List", "m30List", "m40List" };

	static void register(final Backend b) {
		// 手机号与密码同注册的一致时应答 100
		b.route("api/app/login", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				JSONObject user = b.user(p.get("mobile"));
				if (user != null && user.getString("password").equals(p.get("password"))) {
					b.currentUser = user.getString("mobile");
					return "100";
				}
				return "101";
			}
		});
		// 用户绑定的设备，按类型分到四个列表；带 equipId 时只要该设备
		b.route("api/app/getEquipByUserId", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				JSONObject reply = new JSONObject();
				for (String list : LISTS) {
					reply.put(list, new JSONArray());
				}
				JSONArray devices = b.data.getJSONArray("devices");
				int found = 0;
				for (int i = 0; i < devices.length(); i++) {
					JSONObject device = devices.getJSONObject(i);
					if (device.getString("user").equals(p.get("mobile"))
							&& (p.get("equipId") == null || device.getString("id").equals(p.get("equipId")))) {
						reply.getJSONArray(LISTS[device.getInt("type") - 1]).put(item(device));
						found++;
					}
				}
				if (found == 0 && p.get("equipId") != null) {
					return Backend.fail("没有找到该设备");
				}
				return Backend.ok(reply);
			}
		});
	}

	/** 设备的全部读数与设定，不含所属用户与历史记录 */
	static JSONObject item(JSONObject device) throws Exception {
		JSONObject item = new JSONObject(device.toString());
		item.remove("user");
		item.remove("history");
		return item;
	}
}
