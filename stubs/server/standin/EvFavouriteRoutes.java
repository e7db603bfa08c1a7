/*
 * 后台替身中电动车用户的收藏列表与提醒消息（a/app/*，为最近登录的用户）：
 * 收藏的站按收藏先后分页；消息只送出一次，送出后记为 sent。
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

class EvFavouriteRoutes {

	static void register(final Backend b) {
		b.route("a/app/usr/fav/list", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				if (b.currentUser.isEmpty()) {
					return Backend.fail("请先登录");
				}
				JSONArray stations = new JSONArray();
				JSONArray favourites = EvStationRoutes.favourites(b);
				for (int i = 0; i < favourites.length(); i++) {
					stations.put(EvStationRoutes.station(b, favourites.getString(i)));
				}
				return Backend.ok(Backend.page(stations, p.get("pageNo"), p.get("pageSize")));
			}
		});
		b.route("a/app/msg/list", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				if (b.currentUser.isEmpty()) {
					return Backend.fail("请先登录");
				}
				JSONArray data = new JSONArray();
				JSONArray messages = b.data.getJSONArray("messages");
				for (int i = 0; i < messages.length(); i++) {
					JSONObject message = messages.getJSONObject(i);
					if (message.getString("user").equals(b.currentUser) && !message.optBoolean("sent")) {
						data.put(new JSONObject().put("id", message.getString("id")).put("content", message.getString("content"))
								.put("createtime", message.getString("createtime")));
						message.put("sent", true);
					}
				}
				return Backend.ok(new JSONObject().put("data", data));
			}
		});
	}
}
