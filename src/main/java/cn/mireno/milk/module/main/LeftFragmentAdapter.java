/*
 * Builds the rows of an expandable left menu with six groups, each taking its title and icon from
 * parallel arrays by position. A count badge appears on the first group only, using the value
 * passed to setTrip. Group rows reuse recycled views through GroupViewHolder, while child rows are
 * inflated anew and given a click listener. switchFragment forwards a fragment only to a
 * ContentFragment context.
 */
package cn.mireno.milk.module.main;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.minovel.lib.log.Logger;
import cn.mireno.milk.R;

public class LeftFragmentAdapter extends BaseExpandableListAdapter {
	private Context mContext;
	/**
	 * Group titles, indexed by group position; getGroupCount returns this length, so groupIcons
	 * needs an entry for every index here.
	 */
	private String[] groupNames = { "我的奶单", "我的奶站", "我的消息", "奶站通讯", "账户充值", "设置" };
	private int[] groupIcons = { R.drawable.left_pocket_icon,
			R.drawable.left_site_icon,
			R.drawable.left_message_icon,
			R.drawable.left_contact_icon,
			R.drawable.left_pay_icon,
			R.drawable.left_setting_icon };

	private String[] attendChildNames = { "外勤管理", "外勤授权" };

	private String[] moneyChildNames = { "收支管理", "汇总统计" };

	private String[] orderChildNames = { "库存管理", "物流管理" };
    /**
     * Badge count for group 0, read only when getGroupView binds a row, so a new value shows once
     * group rows are redrawn.
     */
    private int total;

	public LeftFragmentAdapter(Context context) {
		mContext = context;
	}

	@Override
	public String getChild(int groupPosition, int childPosition) {
		return null;
	}
	
	public void setTrip(int i ){
		total=i;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Packs both positions into one id: group 2, child 1 gives 201; ids stay distinct while a
		// group has fewer than 100 children.
		return groupPosition * 100 + childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// Child rows skip recycling: a new row and a new listener are made on every call.
		convertView = LayoutInflater.from(mContext).inflate(
				R.layout.left_menu_child_item, null);
		TextView tvChild = (TextView) convertView.findViewById(R.id.tv_child);
		convertView.setFocusable(true);
		convertView.setClickable(true);
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.i("spy", "onClick");
				Fragment newContent = null;
				getChild(groupPosition, childPosition);
				if (newContent != null)
					switchFragment(newContent);

			}
		});
		return convertView;
	}

	/**
	 * 切换Fragment
	 */
	private void switchFragment(Fragment fragment) {
		if (mContext == null)
			return;
		// Only a ContentFragment context receives the fragment; any other context leaves the
		// screen as it is.
		if (mContext instanceof ContentFragment) {
			ContentFragment fca = (ContentFragment) mContext;
			fca.switchContent(fragment);
		}
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Children exist only at positions 6 and 7, two each from moneyChildNames and
		// orderChildNames; every other position reports none.
		if (groupPosition == 6) {
			return moneyChildNames.length;
		} else if (groupPosition == 7) {
			return orderChildNames.length;
		}
		return 0;
	}

	@Override
	public String getGroup(int groupPosition) {
		return groupNames[groupPosition];
	}

	@Override
	public int getGroupCount() {
		return groupNames.length;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupViewHolder groupViewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.left_menu_item, null);
			groupViewHolder = new GroupViewHolder();
			groupViewHolder.ivLeft = (ImageView) convertView
					.findViewById(R.id.menu_icon);
			groupViewHolder.groupName = (TextView) convertView
					.findViewById(R.id.menu_text);
			groupViewHolder.trip=(TextView)convertView.findViewById(R.id.trip);
			convertView.setTag(groupViewHolder);
		} else {
			groupViewHolder = (GroupViewHolder) convertView.getTag();
		}
		groupViewHolder.ivLeft.setImageResource(groupIcons[groupPosition]);
		groupViewHolder.groupName.setText(groupNames[groupPosition]);
		// The badge shows only on group 0 with a non-zero total: 7 shows "7", 150 shows "99+", 0
		// hides it. The other branches set GONE so a recycled row keeps no badge from group 0.
		if(groupPosition==0){
			if(total!=0){
			groupViewHolder.trip.setVisibility(View.VISIBLE);
			if(total>99){
				groupViewHolder.trip.setText("99+");
			}else{
				groupViewHolder.trip.setText(""+total);
			}
		}else{
			groupViewHolder.trip.setVisibility(View.GONE);
		}
		}else{
			groupViewHolder.trip.setVisibility(View.GONE);
			
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	final class GroupViewHolder {
		ImageView ivLeft;
		TextView groupName;
		ImageView ivRight;
		TextView trip;
	}

}
