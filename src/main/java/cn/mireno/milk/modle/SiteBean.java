/*
 * Serializable site record with an address, brand, name, picture, signature and phone. It also
 * holds province, city and area names, a user count and a list of strings.
 */
package cn.mireno.milk.modle;

import java.io.Serializable;
import java.util.List;

public class SiteBean implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public int id;
	public String address;
	public String brand;
	public String name;
	public String picture;
	public int usersize;
	public String signature;
	public List<String> list;
	public String phone;
	public String provice;
	public String city;
	public String area;

}
