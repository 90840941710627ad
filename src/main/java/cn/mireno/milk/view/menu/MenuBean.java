/*
 * Serializable menu entry pairing a numeric id with its display name.
 */
package cn.mireno.milk.view.menu;

import java.io.Serializable;

public class MenuBean implements Serializable {
	private static final long serialVersionUID = 1L;
	public int id;
	public String name;
}
