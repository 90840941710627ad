/*
 * Bill summary with a boxed money total, which may be null, and a list of BillListBean lines.
 */
package cn.mireno.milk.modle;

import java.io.Serializable;
import java.util.List;

/**
 * 对账单
 */
public class BillBean implements Serializable {
	private static final long serialVersionUID = 1L;
	public Double money;
	public List<BillListBean> billelist;

}
