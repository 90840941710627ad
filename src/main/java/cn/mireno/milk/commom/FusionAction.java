/*
 * Integer action codes that tell a processor which request to run, grouped by feature into blocks
 * of a thousand, plus message content type codes. Each block adds a small offset to its BASE; for
 * example, LOGIN is 1000 + 1 = 1001 and GET_SITE_INFO is 4000 + 1 = 4001. StartPageActivity passes
 * UserActionType.LOGIN to processAction. The blocks stay apart only while offsets stay below 1000.
 */
package cn.mireno.milk.commom;

/**
 * 接口请求Action
 * 
 */
public final class FusionAction {

	/**
	 * 用户action
	 * 
	 */
	public interface UserActionType {
		/**
		 * User actions run from 1001 through 1012 (BASE + 12).
		 */
		public static final int BASE = 1000;

		public static final int LOGIN = BASE + 1;// 登录

		public static final int CHECK_UPDATE = BASE + 2;// 检查更新

		public static final int FEEDBACK = BASE + 3;// 反馈意见

		public static final int UPDATE_USERINFO = BASE + 4;// 修改用户信息

		public static final int GET_USERINFO = BASE + 5;// 获取用户信息

		public static final int GET_CODE = BASE + 6;// 获取验证码

		public static final int MODIFIED_PWD = BASE + 7;// 修改密码

		public static final int GET_PROVINCE = BASE + 8;// 获取省

		public static final int GET_PROVINCE_DB = BASE + 9;// 获取省DB

		public static final int GET_CITY_DB = BASE + 10;// 获取城市

		public static final int GET_AREA_DB = BASE + 11;// 获取区、县

		public static final int LOGIN_OUT = BASE + 12;// 登出
	}

	/**
	 * 基站相关Action
	 * 
	 */
	public interface SiteActionType {

		/**
		 * Site actions span 4001 to 4009; the 2000 and 3000 blocks between user and site actions
		 * hold pocket and contact actions.
		 */
		public static final int BASE = 4000;

		public static final int GET_SITE_INFO = BASE + 1;// 获取基站信息

		public static final int GET_PRODUCT_INFO = BASE + 2;// 获取产品信息

		public static final int GET_PRODUCT_DETAIL = BASE + 3;// 获取产品详情信息

		public static final int UPDATE_PRODUCT = BASE + 4;// 修改产品信息

		public static final int ADD_PRODUCT = BASE + 5;// 添加产品信息

		public static final int DELETE_PRODUCT = BASE + 6;// 删除产品

		public static final int UPDATE_SITE_INFO = BASE + 7;// 修改基站详细信息

		public static final int DELETE_IMG = BASE + 8;// 删除图片

		public static final int DELETE_PACK = BASE + 9;// 废弃

	}

	/**
	 * 货币相关Action
	 */
	public interface PayActionType {

		/**
		 * Pay actions span 5001 to 5005.
		 */
		public static final int BASE = 5000;

		public static final int GET_TOTAL = BASE + 1;// 获取总资产

		public static final int GET_INCOME_DETAIL = BASE + 2;// 获取收入明细

		public static final int ALIPAY_RECHARGET = BASE + 3;// 获取支付宝充值信息

		public static final int UNIONPAY_RECHARGET = BASE + 4;// 获取联动优势充值信息

		public static final int SEND_UNIONPAY = BASE + 5;// 提交联动优势信息

	}

	/**
	 * 口袋相关Action
	 * 
	 */
	public interface PocketActionType {

		/**
		 * Pocket actions span 2001 to 2011; APPOINT_TASK is 2010 and GET_BILLLIST is 2011.
		 */
		public static final int BASE = 2000;

		public static final int GET_RECEIVEORDER = BASE + 1;// 获取已接口袋

		public static final int GET_UNSENTORDER = BASE + 2;// 未送达口袋

		public static final int GET_ARRIVEDORDER = BASE + 3;// 已送达口袋

		public static final int GET_ORDER_DETAIL = BASE + 4;// 已接单口袋详情

		public static final int DELETE_ORDER = BASE + 5;// 删除口袋

		public static final int GET_BILL = BASE + 6;// 获取账单

		public static final int GET_HISTORY = BASE + 7;// 获取往来明细

		public static final int GET_SITE_EMPLOY = BASE + 8;// 获取可选联系人

		public static final int GET_SITE_EMPLOY_DB = BASE + 9;// 获取数据到db

		public static final int APPOINT_TASK = BASE + 10;// 指定任务

		public static final int GET_BILLLIST = BASE + 11;// 获取所有联系人的账单

	}

	/**
	 * 会话相关Action
	 * 
	 */
	public static interface ChatActionType {

		/**
		 * Chat actions start at 7000; GET_MESSAGE_LIST here is 7004, a different code from
		 * MessageActionType.GET_MESSAGELIST at 6001, so the two must not be swapped.
		 */
		public static final int BASE = 7000;

		public static final int GET_SESSION_LIST = BASE + 1;// 获取会话列表

		public static final int DELETE_SESSION = BASE + 2;// 删除会话

		public static final int UPDATA_SESSION = BASE + 3;// 更新会话

		public static final int GET_MESSAGE_LIST = BASE + 4;// 获取消息列表
	}

	/**
	 * 联系人相关Action
	 * 
	 */
	public interface ContactActionType {

		/**
		 * Contact actions span 3001 to 3005.
		 */
		public final static int BASE = 3000;

		public static final int GET_USERSIMPLE = BASE + 1;// 获取用户的简单信息

		public static final int ADD_EMPLOY = BASE + 2;// 添加联系人

		public static final int DELETE_EMPLOY = BASE + 3;// 删除联系人

		public static final int CHECK_HASORDER = BASE + 4;// 检查是否存在未被清空的订单

		public static final int GET_CONTACT_DB = BASE + 5;// 获取联系人到本地DB
	}

	/**
	 * 消息相关Action
	 * 
	 */
	public static interface MessageActionType {

		/**
		 * Message actions are 6001 and 6002.
		 */
		public static final int BASE = 6000;

		public static final int GET_MESSAGELIST = BASE + 1;// 获取消息列表

		public static final int DELETE_MESSAGE = BASE + 2;// 删除消息列表
	}

	/**
	 * Message content types numbered 1 to 7; these small values lie outside the action blocks and
	 * are not action codes.
	 */
	public static interface MessageType {

		public static final int TEXT = 1;// 文本消息

		public static final int IMAGE = 2;// 图片消息

		public static final int AUDIO = 3;// 语音消息

		public static final int VIDEO = 4;// 视频消息

		public static final int VCARD = 5;// 名片信息

		public static final int GROUPMEMBERCHANGE = 6;// 群成员变化
		
		public static final int OTHER = 7 ;
	}
}
