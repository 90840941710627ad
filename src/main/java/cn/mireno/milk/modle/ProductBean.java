/*
 * Serializable product entry whose isCheck flag records selection. toggle flips the flag, so two
 * calls in a row restore the original state.
 */
package cn.mireno.milk.modle;

import java.io.Serializable;

public class ProductBean implements Serializable {

	private static final long serialVersionUID = 1L;
	public long id;
	public String setmeal;
	public String name;
	public double price;
	public String picture;
	public boolean isCheck;

	public void toggle() {
		isCheck = !isCheck;
	}

}
