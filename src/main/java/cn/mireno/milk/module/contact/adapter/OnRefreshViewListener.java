/*
 * Single-method callback receiving an arbitrary object. ContactAdapter passes it the tapped
 * ContactBean.
 */
package cn.mireno.milk.module.contact.adapter;

public interface OnRefreshViewListener {
	public void OnRefreshView(Object mObject);
}
