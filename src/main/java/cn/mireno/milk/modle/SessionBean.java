/*
 * Serializable session record. It shares the target, content, time, user and picture fields with
 * ChatMsgBean and adds count and chatType ints.
 */
package cn.mireno.milk.modle;

import java.io.Serializable;

public class SessionBean implements Serializable {

	private static final long serialVersionUID = 1L;

	public int type;//消息类型：0：个人消息，1：内容
	public int messageID;
	public String target;
	public String content;
	public String crtime;
	public String userid;
	public String username;
	public String userpic;
	public String picture;
	public int count;
	public int chatType;

}
