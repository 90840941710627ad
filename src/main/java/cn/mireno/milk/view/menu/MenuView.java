/*
 * Builds a popup menu from either a string array or a list of MenuBean entries, shows it below a
 * parent view and reports the tapped entry to an OnMenuItemListener. Each setMenuTitle overload
 * fills the shared adapter and records its source in isList, which onItemClick later reads to
 * choose what id to report. show() should follow setMenuTitle, since the popup size depends on the
 * adapter's list height, and it arms the list view so a later close() dismisses the popup.
 */
package cn.mireno.milk.view.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.PopupWindow;

import cn.mireno.milk.R;
import cn.mireno.milk.utils.DrawUtils;
import cn.mireno.milk.utils.Machine;

import java.util.ArrayList;
import java.util.List;

public class MenuView implements OnItemClickListener {
	private Context mContext;
	private MenuListView mListView;
	private OnMenuItemListener mListener;
	private Drawable mItemSelectedBg;
	private MenuAdapter mAdapter;
	private PopupWindow mPopupWindow;
	private Drawable mMenuBgV;
	private Drawable mMenuDividerV;
	private int mTextColor = Color.BLACK;
	private View mParent;
	private String[] mMenuTexts;
	/**
	 * True after the MenuBean overload of setMenuTitle and false after the array overload; selects
	 * which backing data onItemClick indexes.
	 */
	private boolean isList = false;
	private List<MenuBean> MenuBeansList;

	public MenuView(Context context, View parent) {
		mContext = context;
		mParent = parent;
		mListView = new MenuListView(mContext);
		initialize();
	}

	private void initialize() {
		mAdapter = new MenuAdapter(mContext, mContext.getResources().getColor(
				R.color.green));
		LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		mItemSelectedBg = this.mContext.getResources().getDrawable(
				R.drawable.menu_item_background);
		mMenuBgV = this.mContext.getResources().getDrawable(
				R.drawable.menu_background);
		mMenuDividerV = this.mContext.getResources().getDrawable(
				R.drawable.allfunc_allapp_menu_line);

		mListView.setCacheColorHint(Color.TRANSPARENT);
		mListView.setLayoutParams(layout);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setAlwaysDrawnWithCacheEnabled(true);
		mListView.setSelectionAfterHeaderView();
		mListView.setSmoothScrollbarEnabled(true);
	}

	public void setMenuTitle(String[] menuTexts) {
		isList = false;
		this.mMenuTexts = menuTexts;
		List<String> list = new ArrayList<String>();
		// A null array throws here, while the list overload treats null as an empty menu.
		for (String text : mMenuTexts) {
			list.add(text);
		}
		mAdapter.setList(list);
	}
	
	public void setMenuTitle(List<MenuBean> MenuBeans) {
		isList = true;
		this.MenuBeansList = MenuBeans;
		List<String> list = new ArrayList<String>();
		if (MenuBeans != null && MenuBeans.size() > 0) {
			for (int i = 0; i < MenuBeans.size(); i++) {
				list.add(MenuBeans.get(i).name);
			}
		}
		mAdapter.setList(list);
	}

	public void show() {
		// Arms MenuListView so the first close() after showing dismisses the popup instead of only
		// toggling the flag.
		setShow(true);
		DrawUtils.resetDensity(mContext);
		int top = (mParent.getBottom()+Machine.getStatusBarHeight(mContext));
		int height = DrawUtils.sHeightPixels * 2 / 3;
		int listViewHeight = mAdapter.getListViewHeight();
		// The popup gets a fixed height of two thirds of the screen only when the list would not
		// fit between the anchor and that limit; e.g. a screen height of 1920 gives 1280, and a
		// top of 150 leaves 1130, so a 1200-pixel list gets the fixed 1280 while a 900-pixel one
		// wraps its content.
		if(listViewHeight > height-top){
			mPopupWindow = new PopupWindow(mListView, DrawUtils.sWidthPixels * 2 / 3, height, true);
		}else{
			mPopupWindow = new PopupWindow(mListView, DrawUtils.sWidthPixels * 2 / 3, LayoutParams.WRAP_CONTENT, true);
		}
		mListView.setPopupWindow(mPopupWindow);
		mListView.setCacheColorHint(Color.TRANSPARENT);
		mListView.setBackgroundDrawable(mMenuBgV);
		mListView.setDivider(mMenuDividerV);
		mPopupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.pop_box));
		mPopupWindow.setAnimationStyle(R.style.AnimationZoom);
		// The popup is shown non-focusable, then switched to focusable, and update() applies that
		// change to the window already on screen.
		mPopupWindow.setFocusable(false);
		mPopupWindow.showAtLocation(mParent, Gravity.TOP, 0, top+15);
		mPopupWindow.setFocusable(true);
		mPopupWindow.update();
	}

	public void setListener(OnMenuItemListener listener) {
		this.mListener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		// In list mode the bean's own id is reported; in array mode the row position is passed as
		// the id.
		if (isList) {
			mListener.onItemClick(MenuBeansList.get(position).id, MenuBeansList.get(position).name);
		} else {
			mListener.onItemClick(position, this.mMenuTexts[position]);
		}
		// Dismisses the popup because show() set the list's flag to true.
		mListView.close();
	}

	public void close() {
		mListView.close();
	}

	public void setShow(boolean isShow) {
		mListView.setShow(isShow);
	}

	public boolean isShowing() {
		if (mPopupWindow != null)
			return mPopupWindow.isShowing();
		return false;
	}
}
