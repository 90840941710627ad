/*
 * Serializable image entry holding an id, a varietiesid, a URL and an isChange flag.
 */
package cn.mireno.milk.modle;

import java.io.Serializable;

public class ProductImgBean implements Serializable {

	private static final long serialVersionUID = 1L;

	public int id;
	public int varietiesid;
	public String url;//http访问路径
	public boolean isChange;//是否切换

}
