/*
 * Serializable contact row. ContactAdapter groups rows by the first character of pinYinName and
 * trims the name when type is 0.
 */
package cn.mireno.milk.modle;

import java.io.Serializable;

public class ContactBean implements Serializable {

	private static final long serialVersionUID = 1L;

	public String pinYinName;
	public long id;
	public String username;
	public String head;
	public int type;

}
