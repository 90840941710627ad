package cn.mireno.milk.modle;

import java.io.Serializable;

public class TimeBean implements Serializable {

	private static final long serialVersionUID = 1L;
	public long id;// 送奶时间ID
	public String time;// 送奶时间
	/**
	 * Only 0, 1 and 2 are listed. Instances sit in PocketBean.delivery.
	 */
	public int timetype;// 送奶类型（0 晨奶，1 午奶，2 晚奶）
	public int num;// 当前时间客户数量
	public String deliverytime;// 送奶时间

}
