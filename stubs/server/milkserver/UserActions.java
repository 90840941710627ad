/*
 * Stand-in backend: userAction!* (login, update check, profile, password, feedback, logout),
 * staffAction!getUserDetail and stationAction!getArea, on the Store's users.
 */
package milkserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class UserActions implements MilkServer.Module {

	private final Store store;
	/** 服务器上的最新版本号; 比 app 的 versionName 新时 app 提示更新 */
	public String edition = "1.0";
	/** 短信验证码: phone → 最近一次发出的码 */
	public final Map<String, String> codes = new HashMap<String, String>();
	public final List<Map<String, Object>> feedbacks = new ArrayList<Map<String, Object>>();
	private final Random random = new Random();

	public UserActions(Store store) {
		this.store = store;
		try {
			FileOutputStream out = new FileOutputStream(new File(store.getUploadDir(), "milk.apk"));
			out.write("PK milk apk".getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void register(Map<String, MilkServer.Action> actions) {
		actions.put("userAction!Login", new MilkServer.Action() {
			@Override
			public void handle(MilkServer.Call c) {
				Store.User u = store.userByPhone(String.valueOf(c.p("phone")));
				if (u == null || !u.password.equals(c.p("password"))) {
					c.fail("300", "帐号或者密码错误");
					return;
				}
				c.ok(Store.map("token", store.issueToken(u), "UserVO", u));
			}
		});
		actions.put("userAction!Checked", new MilkServer.Action() {
			@Override
			public void handle(MilkServer.Call c) {
				c.ok(Store.map("name", c.p("name"), "id", 1, "edition", edition,
						"url", store.getBaseUrl() + "upload/milk.apk",
						"content", "1.修复已知问题\n2.优化体验", "updatetime", "2026-12-01"));
			}
		});
		actions.put("staffAction!getUserDetail", new MilkServer.Action() {
			@Override
			public void handle(MilkServer.Call c) {
				Store.User u = store.userById(String.valueOf(c.p("userid")));
				if (u == null) {
					c.fail("300", "用户不存在");
					return;
				}
				c.ok(u);
			}
		});
		actions.put("userAction!updateUser", new MilkServer.Action() {
			@Override
			public void handle(MilkServer.Call c) {
				Store.User u = c.user();
				u.username = c.p("milkUser.milkUsername");
				u.phone = c.p("milkUser.milkUserphone");
				u.sex = c.p("milkUser.milkSex");
				u.locaaddress = c.p("milkUser.milkLocation");
				u.birthTime = c.p("milkUser.milkBirthTime");
				u.address = c.p("milkUser.milkUseraddress");
				String head = store.saveImage(c.p("milkUser.milkUserhead"));
				if (head != null) {
					u.head = head;
				}
			}
		});
		actions.put("userAction!logout", new MilkServer.Action() {
			@Override
			public void handle(MilkServer.Call c) {
				c.user().token = null;
			}
		});
		actions.put("userAction!sendCode", new MilkServer.Action() {
			@Override
			public void handle(MilkServer.Call c) {
				if (store.userByPhone(String.valueOf(c.p("phone"))) == null) {
					c.fail("300", "该手机号未注册");
					return;
				}
				codes.put(c.p("phone"), String.valueOf(1000 + random.nextInt(9000)));
			}
		});
		actions.put("userAction!updatepassword", new MilkServer.Action() {
			@Override
			public void handle(MilkServer.Call c) {
				String code = codes.get(c.p("phone"));
				Store.User u = store.userByPhone(String.valueOf(c.p("phone")));
				if (u == null || code == null || !code.equals(c.p("code"))) {
					c.fail("300", "验证码错误");
					return;
				}
				codes.remove(c.p("phone"));
				u.password = c.p("password");
				u.token = null;
			}
		});
		actions.put("userAction!addFeedback", new MilkServer.Action() {
			@Override
			public void handle(MilkServer.Call c) {
				feedbacks.add(Store.map("userid", c.p("feedback.userid"), "content", c.p("feedback.content"),
						"email", c.p("feedback.email")));
			}
		});
		actions.put("stationAction!getArea", new MilkServer.Action() {
			@Override
			public void handle(MilkServer.Call c) {
				c.ok(store.regions);
			}
		});
	}
}
