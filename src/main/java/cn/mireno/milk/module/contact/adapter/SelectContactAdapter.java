/*
 * Backs a list of employees, showing each name and avatar, plus a letter header above the first
 * row of each group. The header decision pairs getSectionForPosition, which takes a row's first
 * pinYinName character, with getPositionForSection, which scans for the first row whose
 * upper-cased pinYinName starts with that character. updateListView swaps in a new list, and a
 * null list counts as empty.
 */
package cn.mireno.milk.module.contact.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.minovel.lib.loader.DefaultImageLoader;
import cn.mireno.milk.R;
import cn.mireno.milk.modle.EmployBean;

import java.util.List;

/**
 * 逻辑描述: 选择员工(指派订单)，按拼音首字母分组
 */
public class SelectContactAdapter extends BaseAdapter implements SectionIndexer {

	private Context mContext;
	private List<EmployBean> list = null;
	private DefaultImageLoader mImageLoader;

	public SelectContactAdapter(Context mContext, List<EmployBean> list,
			DefaultImageLoader mImageLoader) {
		this.mContext = mContext;
		this.list = list;
		this.mImageLoader = mImageLoader;
	}

	/**
	 * Keeps the given reference, then redraws the list.
	 */
	public void updateListView(List<EmployBean> mlist) {
		this.list = mlist;
		notifyDataSetChanged();
	}

	public int getCount() {
		// A null list gives 0 rows, so the list view shows nothing instead of failing.
		return this.list == null ? 0 : this.list.size();
	}

	public Object getItem(int position) {
		return this.list == null ? null : this.list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup arg2) {
		ViewHolder viewHolder;
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(
					R.layout.select_contact_item, null);
			viewHolder.user_name = (TextView) view.findViewById(R.id.user_name);
			viewHolder.tvLetter = (TextView) view.findViewById(R.id.catalog);
			viewHolder.iconImg = (ImageView) view.findViewById(R.id.iconImg);
			// The holder caches the three child views on the row, so recycled rows skip
			// findViewById.
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		EmployBean employBean = this.list.get(position);

		int section = getSectionForPosition(position);
		// 如果当前位置等于该分类首字母的Char的位置，则认为是第一次出现
		if (position == getPositionForSection(section)) {
			viewHolder.tvLetter.setVisibility(View.VISIBLE);
			// The header shows the row's whole pinYinName, not just its first letter.
			viewHolder.tvLetter.setText(employBean.pinYinName);
		} else {
			viewHolder.tvLetter.setVisibility(View.GONE);
		}
		viewHolder.user_name.setText(employBean.name);
		// The avatar is requested on every bind, recycled rows included.
		mImageLoader.loadImage(viewHolder.iconImg, employBean.picture);
		return view;
	}

	static final class ViewHolder {
		TextView tvLetter;// 拼音头字母
		TextView user_name;// 姓名
		ImageView iconImg;// 头像
	}

	/**
	 * 根据ListView的当前位置获取分类的首字母的Char asc码
	 */
	public int getSectionForPosition(int position) {
		// Returns the first character's code as an int, e.g. a pinYinName starting with 'Z' gives
		// 90; an empty pinYinName throws StringIndexOutOfBoundsException.
		return list.get(position).pinYinName.charAt(0);
	}

	/**
	 * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
	 */
	public int getPositionForSection(int section) {
		// Scans from the top, so the earliest matching row wins; returns -1 when no row matches.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = list.get(i).pinYinName;
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public Object[] getSections() {
		// No section objects are provided; only the position/section mapping is used.
		return null;
	}

}
