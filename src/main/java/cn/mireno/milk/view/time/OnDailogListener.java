/*
 * Callback pair, without arguments, for a positive and a negative button.
 */
package cn.mireno.milk.view.time;

public interface OnDailogListener {
	 void onPositiveButton();
	 void onNegativeButton();
}
