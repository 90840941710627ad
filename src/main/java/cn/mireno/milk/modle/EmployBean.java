/*
 * Serializable employee entry with a display name, a pinyin sort name, a user id and a picture.
 */
package cn.mireno.milk.modle;

import java.io.Serializable;

public class EmployBean implements Serializable {

	private static final long serialVersionUID = 1L;

	public String pinYinName;
	public String name;
	public String userid;
	public String picture;

}
