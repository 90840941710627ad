/*
 * Stand-in backend: orderAction!* (我的奶单 / 对账单), as PocketProcessor sends them. Its own tables: the
 * station's orders with their states and send times, the deliveries (one a send time a day), and the
 * monthly statement reckoned from both. Seeded relative to today for 张站长 (1), 李奶工 (2), 王奶工 (3).
 */
package milkserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OrderActions implements MilkServer.Module {

	/** 订单. state: 0 未指派, 1 指派中, 8 再次指派中, 2 已接受, 3 已完成, 5 已取消, 6 已中止, 7 已拒接 */
	public static class Order {
		public long id;
		/** 订户 */
		public String username;
		public String phone;
		public String address;
		public String xmppid;
		public String milkname;
		public String milkmeal;
		public double price;
		/** 订购瓶数, 赠送瓶数 */
		public int num;
		public int surplus;
		public String discount;
		public double totalamount;
		/** 下单时间 yyyy-MM-dd HH:mm:ss */
		public String time;
		public int state;
		/** 指派给的奶工 id, 接单奶工的名字 */
		public String worker;
		public String accept;
		public final List<SendTime> delivery = new ArrayList<SendTime>();
	}

	/** 送奶时间, 键名同 app 的 TimeBean. timetype: 0 周一至周五, 1 周末, 2 每天, 3 按 deliverytime (1-7) */
	public static class SendTime {
		public long id;
		public String time;
		public int timetype;
		public int num;
		public String deliverytime;
	}

	/** 一次送奶. state: 0 未送, 1 已送 */
	public static class Delivery {
		public long id;
		public Order order;
		public String worker;
		/** yyyy-MM-dd */
		public String date;
		public String time;
		public int num;
		public int present;
		public int state;
		public String endtime;
		/** 已从自己的历史奶单删掉它的用户 */
		public final Set<String> hiddenFor = new HashSet<String>();
	}

	private final Store store;
	public final List<Order> orders = new ArrayList<Order>();
	public final List<Delivery> deliveries = new ArrayList<Delivery>();

	public OrderActions(Store store) {
		this.store = store;
		seed();
	}

	public Order order(String id) {
		for (Order o : orders) {
			if (String.valueOf(o.id).equals(id)) {
				return o;
			}
		}
		return null;
	}

	public Delivery delivery(String id) {
		for (Delivery d : deliveries) {
			if (String.valueOf(d.id).equals(id)) {
				return d;
			}
		}
		return null;
	}

	/** 站长看全站, 奶工只看指派给自己的 */
	private static boolean isManager(Store.User u) {
		return "0".equals(u.type);
	}

	private static boolean sees(Store.User u, Delivery d) {
		return isManager(u) || u.id.equals(d.worker);
	}

	/** 奶工看得到的订单: 指派给他且在指派中/已接受/已完成 */
	private boolean sees(Store.User u, Order o) {
		if (isManager(u)) {
			return true;
		}
		if (u.id.equals(o.worker) && (o.state == 1 || o.state == 8 || o.state == 2 || o.state == 3)) {
			return true;
		}
		for (Delivery d : deliveries) {
			if (d.order == o && u.id.equals(d.worker)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void register(Map<String, MilkServer.Action> actions) {
		actions.put("orderAction!getReceiveOrder", new MilkServer.Action() {
			@Override
			public void handle(MilkServer.Call c) {
				Store.User u = c.user();
				List<Object> list = new ArrayList<Object>();
				for (Order o : orders) {
					if (isManager(u) || (u.id.equals(o.worker)
							&& (o.state == 1 || o.state == 8 || o.state == 2 || o.state == 3))) {
						list.add(Store.map("id", o.id, "milkname", o.milkname, "milkmeal", o.milkmeal,
								"address", o.address, "picture", "", "state", o.state));
					}
				}
				c.ok(list);
			}
		});
		actions.put("orderAction!getUnsentOrder", new DeliveriesOfToday(0));
		actions.put("orderAction!getArrivedOrder", new DeliveriesOfToday(1));
		actions.put("orderAction!getHistory", new MilkServer.Action() {
			@Override
			public void handle(MilkServer.Call c) {
				Store.User u = c.user();
				List<Object> list = new ArrayList<Object>();
				for (Delivery d : deliveries) {
					if (d.date.equals(c.p("time")) && sees(u, d) && !d.hiddenFor.contains(u.id)) {
						list.add(row(d));
					}
				}
				c.ok(list);
			}
		});
		actions.put("orderAction!getOrderDetailedVO", new MilkServer.Action() {
			@Override
			public void handle(MilkServer.Call c) {
				Store.User u = c.user();
				Order o;
				if ("0".equals(c.p("type"))) {
					o = order(c.p("orderid"));
				} else {
					Delivery d = delivery(c.p("orderid"));
					o = d == null || !sees(u, d) ? null : d.order;
				}
				if (o == null || !sees(u, o)) {
					c.fail("300", "订单不存在");
					return;
				}
				c.ok(Store.map("id", o.id, "varieties", o.milkname, "price", o.price, "setmeal", o.milkmeal,
						"surplus", o.surplus, "phone", o.phone, "username", o.username, "address", o.address,
						"num", o.num, "discount", o.discount, "totalamount", o.totalamount, "time", o.time,
						"state", o.state, "accept", o.accept, "delivery", o.delivery,
						"orderusername", o.username, "xmppid", o.xmppid, "head", ""));
			}
		});
		actions.put("orderAction!appoint", new MilkServer.Action() {
			@Override
			public void handle(MilkServer.Call c) {
				appoint(c, c.user(), c.p("type"));
			}
		});
		actions.put("orderAction!deleteOrder", new MilkServer.Action() {
			@Override
			public void handle(MilkServer.Call c) {
				Store.User u = c.user();
				int n = 0;
				for (String id : String.valueOf(c.p("orderid")).split(",")) {
					Delivery d = delivery(id.trim());
					if (d != null && sees(u, d) && d.hiddenFor.add(u.id)) {
						n++;
					}
				}
				if (n == 0) {
					c.fail("300", "奶单不存在");
				}
			}
		});
		actions.put("orderAction!getBill", new MilkServer.Action() {
			@Override
			public void handle(MilkServer.Call c) {
				Store.User u = c.user();
				if (!isManager(u)) {
					c.fail("300", "只有站长可以查看对账单");
					return;
				}
				List<Map<String, Object>> added = billLines(c.p("month"), 0);
				List<Map<String, Object>> sent = billLines(c.p("month"), 1);
				if (added.isEmpty() && sent.isEmpty()) {
					c.fail("300", "没有本月账单");
					return;
				}
				c.ok(Store.map("ordersize", added.size(), "realitymilk", sum(added, "real"),
						"give", sum(added, "present"), "total", sum(added, "total"),
						"actualmilk", sum(sent, "real"), "actualgive", sum(sent, "present"),
						"monthlyNumber", sum(sent, "total")));
			}
		});
		actions.put("orderAction!getBillList", new MilkServer.Action() {
			@Override
			public void handle(MilkServer.Call c) {
				Store.User u = c.user();
				if (!isManager(u)) {
					c.fail("300", "只有站长可以查看对账单");
					return;
				}
				List<Map<String, Object>> lines = billLines(c.p("month"), "0".equals(c.p("type")) ? 0 : 1);
				c.ok(Store.map("money", sum(lines, "total"), "billelist", lines));
			}
		});
		actions.put("orderAction!getUserSimple", new MilkServer.Action() {
			@Override
			public void handle(MilkServer.Call c) {
				if (store.userById(String.valueOf(c.p("userid"))) == null) {
					c.fail("300", "用户不存在");
					return;
				}
				List<Object> list = new ArrayList<Object>();
				for (Store.User w : store.users) {
					if ("1".equals(w.type) && !w.id.equals(c.p("userid"))) {
						list.add(Store.map("userid", w.id, "name", w.username, "picture", w.head));
					}
				}
				c.ok(list);
			}
		});
	}

	/** 今日奶单: 今天的未送 (0) 或已送 (1) */
	private class DeliveriesOfToday implements MilkServer.Action {
		private final int state;

		DeliveriesOfToday(int state) {
			this.state = state;
		}

		@Override
		public void handle(MilkServer.Call c) {
			Store.User u = c.user();
			List<Object> list = new ArrayList<Object>();
			for (Delivery d : deliveries) {
				if (d.date.equals(day(0)) && d.state == state && sees(u, d)) {
					list.add(row(d));
				}
			}
			c.ok(list);
		}
	}

	private static Map<String, Object> row(Delivery d) {
		return Store.map("id", d.id, "username", d.order.username, "time", d.time, "milkname", d.order.milkname,
				"address", d.order.address, "num", d.num, "picture", "", "state", d.state, "endtime", d.endtime);
	}

	/**
	 * 改状态. type: 1 指派 (站长, 0/5/6/7 → 1, 再次指派 → 8), 5 取消指派 (站长, 1/8 → 5),
	 * 2 接受 (奶工, 1/8 → 2, 排上今天的送奶), 7 拒接 (奶工, 1/8 → 7), 6 中止 (站长或其奶工, 2 → 6, 撤下今天未送的),
	 * 3 送达 (奶工, orderid 为送奶记录, 0 → 1). 状态已变答 301, 无权答 300.
	 */
	private void appoint(MilkServer.Call c, Store.User u, String type) {
		boolean manager = isManager(u);
		if ("3".equals(type)) {
			Delivery d = delivery(c.p("orderid"));
			if (manager || d == null || !u.id.equals(d.worker)) {
				c.fail("300", "无权操作");
			} else if (d.state != 0) {
				c.fail("301", "该奶单状态已改变");
			} else {
				d.state = 1;
				d.endtime = now();
			}
			return;
		}
		Order o = order(c.p("orderid"));
		boolean mine = o != null && u.id.equals(o.worker);
		boolean allowed;
		if ("1".equals(type) || "5".equals(type)) {
			allowed = manager;
		} else if ("2".equals(type) || "7".equals(type)) {
			allowed = !manager && mine;
		} else {
			allowed = "6".equals(type) && (manager || mine);
		}
		if (o == null || !allowed) {
			c.fail("300", "无权操作");
			return;
		}
		int from = o.state;
		boolean assigned = from == 1 || from == 8;
		if ("1".equals(type)) {
			Store.User w = store.userById(String.valueOf(c.p("appointid")));
			if (w == null || !"1".equals(w.type)) {
				c.fail("300", "没有该奶工");
			} else if (from != 0 && from != 5 && from != 6 && from != 7) {
				c.fail("301", "该订单状态已改变");
			} else {
				o.state = from == 0 ? 1 : 8;
				o.worker = w.id;
				o.accept = null;
			}
		} else if (!("6".equals(type) ? from == 2 : assigned)) {
			c.fail("301", "该订单状态已改变");
		} else if ("2".equals(type)) {
			o.state = 2;
			o.accept = u.username;
			schedule(o, 0, 0);
		} else if ("6".equals(type)) {
			o.state = 6;
			for (int i = deliveries.size() - 1; i >= 0; i--) {
				Delivery d = deliveries.get(i);
				if (d.order == o && d.state == 0 && d.date.equals(day(0))) {
					deliveries.remove(i);
				}
			}
		} else {
			o.state = Integer.parseInt(type);
		}
	}

	/** 按订单的送奶时间排上 before 天前那天的送奶 */
	private void schedule(Order o, int before, int state) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -before);
		int week = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
		for (SendTime t : o.delivery) {
			boolean on = t.timetype == 2 || t.timetype == 0 && week <= 5 || t.timetype == 1 && week >= 6
					|| t.timetype == 3 && t.deliverytime.contains(String.valueOf(week));
			if (on) {
				Delivery d = new Delivery();
				d.id = Long.parseLong(store.newId());
				d.order = o;
				d.worker = o.worker;
				d.date = day(before);
				d.time = t.time;
				d.num = t.num;
				d.state = state;
				d.endtime = state == 1 ? d.date + " " + t.time + ":30" : null;
				deliveries.add(d);
			}
		}
	}

	/** 对账单明细: month 月 (今年) 的新增订单 (0) 或已送奶 (1), 键名同 app 的 BillListBean */
	public List<Map<String, Object>> billLines(String month, int type) {
		List<Map<String, Object>> lines = new ArrayList<Map<String, Object>>();
		String prefix;
		try {
			prefix = String.format("%d-%02d", Calendar.getInstance().get(Calendar.YEAR), Integer.parseInt(month));
		} catch (NumberFormatException e) {
			return lines;
		}
		if (type == 0) {
			for (Order o : orders) {
				if (o.time.startsWith(prefix)) {
					lines.add(Store.map("name", o.username, "time", o.time.substring(0, 10), "real", o.num,
							"present", o.surplus, "price", o.price, "total", o.totalamount));
				}
			}
		} else {
			for (Delivery d : deliveries) {
				if (d.state == 1 && d.endtime.startsWith(prefix)) {
					lines.add(Store.map("name", d.order.username, "time", d.endtime.substring(0, 10),
							"real", d.num, "present", d.present, "price", d.order.price,
							"total", d.num * d.order.price));
				}
			}
		}
		return lines;
	}

	private static double sum(List<Map<String, Object>> lines, String key) {
		double s = 0;
		for (Map<String, Object> m : lines) {
			s += ((Number) m.get(key)).doubleValue();
		}
		return s;
	}

	/** before 天前的日期 yyyy-MM-dd, 与 app 的 TimeUtil 同 */
	public static String day(int before) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -before);
		return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
	}

	private Order addOrder(String username, String milkname, String milkmeal, double price, int num, int surplus,
			int daysAgo, int state, String worker) {
		Order o = new Order();
		o.id = Long.parseLong(store.newId());
		o.username = username;
		o.phone = "1390000" + (1000 + orders.size());
		o.address = "朝阳区建国路" + (10 + orders.size()) + "号";
		o.xmppid = String.valueOf(5000 + orders.size());
		o.milkname = milkname;
		o.milkmeal = milkmeal;
		o.price = price;
		o.num = num;
		o.surplus = surplus;
		o.discount = num >= 60 ? "9折" : "无";
		o.totalamount = num >= 60 ? Math.round(price * num * 9) / 10.0 : price * num;
		o.time = day(daysAgo) + " 09:1" + (orders.size() % 10) + ":00";
		o.state = state;
		o.worker = worker;
		o.accept = state == 2 || state == 3 || state == 6 ? store.userById(worker).username : null;
		addTime(o, "07:00", 2, 1, null);
		orders.add(o);
		return o;
	}

	private void addTime(Order o, String time, int timetype, int num, String deliverytime) {
		SendTime t = new SendTime();
		t.id = o.id * 10 + o.delivery.size();
		t.time = time;
		t.timetype = timetype;
		t.num = num;
		t.deliverytime = deliverytime;
		o.delivery.add(t);
	}

	/** 每种状态几张单; 已接受的单过去七天天天送, 今天有未送也有已送, 昨天有一次没送 */
	private void seed() {
		addOrder("赵女士", "鲜牛奶", "月卡30天 每天1瓶", 5.0, 30, 2, 0, 0, null);
		addOrder("钱先生", "酸牛奶", "月卡30天 每天1瓶", 6.0, 30, 2, 1, 1, "2");
		Order liAccepted = addOrder("孙女士", "鲜牛奶", "季卡90天 每天1瓶", 5.0, 90, 10, 12, 2, "2");
		addTime(liAccepted, "17:00", 3, 1, "135");
		Order done = addOrder("李先生", "高钙奶", "月卡30天 每天1瓶", 5.5, 30, 0, 25, 3, "2");
		addOrder("周女士", "鲜牛奶", "周卡7天 每天1瓶", 5.0, 7, 0, 2, 5, "3");
		Order stopped = addOrder("吴先生", "低脂奶", "月卡30天 每天1瓶", 5.5, 30, 2, 30, 6, "3");
		addOrder("郑女士", "酸牛奶", "周卡7天 每天1瓶", 6.0, 7, 0, 3, 7, "3");
		addOrder("冯先生", "鲜牛奶", "月卡30天 每天1瓶", 5.0, 30, 2, 4, 8, "2");
		Order wangAccepted = addOrder("陈女士", "鲜牛奶", "季卡90天 每天2瓶", 5.0, 180, 10, 20, 2, "3");
		wangAccepted.delivery.get(0).num = 2;
		addOrder("褚先生", "高钙奶", "月卡30天 每天1瓶", 5.5, 30, 2, 40, 1, "3");
		for (int before = 7; before >= 0; before--) {
			schedule(liAccepted, before, before == 0 ? 0 : 1);
			schedule(wangAccepted, before, before == 1 ? 0 : 1);
			if (before >= 3) {
				schedule(done, before, 1);
			}
			if (before >= 5) {
				schedule(stopped, before, 1);
			}
		}
		for (Delivery d : deliveries) {
			if (d.date.equals(day(7)) && d.state == 1) {
				d.present = 1;
			}
		}
	}
}
