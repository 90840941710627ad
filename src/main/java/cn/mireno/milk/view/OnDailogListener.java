/*
 * Two callbacks, one for each of a dialog's positive and negative buttons.
 */
package cn.mireno.milk.view;

public interface OnDailogListener {



	public void onPositiveButton();

	public void onNegativeButton();

}
