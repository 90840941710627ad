package cn.mireno.milk.modle;

import java.io.Serializable;

/**
 * 对账单
 */
public class MilkBillBean implements Serializable {
	private static final long serialVersionUID = 1L;
	public double total;//消费总额(元)
	public int number;//急鲜达数量
	public int realitymilk;//总共鲜奶（升）
	public int milksize;//总共鲜奶（瓶）
	public int actualmilk;//实送鲜奶（瓶）
	public int ordersize;//鲜奶天数(天)
	/**
	 * Held as double, since an average need not be whole, while the counts above are int.
	 */
	public double monthlyNumber;//月均消费
	public int give;//鲜奶赠送（升）
	public int actualgive;//实送赠送（升）
}
