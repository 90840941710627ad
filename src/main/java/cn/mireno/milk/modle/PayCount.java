/*
 * Serializable pair of double amounts, num and mention, both zero until assigned.
 */
package cn.mireno.milk.modle;

import java.io.Serializable;

/**
 * 支付详情
 * 
 */
public class PayCount implements Serializable {
	private static final long serialVersionUID = 1L;

	public double num;// 账户余额
	public double mention;// 可提现金额

}
