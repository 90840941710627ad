/*
 * Stand-in backend: messageAction!* of 我的消息 (the notices list and deleting notices), as
 * MessageProcessor sends them. Its own table: the notices of each user, seeded for the seeded
 * users with each kind (0 系统消息; 1, 2, 5 奶站助手; 3, 4 支付中心), stamped relative to now.
 */
package milkserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MessageActions implements MilkServer.Module {

	/** 一条通知, 键名同 app 的 MessageBean. type: 0 系统, 1 新订单, 2 订单完成, 3 充值, 4 余额, 5 奶站 */
	public static class Notice {
		public long id;
		public int type;
		/** 关联的订单号等 */
		public String relevanceid;
		public String content;
		/** yyyy-MM-dd HH:mm:ss */
		public String createtime;
		/** 收件人 id */
		public transient String userid;
	}

	private final Store store;
	public final List<Notice> notices = new ArrayList<Notice>();
	private long nextId = 1;

	public MessageActions(Store store) {
		this.store = store;
		add("1", 0, "", "欢迎使用口袋奶站，请先完善奶站信息", 50);
		add("1", 3, "", "账户充值成功，到账100.00元", 26);
		add("1", 1, "1", "您有一张新的订单待指派", 3);
		add("1", 2, "2", "订单已完成配送", 2);
		add("1", 4, "", "账户余额不足50元，请及时充值", 1);
		add("1", 5, "", "奶站信息审核已通过", 0);
		add("2", 0, "", "欢迎使用口袋奶站", 30);
		add("2", 1, "1", "站长给您指派了一张订单", 4);
		add("3", 0, "", "欢迎使用口袋奶站", 30);
		add("3", 2, "2", "订单已完成配送", 5);
	}

	/** 给用户 userid 加一条 hoursAgo 小时前的通知 */
	private void add(String userid, int type, String relevanceid, String content, int hoursAgo) {
		Notice n = new Notice();
		n.id = nextId++;
		n.userid = userid;
		n.type = type;
		n.relevanceid = relevanceid;
		n.content = content;
		n.createtime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - hoursAgo * 3600000L));
		notices.add(n);
	}

	@Override
	public void register(Map<String, MilkServer.Action> actions) {
		actions.put("messageAction!getMessageList", new MilkServer.Action() {
			@Override
			public void handle(MilkServer.Call c) {
				// 不带 token: 按 userid 取, 用户不存在 (已被删除) 时答 404
				String userid = String.valueOf(c.p("userid"));
				if (store.userById(userid) == null) {
					throw new MilkServer.ExpiredException();
				}
				List<Notice> list = new ArrayList<Notice>();
				for (int i = notices.size() - 1; i >= 0; i--) {
					if (userid.equals(notices.get(i).userid)) {
						list.add(notices.get(i));
					}
				}
				c.ok(list);
			}
		});
		actions.put("messageAction!deleteMessage", new MilkServer.Action() {
			@Override
			public void handle(MilkServer.Call c) {
				Store.User me = c.user();
				List<String> ids = Arrays.asList(String.valueOf(c.p("messageid")).split(","));
				int deleted = 0;
				for (int i = notices.size() - 1; i >= 0; i--) {
					Notice n = notices.get(i);
					if (me.id.equals(n.userid) && ids.contains(String.valueOf(n.id))) {
						notices.remove(i);
						deleted++;
					}
				}
				if (deleted == 0) {
					c.fail("300", "消息不存在");
				}
			}
		});
	}
}
