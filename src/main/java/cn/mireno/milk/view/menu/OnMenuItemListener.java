/*
 * Receives a chosen menu entry's id and display name from MenuView.
 */
package cn.mireno.milk.view.menu;

public interface OnMenuItemListener {
	public  void onItemClick(int id , String name);
}
