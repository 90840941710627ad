/*
 * Callback with the same single-object shape as OnRefreshViewListener, through onRefreshView3.
 */
package cn.mireno.milk.module.contact.adapter;

public interface OnRefreshViewListener3 {
	public void onRefreshView3(Object mObject);
}
