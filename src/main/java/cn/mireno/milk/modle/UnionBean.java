/*
 * Serializable pair of string ids, sendid and orderId.
 */
package cn.mireno.milk.modle;

import java.io.Serializable;

/**
 * 联合订单
 */
public class UnionBean implements Serializable {
	private static final long serialVersionUID = 1L;
	public String sendid;
	public String orderId;

}
