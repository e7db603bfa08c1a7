/* 后台替身中暖风设备应用的账户接口（api/app/*）：短信验证码、注册、找回密码、我的信息、修改密码、绑定与解绑设备。 */
package standin;

import org.json.JSONObject;

import java.util.Map;

class HeatingAccountRoutes {

	static void register(final Backend b) {
		// 验证码由应用生成，随 content 送来：记下并打印（相当于发给该手机）
		b.route("api/app/smsSend", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				b.data.getJSONObject("sms").put(p.get("mobile"), p.get("content"));
				System.out.println("短信验证码 " + p.get("mobile") + "：" + p.get("content"));
				return Backend.ok(new JSONObject());
			}
		});
		b.route("api/app/register", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				if (b.user(p.get("mobile")) != null) {
					return Backend.fail("该手机号已注册");
				}
				b.data.getJSONArray("users").put(new JSONObject().put("mobile", p.get("mobile"))
						.put("password", p.get("passwd")).put("username", "").put("email", ""));
				return Backend.ok(new JSONObject());
			}
		});
		// 找回密码：已注册的手机号设新密码
		b.route("api/app/updatemobile", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				return setPassword(b, p.get("mobile"), p.get("passwd"));
			}
		});
		b.route("api/app/ModiPwd", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				return setPassword(b, p.get("mobile"), p.get("password"));
			}
		});
		b.route("api/app/obtainUserInfo", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				JSONObject user = b.user(p.get("mobile"));
				if (user == null) {
					return Backend.fail("该手机号未注册");
				}
				JSONObject data = new JSONObject().put("mobile", user.getString("mobile"))
						.put("username", user.getString("username")).put("email", user.getString("email"));
				return Backend.ok(new JSONObject().put("data", data));
			}
		});
		// 绑定：设备未绑定或已绑定到本人时绑到该用户
		b.route("api/app/checkbind", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				return bind(b, p, p.get("mobile"), "该设备已被其他用户绑定", "绑定成功！");
			}
		});
		// 解绑：只能解绑自己的设备
		b.route("api/app/productrebind", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				return bind(b, p, "", "该设备未绑定到您的账户", "解绑成功！");
			}
		});
	}

	private static String setPassword(Backend b, String mobile, String password) throws Exception {
		JSONObject user = b.user(mobile);
		if (user == null) {
			return Backend.fail("该手机号未注册");
		}
		user.put("password", password);
		return Backend.ok(new JSONObject());
	}

	/** 设备 product_id 属本人（mobile），或无主而要绑定时，改属 owner（解绑为空） */
	private static String bind(Backend b, Map<String, String> p, String owner, String refused, String done) throws Exception {
		JSONObject device = b.device(p.get("product_id"));
		if (device == null) {
			return Backend.fail("设备编号不存在");
		}
		String user = device.getString("user");
		boolean free = user.isEmpty() && !owner.isEmpty();
		if (!free && !user.equals(p.get("mobile"))) {
			return Backend.fail(refused);
		}
		device.put("user", owner);
		return Backend.ok(new JSONObject().put("msg", done));
	}
}
