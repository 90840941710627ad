/*
 * Binds a list of PayBean payment records to ListView rows. The list given to the constructor or
 * to setItemList is kept by reference. getView reuses row views through a ViewHolder stored in
 * each row's tag and loads the icon through the shared DefaultImageLoader. It turns the record's
 * types and state codes into a signed amount and a status label.
 */
package cn.mireno.milk.module.pay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.minovel.lib.loader.DefaultImageLoader;
import cn.mireno.milk.R;
import cn.mireno.milk.modle.PayBean;

import java.util.List;

/**
 * 收支明细列表
 */
public class PayDetailAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<PayBean> list;
	private DefaultImageLoader mImageLoader;

	public PayDetailAdapter(Context context, List<PayBean> list, DefaultImageLoader mImageLoader) {
		mInflater = LayoutInflater.from(context);
		this.list = list;
		this.mImageLoader = mImageLoader;
	}

	/**
	 * Only swaps the reference. The ListView shows the new rows once the caller calls
	 * notifyDataSetChanged.
	 */
	public void setItemList(List<PayBean> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list counts as empty. getView reads list directly because it is only asked for
		// positions below this count.
		return (list == null) ? 0 : list.size();
	}

	@Override
	public PayBean getItem(int position) {
		return (list == null) ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row inflates the layout once and caches its child views in the holder. A recycled
		// row takes the holder back from its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.pay_detail_adapter_item, null);
			holder.iconImg = (ImageView) convertView.findViewById(R.id.iconImg);
			holder.user_name = (TextView) convertView.findViewById(R.id.user_name);
			holder.time_txt = (TextView) convertView.findViewById(R.id.time_txt);
			holder.amount_txt = (TextView) convertView.findViewById(R.id.amount_txt);
			holder.confirmed_txt = (TextView) convertView.findViewById(R.id.confirmed_txt);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		PayBean payBean = list.get(position);
		mImageLoader.loadImage(holder.iconImg, payBean.picture);
		holder.user_name.setText(payBean.name);
		holder.time_txt.setText(payBean.createtime);
		// types 为 0 是付款，其余为充值
		if (payBean.types == 0) {
			// Example: types 0 with money 12.5 shows -12.5, and types 1 shows +12.5.
			holder.amount_txt.setText("-" + payBean.money);
		} else {
			holder.amount_txt.setText("+" + payBean.money);
		}
		switch (payBean.state) {
		case 0:
			holder.confirmed_txt.setText("正在处理中...");
			break;
		case 1:
			holder.confirmed_txt.setText("已到帐");
			break;
		case 2:
			holder.confirmed_txt.setText("交易失败");
			break;
		// A recycled row keeps the previous row's text, so an unknown state has to clear the
		// label.
		default:
			holder.confirmed_txt.setText("");
			break;
		}
		return convertView;
	}

	class ViewHolder {
		private ImageView iconImg;
		private TextView user_name;
		private TextView time_txt;
		private TextView amount_txt;
		private TextView confirmed_txt;
	}
}
