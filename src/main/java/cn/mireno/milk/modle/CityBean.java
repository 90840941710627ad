/*
 * Serializable city entry with an id, a name, its own code and a provincecode string.
 */
package cn.mireno.milk.modle;

import java.io.Serializable;

public class CityBean implements Serializable {

	private static final long serialVersionUID = 1L;

	public int id;
	public String name;
	public String code;
	public String provincecode;

}
