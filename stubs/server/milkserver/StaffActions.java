/*
 * Stand-in backend: staffAction!* of 奶站通讯 (staff list, add, delete, unfinished-order check) on the
 * Store's users; isOrder asks OrderActions. staffAction!getUserDetail lives in UserActions.
 */
package milkserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StaffActions implements MilkServer.Module {

	private final Store store;

	public StaffActions(Store store) {
		this.store = store;
	}

	/** 只有站长 (type "0") 能增删员工 */
	private static boolean isMaster(Store.User u) {
		return "0".equals(u.type);
	}

	@Override
	public void register(Map<String, MilkServer.Action> actions) {
		actions.put("staffAction!getStaffList", new MilkServer.Action() {
			@Override
			public void handle(MilkServer.Call c) {
				c.user();
				List<Object> list = new ArrayList<Object>();
				synchronized (store) {
					for (Store.User u : store.users) {
						list.add(Store.map("id", Long.parseLong(u.id), "username", u.username, "head", u.head,
								"type", Integer.parseInt(u.type)));
					}
				}
				c.ok(list);
			}
		});
		actions.put("staffAction!addStaff", new MilkServer.Action() {
			@Override
			public void handle(MilkServer.Call c) {
				if (!isMaster(c.user())) {
					c.fail("403", "您没有权限添加成员");
					return;
				}
				String phone = c.p("user.milkUserphone");
				String name = c.p("user.milkUsername");
				String password = c.p("user.milkUserpassword");
				if (isEmpty(phone) || isEmpty(name) || isEmpty(password)) {
					c.ok("2");
				} else if (store.userByPhone(phone) != null) {
					c.ok("0");
				} else {
					store.addUser(store.newId(), name, phone, password, "1");
					c.ok("1");
				}
			}
		});
		actions.put("staffAction!deleteStaff", new MilkServer.Action() {
			@Override
			public void handle(MilkServer.Call c) {
				Store.User me = c.user();
				Store.User u = store.userById(String.valueOf(c.p("userid")));
				if (!isMaster(me)) {
					c.fail("403", "您没有权限删除成员");
				} else if (u == null || u == me) {
					c.fail("300", "该员工不存在");
				} else {
					synchronized (store) {
						store.users.remove(u);
					}
				}
			}
		});
		actions.put("staffAction!isOrder", new MilkServer.Action() {
			@Override
			public void handle(MilkServer.Call c) {
				c.ok(hasUnfinishedOrder(String.valueOf(c.p("userid"))) ? "2" : "1");
			}
		});
	}

	/** 指派给他 (指派中、再次指派中) 或他已接受的订单 */
	private static boolean hasUnfinishedOrder(String userid) {
		for (OrderActions.Order o : MilkServer.get().module(OrderActions.class).orders) {
			if (userid.equals(o.worker) && (o.state == 1 || o.state == 8 || o.state == 2)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
