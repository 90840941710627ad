/*
 * Stand-in backend: payAction!* of 账户充值 (balance, income/expense entries, Alipay and UnionPay
 * recharges) on each user's account. A recharge is credited only when the payment says it was paid.
 */
package milkserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayActions implements MilkServer.Module {

	/** 一笔收支; 键名同 app 的 PayBean (types 如界面所读: 0 付款, 1 充值; state 0 处理中 1 已到帐 2 交易失败) */
	public static class Entry {
		public long id;
		public String name;
		public String createtime;
		public String endtime = "";
		public int types;
		public double money;
		public double balance;
		public int state;
		public String remarks;
		public String picture = "";
		transient long time;
	}

	/** 一个用户的帐户: 余额, 可提现金额, 收支 (新的在后) */
	public static class Account {
		public double balance;
		public double mention;
		public final List<Entry> entries = new ArrayList<Entry>();
	}

	/** 银联订单 (sendUnionpay 下单, unionpayRecharge 入帐一次) */
	public static class Order {
		public String orderId;
		public String sendid;
		public double money;
		public boolean paid;
	}

	private static final long DAY = 24L * 3600 * 1000;

	private final Store store;
	/** 用户 id → 帐户 */
	public final Map<String, Account> accounts = new HashMap<String, Account>();
	/** orderId → 银联订单 */
	public final Map<String, Order> orders = new HashMap<String, Order>();
	/** 已入帐的支付宝交易号 */
	public final Set<String> alipayTrades = new HashSet<String>();

	public PayActions(Store store) {
		this.store = store;
		long now = System.currentTimeMillis();
		Account a = account("1");
		a.mention = 600;
		add(a, now - 400 * DAY, "会员充值", 1, 1000, 1, "银行卡充值");
		add(a, now - 100 * DAY, "奶品进货", 0, 300, 1, "鲜奶 60 箱");
		add(a, now - 2 * 3600 * 1000, "会员充值", 1, 100, 2, "银行卡充值");
		add(a, now - 3600 * 1000, "会员充值", 1, 200, 1, "支付宝充值");
		add(account("2"), now - 3600 * 1000, "会员充值", 1, 50, 1, "支付宝充值");
	}

	/** 用户的帐户, 没有时开一个空的 */
	public synchronized Account account(String userId) {
		Account a = accounts.get(userId);
		if (a == null) {
			a = new Account();
			accounts.put(userId, a);
		}
		return a;
	}

	/** 记一笔; 到帐的 (state 1) 收入加、支出减余额 */
	private Entry add(Account a, long time, String name, int types, double money, int state, String remarks) {
		if (state == 1) {
			a.balance += types == 0 ? -money : money;
		}
		Entry e = new Entry();
		e.id = Long.parseLong(store.newId());
		e.time = time;
		e.createtime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(time);
		e.name = name;
		e.types = types;
		e.money = money;
		e.balance = a.balance;
		e.state = state;
		e.remarks = remarks;
		a.entries.add(e);
		return e;
	}

	/** time: "0" 全部, "1" 本月, "2" 三个月, "3" 半年, "4" 本年 → 起点 */
	private static long since(String time) {
		Calendar c = Calendar.getInstance();
		if ("1".equals(time)) {
			c.set(Calendar.DAY_OF_MONTH, 1);
		} else if ("2".equals(time)) {
			c.add(Calendar.MONTH, -3);
		} else if ("3".equals(time)) {
			c.add(Calendar.MONTH, -6);
		} else if ("4".equals(time)) {
			c.set(Calendar.DAY_OF_YEAR, 1);
		} else {
			return 0;
		}
		if ("1".equals(time) || "4".equals(time)) {
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
		}
		return c.getTimeInMillis();
	}

	private static double money(String s) {
		try {
			return Double.parseDouble(s);
		} catch (Exception e) {
			return 0;
		}
	}

	/** 支付宝结果串里 key="value" 的值 */
	private static String field(String result, String key) {
		Matcher m = Pattern.compile(key + "=\"([^\"]*)\"").matcher(result == null ? "" : result);
		return m.find() ? m.group(1) : null;
	}

	@Override
	public void register(Map<String, MilkServer.Action> actions) {
		actions.put("payAction!getBalance", new MilkServer.Action() {
			@Override
			public void handle(MilkServer.Call c) {
				Account a = account(c.user().id);
				c.ok(Store.map("num", a.balance, "mention", a.mention));
			}
		});
		actions.put("payAction!getIncomeDetail", new MilkServer.Action() {
			@Override
			public void handle(MilkServer.Call c) {
				Account a = account(c.user().id);
				long from = since(c.p("time"));
				double income = 0;
				double expenditure = 0;
				List<Entry> list = new ArrayList<Entry>();
				for (int i = a.entries.size() - 1; i >= 0; i--) {
					Entry e = a.entries.get(i);
					if (e.time < from) {
						continue;
					}
					list.add(e);
					if (e.state == 1 && e.types == 0) {
						expenditure += e.money;
					} else if (e.state == 1) {
						income += e.money;
					}
				}
				c.ok(Store.map("Income", income, "Expenditure", expenditure, "payments", list));
			}
		});
		actions.put("payAction!sendUnionpay", new MilkServer.Action() {
			@Override
			public void handle(MilkServer.Call c) {
				double money = money(c.p("money"));
				if (money <= 0 || !"1".equals(c.p("type"))) {
					c.fail("300", "充值金额错误");
					return;
				}
				Order o = new Order();
				o.orderId = store.newId();
				o.sendid = UUID.randomUUID().toString().replace("-", "").substring(0, 21);
				o.money = money;
				orders.put(o.orderId, o);
				c.ok(Store.map("sendid", o.sendid, "orderId", o.orderId));
			}
		});
		actions.put("payAction!unionpayRecharge", new MilkServer.Action() {
			@Override
			public void handle(MilkServer.Call c) {
				Store.User u = c.user();
				Order o = orders.get(c.p("orderId"));
				if (o == null || o.paid || !"success".equals(c.p("result"))) {
					c.fail("300", "订单无效");
					return;
				}
				o.paid = true;
				add(account(u.id), System.currentTimeMillis(), "会员充值", 1, o.money, 1, "银行卡充值");
			}
		});
		actions.put("payAction!alipayRecharge", new MilkServer.Action() {
			@Override
			public void handle(MilkServer.Call c) {
				Store.User u = c.user();
				String result = c.p("result");
				String trade = field(result, "out_trade_no");
				double money = money(c.p("money"));
				if (!"true".equals(field(result, "success")) || trade == null || alipayTrades.contains(trade)
						|| money <= 0 || money != money(field(result, "total_fee"))) {
					c.fail("300", "支付未成功");
					return;
				}
				alipayTrades.add(trade);
				add(account(u.id), System.currentTimeMillis(), "会员充值", 1, money, 1, "支付宝充值");
			}
		});
	}
}
