/*
 * Groups a list of PayBean entries with two double totals, Income and Expenditure, whose names are
 * capitalised as written.
 */
package cn.mireno.milk.modle;

import java.io.Serializable;
import java.util.List;

/**
 * 出入账详情
 */
public class PayDetailBean implements Serializable {
	private static final long serialVersionUID = 1L;
	
    public List<PayBean> payments;
    public double Income;//总收入(元)
    public double Expenditure;//总支出(元)

}
