/*
 * Plain message record. Unlike most beans in this package, it does not implement Serializable.
 */
package cn.mireno.milk.modle;

public class MessageBean {
	public long id;//消息id
	public int type;//消息类型：0：个人消息，1：内容,2:订单;
	public String relevanceid;//关联id，如果是orderId，通过orderId查看详情
	public String content;
	public String createtime;
}
