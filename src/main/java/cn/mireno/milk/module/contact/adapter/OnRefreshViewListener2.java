/*
 * Callback with the same single-object shape as OnRefreshViewListener, through onRefreshView2.
 */
package cn.mireno.milk.module.contact.adapter;

public interface OnRefreshViewListener2 {
	public void onRefreshView2(Object mObject);
}
