/* 后台替身中电动车应用的账户接口：注册、重置密码、绑定邮箱、个人资料与头像、修改密码、协议与统计页、安装报告。 */
package standin;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Random;

class EvAccountRoutes {
	/** 可单项修改的资料 */
	static final String[] ITEMS = { "addr", "certNo", "qqNo" };

	static void register(final Backend b) {
		// 给手机号发短信验证码：注册时须未注册，重置时须已注册
		b.route("f/app/user/sendMobileVadate", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				boolean reg = "reg".equals(p.get("type"));
				if (reg == (b.user(p.get("mobile")) != null)) {
					return Backend.fail(reg ? "该手机号已注册" : "该手机号未注册");
				}
				return sendCode(b, p.get("mobile"));
			}
		});
		// 验证码正确时登记新用户，密码为 Base64 解码后的
		b.route("f/app/user/reg", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				if (b.user(p.get("mobile")) != null) {
					return Backend.fail("该手机号已注册");
				}
				if (!takeCode(b, p.get("mobile"), p.get("code"))) {
					return Backend.fail("验证码错误");
				}
				b.data.getJSONArray("users").put(new JSONObject().put("mobile", p.get("mobile"))
						.put("password", decode(p.get("pwd"))).put("username", p.get("name")).put("email", ""));
				return Backend.ok(new JSONObject());
			}
		});
		// 验证码正确时改为新密码
		b.route("f/app/user/resetpwd", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				JSONObject user = b.user(p.get("mobile"));
				if (user == null || !takeCode(b, p.get("mobile"), p.get("code"))) {
					return Backend.fail("验证码错误");
				}
				user.put("password", decode(p.get("pwd")));
				return Backend.ok(new JSONObject());
			}
		});
		// 给邮箱发验证码
		b.route("app/sendVerifyCode", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				return sendCode(b, p.get("email"));
			}
		});
		// 验证码正确时把邮箱绑定到当前用户
		b.route("a/app/emailBind", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				JSONObject user = b.user(b.currentUser);
				if (user == null || !takeCode(b, p.get("email"), p.get("yanzheng_recv"))) {
					return Backend.fail("验证码错误");
				}
				user.put("email", p.get("email"));
				return Backend.ok(new JSONObject());
			}
		});
		// 当前用户的资料
		b.route("app/userInfo", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				JSONObject user = b.user(b.currentUser);
				if (user == null) {
					return Backend.fail("请先登录");
				}
				JSONObject data = new JSONObject().put("id", user.getString("mobile")).put("name", user.getString("username"))
						.put("mobile", user.getString("mobile")).put("email", user.getString("email"));
				for (String item : ITEMS) {
					data.put(item, user.optString(item));
				}
				return Backend.ok(new JSONObject().put("data", data));
			}
		});
		// 改当前用户的一项资料
		b.route("a/app/user/modiitem", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				JSONObject user = b.user(b.currentUser);
				if (user == null) {
					return Backend.fail("请先登录");
				}
				for (String item : ITEMS) {
					if (p.containsKey(item)) {
						user.put(item, p.get(item));
					}
				}
				return Backend.ok(new JSONObject());
			}
		});
		// 存下当前用户的头像（分行的 Base64 解码后的图片）
		b.route("a/app/user/uploadPhoto", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				JSONObject user = b.user(b.currentUser);
				if (user == null) {
					return Backend.fail("请先登录");
				}
				user.put("photoName", p.get("picName")).put("photo", Base64.getMimeDecoder().decode(p.get("picStr")));
				return Backend.ok(new JSONObject());
			}
		});
		// 旧密码正确时改为新密码
		b.route("a/app/modifyPwd", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				JSONObject user = b.user(b.currentUser);
				if (user == null || !user.getString("password").equals(decode(p.get("oldpwd")))) {
					return Backend.fail("旧密码不正确");
				}
				user.put("password", decode(p.get("pwd")));
				return Backend.ok(new JSONObject());
			}
		});
		// 注册协议页
		b.route("protocol.jsp", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				return "<html><body><h3>用户注册协议</h3><p>注册即表示同意按本平台规则使用充电服务。</p></body></html>";
			}
		});
		// 用户的数据统计页
		b.route("f/account/app/user/calcdata", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				JSONObject user = b.user(p.get("userid"));
				if (user == null) {
					return "<html><body><p>用户不存在</p></body></html>";
				}
				return "<html><body><h3>" + user.getString("username") + "的数据统计</h3><p>手机号：" + user.getString("mobile")
						+ "</p><p>邮箱：" + user.getString("email") + "</p></body></html>";
			}
		});
		// 记下安装与升级报告
		b.route("f/app/version/addhis", new Backend.Route() {
			public String handle(Map<String, String> p) throws Exception {
				b.data.getJSONArray("installs").put(new JSONObject(p));
				return Backend.ok(new JSONObject());
			}
		});
	}

	/** 为手机号或邮箱生成 6 位验证码，保存并打印 */
	static String sendCode(Backend b, String to) throws Exception {
		String code = String.valueOf(100000 + new Random().nextInt(900000));
		b.data.getJSONObject("verifyCodes").put(to, code);
		System.out.println("验证码 " + to + ": " + code);
		return Backend.ok(new JSONObject());
	}

	/** 验证码对时用掉它 */
	static boolean takeCode(Backend b, String to, String code) throws Exception {
		JSONObject codes = b.data.getJSONObject("verifyCodes");
		if (code == null || !code.equals(codes.optString(to, null))) {
			return false;
		}
		codes.remove(to);
		return true;
	}

	static String decode(String base64) {
		return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
	}
}
