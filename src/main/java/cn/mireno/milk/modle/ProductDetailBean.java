/*
 * Serializable product detail combining a name, price and remarks with a list of images and a list
 * of meal options.
 */
package cn.mireno.milk.modle;

import java.io.Serializable;
import java.util.List;

public class ProductDetailBean implements Serializable {

	private static final long serialVersionUID = 1L;

	public long id;
	public String name;
	public double price;
	public String remarks;
	public List<ProductImgBean> picture;
	public List<MealBean> setmeal;

}
