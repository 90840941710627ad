/*
 * Serializable chat message record with sender, target, content, time and int flags. isShow is the
 * only field given an explicit default, false, so the other fields start at zero or null.
 */
package cn.mireno.milk.modle;

import java.io.Serializable;

public class ChatMsgBean implements Serializable {

	private static final long serialVersionUID = 1L;
	public String target;
	public String content;
	public String crtime;
	public int isComMeg;
	public int type;
	public String suffix;
	public String userid;
	public String username;
	public String userpic;
	public int messageID;
	public boolean isShow = false;
	public int isRead;
	public int isSuccess;
	public String picture;

}
