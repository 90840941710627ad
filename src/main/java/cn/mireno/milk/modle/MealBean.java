/*
 * Serializable meal option. isLocal defaults to false, and the other fields stay zero or null
 * until they are assigned.
 */
package cn.mireno.milk.modle;

import java.io.Serializable;

public class MealBean implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public String id;
	public String varietiesid;
	public String content;
	public int preferential;
	public int num;
	public boolean isLocal = false;

}
