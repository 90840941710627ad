/*
 * Serializable order record that combines address, contact, product, price, discount and timing
 * strings with state codes and a list of TimeBean delivery slots. id and totalamount are boxed and
 * may be null. price, surplus, num and state default to zero.
 */
package cn.mireno.milk.modle;

import java.io.Serializable;
import java.util.List;

public class PocketBean implements Serializable {
	
    public Long id;
    public String address;
    public String phone;
    public String varieties;
    public String setmeal;
    public String picture;
    public String milkmeal;
    public String milkname;
    public String head;
    public String username;
    public String orderusername;
    public String discount;
    public String endtime;
    public String time;
    public String accept;
    public String xmppid;
    public double price;
    public int surplus;//剩余赠送天数 
    public int num;//应送鲜奶瓶数
    public int state;//订单状态（0支付订单，1 取消订单，2联系送奶人，3该点送奶）
    public List<TimeBean> delivery;//可修改时间
    public Double totalamount;//奶卡总价值

}
