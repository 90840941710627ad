package cn.mireno.milk.commom.logic;

/**
 * 退出登录监听
 */
public interface LoginOutListener {

	/**
	 * 逻辑描述: 退出登录后回调
	 * 
	 * @param object
	 *            附加数据(如 Boolean)
	 */
	public void LoginOut(Object object);
}
