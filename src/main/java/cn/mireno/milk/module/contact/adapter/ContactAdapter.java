/*
 * Feeds a ListView of ContactBean rows, drawing a letter header above the first row of each group
 * and loading each avatar through the supplied image loader. A row's section is the first
 * character of its pinYinName. The header shows only where getPositionForSection returns that same
 * row, so the list must already be ordered by pinYinName for every group to get a single header.
 * Avatar taps go to one static listener shared by every adapter instance.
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
import cn.mireno.milk.modle.ContactBean;

import java.util.List;

public class ContactAdapter extends BaseAdapter implements SectionIndexer {

	private Context mContext;
	private List<ContactBean> list = null;
	/**
	 * Because this field is static, setting it replaces the listener for every ContactAdapter. It
	 * must be set before any avatar is tapped.
	 */
	private static OnRefreshViewListener onRefreshViewListener;
	private DefaultImageLoader mImageLoader;

	public ContactAdapter(Context mContext, List<ContactBean> list,
			DefaultImageLoader mImageLoader) {
		this.mContext = mContext;
		this.list = list;
		this.mImageLoader = mImageLoader;
	}

	public static void setOnRefreshViewListener(OnRefreshViewListener listener) {
		onRefreshViewListener = listener;
	}

	/**
	 * Swaps in the new list reference and then asks attached views to redraw from it.
	 */
	public void updateListView(List<ContactBean> mlist) {
		this.list = mlist;
		notifyDataSetChanged();
	}

	public int getCount() {
		// A null list counts as empty here, and getItem returns null in that case.
		return this.list == null ? 0 : this.list.size();
	}

	public Object getItem(int position) {
		return this.list == null ? null : this.list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("static-access")
	public View getView(int position, View view, ViewGroup arg2) {
		final ContactBean mContent = list.get(position);
		ViewHolder viewHolder;
		// A row is inflated only when no recycled view is offered. Its child views are cached in a
		// ViewHolder tag so later binds skip the lookups.
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(
					R.layout.contact_list_item, null);
			viewHolder.user_name = (TextView) view.findViewById(R.id.user_name);
			viewHolder.tvLetter = (TextView) view.findViewById(R.id.catalog);
			viewHolder.iconImg = (ImageView) view.findViewById(R.id.iconImg);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		final ContactBean contactBean = this.list.get(position);

		// Example: a pinYinName starting with B gives section 66. The header is shown only if this
		// row is the first whose upper-cased initial equals 66.
		int section = getSectionForPosition(position);
		// 如果当前位置等于该分类首字母的Char的位置，则认为是第一次出现
		if (position == getPositionForSection(section)) {
			viewHolder.tvLetter.setVisibility(View.VISIBLE);
			// A pinYinName of "!" gets the fixed header 站长. Any other value shows the whole
			// pinYinName string as the header text.
			if (mContent.pinYinName.equals("!")) {
				viewHolder.tvLetter.setText("站长");
			} else {
				viewHolder.tvLetter.setText(mContent.pinYinName);
			}
		} else {
			viewHolder.tvLetter.setVisibility(View.GONE);
		}
		// For type 0, the first character of username is dropped before display, so "xAlice" shows
		// as "Alice". Such names need at least one character.
		if (contactBean.type == 0) {
			String userName = contactBean.username;
			userName = userName.substring(1,userName.length());
			viewHolder.user_name.setText(userName);
		} else {
			viewHolder.user_name.setText(contactBean.username);
		}
		mImageLoader.loadImage(viewHolder.iconImg, contactBean.head);
		// A fresh click listener is attached on every bind, so a recycled row reports the contact
		// it currently shows.
		viewHolder.iconImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRefreshViewListener.OnRefreshView(contactBean);
			}
		});
		return view;
	}

	static final class ViewHolder {
		TextView tvLetter;// 拼音头字母
		TextView user_name;// 昵称
		ImageView iconImg;// 头像
	}

	/**
	 * 根据ListView的当前位置获取分类的首字母的Char asc码
	 */
	public int getSectionForPosition(int position) {
		// Returns the raw first character of pinYinName as an int, with no case change. pinYinName
		// must be non-empty.
		return list.get(position).pinYinName.charAt(0);
	}

	/**
	 * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
	 */
	public int getPositionForSection(int section) {
		// Scans linearly from the top and is called for every bound row, so its cost grows with
		// list size. A result of -1 means no row's upper-cased initial matches.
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
		// No section array is supplied, so only the position and section lookups above carry the
		// grouping.
		return null;
	}

}
