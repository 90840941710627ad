/*
 * Adapts MealBean packages to rows that slide left to reveal a delete area. Each row has a left
 * part that fills the row and a right part whose width comes from the constructor. Tapping the
 * right part reports the row position to a single static OnRefreshViewListener shared by every
 * instance. The screen that owns the list therefore registers it before any row is tapped.
 */
package cn.mireno.milk.module.site.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.mireno.milk.R;
import cn.mireno.milk.modle.MealBean;
import cn.mireno.milk.module.contact.adapter.OnRefreshViewListener;

import java.util.List;

/**
 * 逻辑描述: 套餐列表，左滑露出右侧"删除"(配合SwipeListView)
 */
public class MealDeleteAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<MealBean> list;
	/**
	 * Width in pixels of the right part, meant to match what the swiping list reveals.
	 */
	private int mRightWidth;
	private static OnRefreshViewListener onRefreshListener;

	/**
	 * 逻辑描述: 点击删除时回调，参数为行号(Integer)
	 */
	public static void setOnRefreshListener(OnRefreshViewListener onRefreshListener) {
		MealDeleteAdapter.onRefreshListener = onRefreshListener;
	}

	public MealDeleteAdapter(Context context, List<MealBean> list, int rightWidth) {
		mInflater = LayoutInflater.from(context);
		this.list = list;
		this.mRightWidth = rightWidth;
	}

	@Override
	public int getCount() {
		return (list == null) ? 0 : list.size();
	}

	@Override
	public MealBean getItem(int position) {
		return (list == null) ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.meal_delete_item, null);
			holder.item_left = convertView.findViewById(R.id.item_left);
			holder.item_right = convertView.findViewById(R.id.item_right);
			holder.meal_content = (TextView) convertView.findViewById(R.id.meal_content);
			holder.meal_num = (TextView) convertView.findViewById(R.id.meal_num);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 左边占满一行，右边宽度为SwipeListView的右侧宽度，滑动时露出
		holder.item_left.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		// Set on every bind so a recycled row also gets this adapter's width.
		holder.item_right.setLayoutParams(new LinearLayout.LayoutParams(
				mRightWidth, LinearLayout.LayoutParams.MATCH_PARENT));

		MealBean mealBean = list.get(position);
		holder.meal_content.setText(mealBean.content);
		// Example: num 10 and preferential 2 display 订10瓶  赠2瓶.
		holder.meal_num.setText("订" + mealBean.num + "瓶  赠" + mealBean.preferential + "瓶");
		// A new listener is attached on each bind, so a recycled row reports its current position
		// rather than the one it was first built for.
		holder.item_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onRefreshListener.OnRefreshView(position);
			}
		});
		return convertView;
	}

	class ViewHolder {
		private View item_left;
		private View item_right;
		private TextView meal_content;
		private TextView meal_num;
	}
}
