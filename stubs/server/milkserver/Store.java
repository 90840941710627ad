/*
 * Stand-in for the product's backend data (MilkServer): an in-memory store, seeded at start with a
 * small station. Shared by the stand-in HTTP backend (MilkServer and its *Actions) and XmppServer.
 * Each area's own tables live in its *Actions class; users, tokens, regions and uploads live here.
 */
package milkserver;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Store {

	/** 一个帐号: 站长 (type "0") 或奶工 (type "1"); 键名同 app 的 UserBean */
	public static class User {
		public String id;
		public String username;
		public String phone;
		public String password;
		public String sex = "男";
		public String birthTime = "1980-01-01";
		public String address = "";
		public String locaaddress = "";
		public String head = "";
		public String type;
		public String xmppid;
		/** 当前 token, 登录时发放 */
		public transient String token;
	}

	private static volatile Store current;

	public final List<User> users = new ArrayList<User>();
	/** 地区: provice/city/area, 键名同 app 的 CountryBean */
	public final Map<String, Object> regions = new LinkedHashMap<String, Object>();
	private final File uploadDir;
	private final String baseUrl;
	private long nextId = 100;

	public Store(String baseUrl) {
		this.baseUrl = baseUrl;
		this.uploadDir = new File(System.getProperty("java.io.tmpdir"), "milkserver-upload-" + UUID.randomUUID());
		uploadDir.mkdirs();
		addUser("1", "张站长", "13800000000", "123456", "0");
		addUser("2", "李奶工", "13800000001", "123456", "1");
		addUser("3", "王奶工", "13800000002", "123456", "1");
		seedRegions();
		current = this;
	}

	/** 当前在用的 store (XmppServer 由此查发送人) */
	public static Store get() {
		return current;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public File getUploadDir() {
		return uploadDir;
	}

	public synchronized String newId() {
		return String.valueOf(nextId++);
	}

	public synchronized User addUser(String id, String name, String phone, String password, String type) {
		User u = new User();
		u.id = id;
		u.username = name;
		u.phone = phone;
		u.password = password;
		u.type = type;
		u.xmppid = "s" + id;
		users.add(u);
		return u;
	}

	public synchronized User userById(String id) {
		for (User u : users) {
			if (u.id.equals(id)) {
				return u;
			}
		}
		return null;
	}

	public synchronized User userByPhone(String phone) {
		for (User u : users) {
			if (u.phone.equals(phone)) {
				return u;
			}
		}
		return null;
	}

	public synchronized User userByXmppId(String xmppid) {
		for (User u : users) {
			if (u.xmppid.equals(xmppid)) {
				return u;
			}
		}
		return null;
	}

	/** token 对应的用户; 未知或已作废的 token 为 null (接口答 404) */
	public synchronized User userByToken(String token) {
		if (token == null || token.length() == 0) {
			return null;
		}
		for (User u : users) {
			if (token.equals(u.token)) {
				return u;
			}
		}
		return null;
	}

	public synchronized String issueToken(User u) {
		u.token = UUID.randomUUID().toString().replace("-", "");
		return u.token;
	}

	/** 保存一张 Base64 图片, 返回可取回的 URL */
	public String saveImage(String base64) {
		if (base64 == null || base64.trim().length() == 0) {
			return null;
		}
		String name = UUID.randomUUID().toString().replace("-", "") + ".jpg";
		try {
			FileOutputStream out = new FileOutputStream(new File(uploadDir, name));
			out.write(Base64.getMimeDecoder().decode(base64.trim()));
			out.close();
		} catch (Exception e) {
			return null;
		}
		return baseUrl + "upload/" + name;
	}

	public static Map<String, Object> map(Object... keyValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			m.put((String) keyValues[i], keyValues[i + 1]);
		}
		return m;
	}

	private void seedRegions() {
		List<Object> provinces = new ArrayList<Object>();
		List<Object> cities = new ArrayList<Object>();
		List<Object> areas = new ArrayList<Object>();
		provinces.add(map("id", 1, "name", "北京市", "code", "110000"));
		provinces.add(map("id", 2, "name", "广东省", "code", "440000"));
		cities.add(map("id", 1, "name", "北京市", "code", "110100", "provincecode", "110000"));
		cities.add(map("id", 2, "name", "广州市", "code", "440100", "provincecode", "440000"));
		cities.add(map("id", 3, "name", "深圳市", "code", "440300", "provincecode", "440000"));
		areas.add(map("id", 1, "name", "朝阳区", "citycode", "110100", "code", "110105"));
		areas.add(map("id", 2, "name", "海淀区", "citycode", "110100", "code", "110108"));
		areas.add(map("id", 3, "name", "天河区", "citycode", "440100", "code", "440106"));
		areas.add(map("id", 4, "name", "南山区", "citycode", "440300", "code", "440305"));
		regions.put("provice", provinces);
		regions.put("city", cities);
		regions.put("area", areas);
	}
}
