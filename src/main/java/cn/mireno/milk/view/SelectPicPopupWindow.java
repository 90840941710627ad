/*
 * Inflates the select_pic_popup_window layout as a full-width popup that is only as tall as its
 * content. All three of its buttons report to one click listener given by the caller, which tells
 * them apart by view id.
 */
package cn.mireno.milk.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import cn.mireno.milk.R;

/**
 * 选择图片弹出框：拍照、从相册选择、取消
 */
public class SelectPicPopupWindow extends PopupWindow {

	private View mMenuView;
	private Button btn_take_photo, btn_album, btn_cancel;

	public SelectPicPopupWindow(Activity context, OnClickListener itemsOnClick) {
		super(context);
		// Inflated with a null parent, so the root's layout_ attributes in the XML are not
		// applied; width and height come from the setters below.
		mMenuView = LayoutInflater.from(context).inflate(
				R.layout.select_pic_popup_window, null);
		btn_take_photo = (Button) mMenuView.findViewById(R.id.btn_take_photo);
		btn_album = (Button) mMenuView.findViewById(R.id.btn_album);
		btn_cancel = (Button) mMenuView.findViewById(R.id.btn_cancel);
		// 三个按钮都交给调用者处理，调用者先关闭弹出框
		btn_take_photo.setOnClickListener(itemsOnClick);
		btn_album.setOnClickListener(itemsOnClick);
		btn_cancel.setOnClickListener(itemsOnClick);

		setContentView(mMenuView);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		// Focusable lets the popup receive key events such as back, which dismisses it.
		setFocusable(true);
		// 设置背景后点击弹出框外部可关闭
		setBackgroundDrawable(new ColorDrawable(0x80000000));
		setOutsideTouchable(true);
	}
}
