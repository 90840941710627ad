/*
 * Stand-in backend: stationAction!* of 我的奶站 (station, milk varieties with their packages and
 * pictures), as SiteProcessor sends them. Uploaded Base64 pictures are kept with Store.saveImage and
 * served back by URL. Edits need a 站长's token (type "0"); an unknown token answers 404.
 */
package milkserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class StationActions implements MilkServer.Module {

	/** 奶站; 键名同 app 的 SiteBean */
	public static class Station {
		public int id;
		public String name;
		public String brand;
		public String address;
		public String signature;
		public String phone;
		public String picture;
		public String provice;
		public String city;
		public String area;
		public String lng = "";
		public String lat = "";
	}

	/** 品种图片; 键名同 app 的 ProductImgBean */
	public static class Picture {
		public int id;
		public int varietiesid;
		public String url;
	}

	/** 套餐; 键名同 app 的 MealBean */
	public static class Pack {
		public String id;
		public String varietiesid;
		public String content;
		public int num;
		public int preferential;
	}

	/** 牛奶品种; 键名同 app 的 ProductDetailBean */
	public static class Product {
		public long id;
		public String name;
		public double price;
		public String remarks;
		public String milkstation;
		public final List<Picture> picture = new ArrayList<Picture>();
		public final List<Pack> setmeal = new ArrayList<Pack>();
	}

	private final Store store;
	public final Station station = new Station();
	public final List<Product> products = new ArrayList<Product>();

	public StationActions(Store store) {
		this.store = store;
		station.id = 1;
		station.name = "阳光奶站";
		station.brand = "光明";
		station.address = "北京市朝阳区建国路1号";
		station.signature = "每天一杯鲜牛奶";
		station.phone = "01065001234";
		station.picture = seedImage(0x4CB14C);
		station.provice = "110000";
		station.city = "110100";
		station.area = "110105";
		Product fresh = addProduct("鲜牛奶", 3.5, "当天挤奶, 当天送到");
		addPicture(fresh, seedImage(0xF2F2F2));
		addPicture(fresh, seedImage(0xDDEEDD));
		addPack(fresh, "月卡", 30, 2);
		addPack(fresh, "季卡", 90, 10);
		Product yogurt = addProduct("原味酸奶", 4.0, "低温发酵");
		addPicture(yogurt, seedImage(0xFFFFEE));
		addPack(yogurt, "周卡", 7, 0);
	}

	public Product product(String id) {
		for (Product p : products) {
			if (String.valueOf(p.id).equals(id)) {
				return p;
			}
		}
		return null;
	}

	@Override
	public void register(Map<String, MilkServer.Action> actions) {
		actions.put("stationAction!getStation", new MilkServer.Action() {
			@Override
			public void handle(MilkServer.Call c) {
				if (store.userById(c.p("userid")) == null) {
					c.fail("300", "用户不存在");
					return;
				}
				List<String> list = new ArrayList<String>();
				for (Product p : products) {
					if (!p.picture.isEmpty()) {
						list.add(p.picture.get(0).url);
					}
				}
				c.ok(Store.map("id", station.id, "name", station.name, "brand", station.brand,
						"address", station.address, "signature", station.signature, "phone", station.phone,
						"picture", station.picture, "usersize", store.users.size(), "list", list,
						"provice", station.provice, "city", station.city, "area", station.area));
			}
		});
		actions.put("stationAction!getProductVOs", new MilkServer.Action() {
			@Override
			public void handle(MilkServer.Call c) {
				List<Object> list = new ArrayList<Object>();
				for (Product p : products) {
					if (!p.milkstation.equals(c.p("id"))) {
						continue;
					}
					String setmeal = "";
					for (Pack k : p.setmeal) {
						setmeal += (setmeal.length() > 0 ? " " : "") + k.content + ":订" + k.num + "瓶送"
								+ k.preferential + "瓶";
					}
					list.add(Store.map("id", p.id, "name", p.name, "price", p.price,
							"picture", p.picture.isEmpty() ? "" : p.picture.get(0).url, "setmeal", setmeal));
				}
				c.ok(list);
			}
		});
		actions.put("stationAction!getMilkDetailed", new MilkServer.Action() {
			@Override
			public void handle(MilkServer.Call c) {
				Product p = product(c.p("id"));
				if (p == null) {
					c.fail("300", "品种不存在");
					return;
				}
				c.ok(p);
			}
		});
		actions.put("stationAction!addProduct", new MilkServer.Action() {
			@Override
			public void handle(MilkServer.Call c) {
				if (!manager(c)) {
					return;
				}
				Product p = addProduct(c.p("varie.varieties"), Double.parseDouble(c.p("varie.price")),
						c.p("varie.remarks"));
				p.milkstation = c.p("varie.milkstation");
				Map<String, String> pics = new Gson().fromJson(c.p("picture"),
						new TypeToken<TreeMap<String, String>>() {
						}.getType());
				for (String base64 : pics.values()) {
					addPicture(p, store.saveImage(base64));
				}
				String[] pack = c.p("pack").split(",");
				for (int i = 0; i + 2 < pack.length; i += 3) {
					addPack(p, pack[i], Integer.parseInt(pack[i + 1]), Integer.parseInt(pack[i + 2]));
				}
			}
		});
		actions.put("stationAction!updateProduct", new MilkServer.Action() {
			@Override
			public void handle(MilkServer.Call c) {
				if (!manager(c)) {
					return;
				}
				Product p = product(c.p("varie.id"));
				if (p == null) {
					c.fail("300", "品种不存在");
					return;
				}
				p.name = c.p("varie.varieties");
				p.price = Double.parseDouble(c.p("varie.price"));
				p.remarks = c.p("varie.remarks");
				String[] picture = c.p("picture").split(",");
				for (int i = 0; i + 1 < picture.length; i += 2) {
					String url = store.saveImage(picture[i + 1]);
					Picture old = picture(p, Integer.parseInt(picture[i]));
					if (old == null) {
						addPicture(p, url);
					} else {
						old.url = url;
					}
				}
				String[] pack = c.p("pack").split(",");
				for (int i = 0; i + 3 < pack.length; i += 4) {
					Pack k = null;
					for (Pack each : p.setmeal) {
						if (each.id.equals(pack[i])) {
							k = each;
						}
					}
					if (k == null) {
						k = addPack(p, "", 0, 0);
					}
					k.content = pack[i + 1];
					k.num = Integer.parseInt(pack[i + 2]);
					k.preferential = Integer.parseInt(pack[i + 3]);
				}
			}
		});
		actions.put("stationAction!deleteProduct", new MilkServer.Action() {
			@Override
			public void handle(MilkServer.Call c) {
				if (!manager(c)) {
					return;
				}
				for (String id : c.p("listid").split(",")) {
					products.remove(product(id));
				}
			}
		});
		actions.put("stationAction!updateStation", new MilkServer.Action() {
			@Override
			public void handle(MilkServer.Call c) {
				if (!manager(c)) {
					return;
				}
				if (!String.valueOf(station.id).equals(c.p("brand.id"))) {
					c.fail("300", "奶站不存在");
					return;
				}
				station.name = c.p("brand.milkbrand");
				station.provice = c.p("brand.pid");
				station.city = c.p("brand.cid");
				station.area = c.p("brand.did");
				station.phone = c.p("brand.phone");
				station.signature = c.p("brand.signature");
				station.address = c.p("brand.address");
				station.lng = c.p("brand.lng");
				station.lat = c.p("brand.lat");
				String url = store.saveImage(c.p("brand.picture"));
				if (url != null) {
					station.picture = url;
				}
			}
		});
		actions.put("stationAction!deleteImg", new MilkServer.Action() {
			@Override
			public void handle(MilkServer.Call c) {
				if (!manager(c)) {
					return;
				}
				for (Product p : products) {
					Picture old = picture(p, Integer.parseInt(c.p("id")));
					if (old != null) {
						p.picture.remove(old);
						return;
					}
				}
				c.fail("300", "图片不存在");
			}
		});
		actions.put("stationAction!deletePack", new MilkServer.Action() {
			@Override
			public void handle(MilkServer.Call c) {
				if (!manager(c)) {
					return;
				}
				for (Product p : products) {
					for (Iterator<Pack> it = p.setmeal.iterator(); it.hasNext();) {
						if (it.next().id.equals(c.p("id"))) {
							it.remove();
							return;
						}
					}
				}
				c.fail("300", "套餐不存在");
			}
		});
	}

	/** token 须有效 (否则 404), 且是站长; 不是站长时答 300 */
	private boolean manager(MilkServer.Call c) {
		if (!"0".equals(c.user().type)) {
			c.fail("300", "您没有权限操作");
			return false;
		}
		return true;
	}

	private Product addProduct(String name, double price, String remarks) {
		Product p = new Product();
		p.id = Long.parseLong(store.newId());
		p.name = name;
		p.price = price;
		p.remarks = remarks;
		p.milkstation = String.valueOf(station.id);
		products.add(p);
		return p;
	}

	private void addPicture(Product p, String url) {
		Picture pic = new Picture();
		pic.id = Integer.parseInt(store.newId());
		pic.varietiesid = (int) p.id;
		pic.url = url;
		p.picture.add(pic);
	}

	private Picture picture(Product p, int id) {
		for (Picture pic : p.picture) {
			if (pic.id == id) {
				return pic;
			}
		}
		return null;
	}

	private Pack addPack(Product p, String content, int num, int preferential) {
		Pack k = new Pack();
		k.id = store.newId();
		k.varietiesid = String.valueOf(p.id);
		k.content = content;
		k.num = num;
		k.preferential = preferential;
		p.setmeal.add(k);
		return k;
	}

	/** 播种用的一张小 JPEG, 存进 store, 返回其 URL */
	private String seedImage(int rgb) {
		BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 8; x++) {
			for (int y = 0; y < 8; y++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "jpg", out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return store.saveImage(Base64.getEncoder().encodeToString(out.toByteArray()));
	}
}
