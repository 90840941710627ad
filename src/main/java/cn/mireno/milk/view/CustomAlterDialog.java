/*
 * Shows an AlertDialog with a custom layout containing a title, message, OK button and optional
 * cancel button. Both public methods delegate to show; the update dialog only differs in
 * left-aligning the message. Each button calls the listener first and then dismisses the dialog.
 */
package cn.mireno.milk.view;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cn.mireno.milk.R;

/**
 * 自定义提示对话框：标题、内容、确定和取消按钮
 */
public class CustomAlterDialog {

	/**
	 * 逻辑描述: 弹出提示对话框
	 * @param context
	 * @param onDailogListener 确定取消监听接口
	 * @param title 标题，为空时不显示
	 * @param msg 内容
	 * @param okText 确定按钮文字
	 * @param cancelText 取消按钮文字，为空时不显示取消按钮
	 * @param cancelable 是否可按返回键取消
	 */
	public static void createDailog(Context context,
			final OnDailogListener onDailogListener, String title, String msg,
			String okText, String cancelText, boolean cancelable) {
		show(context, onDailogListener, title, msg, okText, cancelText,
				cancelable, false);
	}

	/**
	 * 逻辑描述: 弹出版本更新对话框，内容为更新说明（左对齐，可滚动）
	 */
	public static void createEditionDailog(Context context,
			final OnDailogListener onDailogListener, String title, String msg,
			String okText, String cancelText, boolean cancelable) {
		show(context, onDailogListener, title, msg, okText, cancelText,
				cancelable, true);
	}

	private static void show(Context context,
			final OnDailogListener onDailogListener, String title, String msg,
			String okText, String cancelText, boolean cancelable,
			boolean isEdition) {
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setCancelable(cancelable);
		// The dialog is shown before its window content is replaced with the custom layout, so the
		// views below are looked up after show.
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.custom_alter_dialog);
		TextView titleTv = (TextView) window.findViewById(R.id.dialog_title);
		TextView msgTv = (TextView) window.findViewById(R.id.dialog_message);
		Button okBtn = (Button) window.findViewById(R.id.dialog_ok_btn);
		Button cancelBtn = (Button) window.findViewById(R.id.dialog_cancel_btn);
		View btnLine = window.findViewById(R.id.dialog_btn_line);

		// A null or empty title hides the title view.
		if (title == null || title.length() == 0) {
			titleTv.setVisibility(View.GONE);
		} else {
			titleTv.setText(title);
		}
		msgTv.setText(msg);
		if (isEdition) {
			// Only the update dialog aligns its message to the left.
			msgTv.setGravity(Gravity.LEFT);
		}
		okBtn.setText(okText);
		// A null or empty cancel text hides both the cancel button and the divider next to it,
		// leaving only OK.
		if (cancelText == null || cancelText.length() == 0) {
			cancelBtn.setVisibility(View.GONE);
			btnLine.setVisibility(View.GONE);
		} else {
			cancelBtn.setText(cancelText);
		}

		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener must not be null, or this click throws; it runs before the dialog
				// is dismissed.
				onDailogListener.onPositiveButton();
				dialog.dismiss();
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closing the dialog with the back key, when cancelable, does not call the
				// listener, because only the button clicks do.
				onDailogListener.onNegativeButton();
				dialog.dismiss();
			}
		});
	}
}
