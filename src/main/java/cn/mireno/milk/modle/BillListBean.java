/*
 * One bill line: name, price, total and time are held as strings, and present and real as ints.
 */
package cn.mireno.milk.modle;

import java.io.Serializable;

/**
 * 对账单
 */
public class BillListBean implements Serializable {
	private static final long serialVersionUID = 1L;
	public String name;
	public int present;
	public String price;
	public String total;
	public String time;
	public int real;

}
