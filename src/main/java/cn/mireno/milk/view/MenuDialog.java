/*
 * Shows a modal list dialog built from a string array. It creates and shows an AlertDialog, then
 * swaps its window content for the menu_dialog layout and fills that layout's ListView through
 * MenuAdapter. When a row is tapped, it passes the row's index and text to the caller's listener
 * and then closes the dialog.
 */
package cn.mireno.milk.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.mireno.milk.R;
import cn.mireno.milk.view.menu.MenuAdapter;
import cn.mireno.milk.view.menu.OnMenuItemListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表选择对话框（长按菜单）
 */
public class MenuDialog {

	/**
	 * 逻辑描述: 弹出列表对话框，点击某项回调该项的序号和文字后关闭
	 * @param context
	 * @param items 菜单文字（含"取消"）
	 * @param cancelable 是否可按返回键取消
	 * @param listener 菜单点击监听
	 */
	public static void showCustomListDialog(Context context,
			final String[] items, boolean cancelable,
			final OnMenuItemListener listener) {
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setCancelable(cancelable);
		// show() has to run before setContentView on the window, so the custom layout replaces the
		// content the AlertDialog builds when it is first shown.
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.menu_dialog);
		ListView listView = (ListView) window.findViewById(R.id.menu_dialog_list);
		MenuAdapter adapter = new MenuAdapter(context, Color.parseColor("#333333"));
		List<String> list = new ArrayList<String>();
		// The array is copied into a List because MenuAdapter takes a List; both hold the same
		// strings in the same order.
		for (String item : items) {
			list.add(item);
		}
		adapter.setList(list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes items directly, which works because the adapter list mirrors
				// items one for one; the listener runs before the dialog closes.
				listener.onItemClick(position, items[position]);
				dialog.dismiss();
			}
		});
	}
}
