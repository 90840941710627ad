/*
 * Backs a ListView with a list of strings. It inflates menu_adapter rows and gives each row's text
 * view one string and the single fixed text colour. It can also add up the rows' measured heights
 * so a list can be sized to fit every item.
 */
package cn.mireno.milk.view.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.mireno.milk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 菜单列表适配器：每行一个菜单文字
 */
public class MenuAdapter extends BaseAdapter {
	private Context mContext;
	private int mTextColor;
	private List<String> mList = new ArrayList<String>();

	public MenuAdapter(Context context, int textColor) {
		mContext = context;
		mTextColor = textColor;
	}

	/**
	 * 逻辑描述: 设置菜单文字并刷新
	 */
	public void setList(List<String> list) {
		// A null list becomes an empty one so getCount never meets null. A given list is stored as
		// is, not copied, so later changes to it show after the next notifyDataSetChanged.
		mList = list == null ? new ArrayList<String>() : list;
		notifyDataSetChanged();
	}

	/**
	 * 逻辑描述: 计算全部菜单项的总高度（像素）
	 */
	public int getListViewHeight() {
		int height = 0;
		for (int i = 0; i < getCount(); i++) {
			// Each row is inflated anew with no parent and measured UNSPECIFIED to get its natural
			// height; for example, three 48-px rows give 144. Dividers and list padding are not
			// counted.
			View item = getView(i, null, null);
			item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height += item.getMeasuredHeight();
		}
		return height;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, and the colour and text are set on every call so a reused row
		// never keeps old values.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.menu_adapter, parent, false);
		}
		TextView text = (TextView) convertView.findViewById(R.id.menu_item_text);
		text.setTextColor(mTextColor);
		text.setText(mList.get(position));
		return convertView;
	}
}
