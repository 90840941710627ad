package cn.mireno.milk.modle;

import java.io.Serializable;

/**
 * 出入账详情
 */
public class PayBean implements Serializable {
	/**
	 * One ledger entry listed in PayDetailBean.payments. types and state are coded ints, described
	 * beside them.
	 */
	private static final long serialVersionUID = 1L;
	
	public String name;//消费项目
    public String createtime;//消费时间
    public long id;//流水编号
    public int types;//收支类型:1收入2支出
    public double money;//金额
    public String remarks;//流水说明
    public String picture;
    public String endtime;
    public double balance;//余额(元)
    public int state;//款项状态:0未入账1已入账
}
