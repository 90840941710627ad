/*
 * Serializable user profile with name, contact, address, avatar and account fields. Every field
 * here, including id and type, is a String.
 */
package cn.mireno.milk.modle;

import java.io.Serializable;

public class UserBean implements Serializable {

	private static final long serialVersionUID = 1L;

	public String username;
	public String phone;
	public String sex;
	public String birthTime;
	public String address;
	public String locaaddress;
	public String head;
	public String password;
	public String xmppid;
	public String type;
	public String id;
	
}
