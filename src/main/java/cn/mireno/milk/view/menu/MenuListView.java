/*
 * ListView hosted in a popup that dismisses that popup on a touch outside its bounds, on the Menu
 * or Back key, or on an explicit close(). The isShow flag, set through setShow by the owning
 * MenuView before showing, decides whether close() dismisses the popup or only arms itself.
 */
package cn.mireno.milk.view.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.PopupWindow;

public class MenuListView extends ListView {

	/**
	 * When false, close() only flips this to true and leaves the popup open, so the next close()
	 * dismisses it.
	 */
	private boolean isShow = false;
	
	public MenuListView(Context context) {
		super(context);
	}
	public MenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}
	private PopupWindow mPopupWindow;
	public void setPopupWindow(PopupWindow mPopupWindow) {
		this.mPopupWindow = mPopupWindow;
	}
	public void setShow(boolean isShow) {
		this.isShow = isShow;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = false;
		if (ev.getX() > 0 && ev.getX() < getWidth()
				&& ev.getY() > 0 && ev.getY() < getHeight()) {
			handled = super.onTouchEvent(ev);
		} else {
			// A touch outside the list still reaches the ListView after close(), so the event is
			// not swallowed.
			close();
			handled = super.onTouchEvent(ev);
		}
		return handled;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_MENU:
			close();
			break;
		case KeyEvent.KEYCODE_BACK:
			close();
			break;
		default:
			return super.onKeyUp(keyCode, event);
		}
		return true;
	}

	public void close() {
		if (isShow) {
			if (mPopupWindow == null || !mPopupWindow.isShowing()) {
				return;
			}
			mPopupWindow.dismiss();
			isShow = false;
		} else {
			isShow = true;
		}
	}
}
