/*
 * Adapts ProductBean milk varieties to rows showing name, price, package text and image, plus a
 * checkbox shown only in delete mode. The checked state lives in each bean's isCheck field rather
 * than in the views, so it survives row recycling. Each tap flips that field. It then tells a
 * single static OnRefreshViewListener, shared by every instance, whether every row is now checked.
 */
package cn.mireno.milk.module.site.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.minovel.lib.loader.DefaultImageLoader;
import cn.mireno.milk.R;
import cn.mireno.milk.modle.ProductBean;
import cn.mireno.milk.module.contact.adapter.OnRefreshViewListener;

import java.util.List;

/**
 * 逻辑描述: 牛奶品种列表，删除状态下每行显示勾选框
 */
public class MilkTypeAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<ProductBean> list;
	private DefaultImageLoader mImageLoader;
	/**
	 * Changed through setShow. Rows pick it up at their next bind, so the caller refreshes the
	 * list after changing it.
	 */
	private boolean isShow = false;
	private String selectItems = "";
	private static OnRefreshViewListener onRefreshListener;

	/**
	 * 逻辑描述: 勾选变化时回调，参数为是否已全选(Boolean)
	 */
	public static void setOnRefreshListener(OnRefreshViewListener onRefreshListener) {
		MilkTypeAdapter.onRefreshListener = onRefreshListener;
	}

	public MilkTypeAdapter(Context context, List<ProductBean> list,
			DefaultImageLoader mImageLoader) {
		mInflater = LayoutInflater.from(context);
		this.list = list;
		this.mImageLoader = mImageLoader;
	}

	/**
	 * Only replaces the reference. Rows update after notifyDataSetChanged.
	 */
	public void setItemList(List<ProductBean> list) {
		this.list = list;
	}

	/**
	 * 逻辑描述: 是否显示勾选框
	 */
	public void setShow(boolean isShow) {
		this.isShow = isShow;
	}

	/**
	 * 逻辑描述: 当前选中的品种id，逗号分隔
	 */
	public void setCheck(String selectItems) {
		this.selectItems = selectItems;
	}

	@Override
	public int getCount() {
		return (list == null) ? 0 : list.size();
	}

	@Override
	public ProductBean getItem(int position) {
		return (list == null) ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.milk_type_item, null);
			holder.check = (CheckBox) convertView.findViewById(R.id.item_check);
			holder.pro_img = (ImageView) convertView.findViewById(R.id.pro_img);
			holder.pro_name = (TextView) convertView.findViewById(R.id.pro_name);
			holder.pro_price = (TextView) convertView.findViewById(R.id.pro_price);
			holder.pro_meal = (TextView) convertView.findViewById(R.id.pro_meal);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final ProductBean productBean = list.get(position);
		holder.pro_name.setText(productBean.name);
		holder.pro_price.setText("￥" + productBean.price);
		holder.pro_meal.setText(productBean.setmeal);
		mImageLoader.loadImage(holder.pro_img, productBean.picture);

		// Visibility and checked state are set on every bind because a recycled row still shows
		// the previous row's values.
		holder.check.setVisibility(isShow ? View.VISIBLE : View.GONE);
		holder.check.setChecked(productBean.isCheck);
		// This is a click listener, not a checked-change listener, so the setChecked call above
		// does not fire it.
		holder.check.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				productBean.toggle();
				((CheckBox) v).setChecked(productBean.isCheck);
				onRefreshListener.OnRefreshView(isAllChecked());
			}
		});
		return convertView;
	}

	/**
	 * Stops at the first unchecked bean and returns true for an empty list. Example: three beans
	 * with two checked returns false.
	 */
	private boolean isAllChecked() {
		for (int i = 0; i < getCount(); i++) {
			if (!list.get(i).isCheck) {
				return false;
			}
		}
		return true;
	}

	class ViewHolder {
		private CheckBox check;
		private ImageView pro_img;
		private TextView pro_name;
		private TextView pro_price;
		private TextView pro_meal;
	}
}
