/*
 * Binds a list of BillListBean records to rows built from pocket_new_item, one row per record,
 * showing a name, a time, two counts and two amounts with a yuan sign in front. getCount and
 * getItem treat a null list as empty, so getView is only called for positions below a positive
 * count. setItemList only replaces the list reference, so the widget redraws only after
 * notifyDataSetChanged is called on the adapter.
 */
package cn.mireno.milk.module.pocket.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.mireno.milk.R;
import cn.mireno.milk.modle.BillListBean;

import java.util.List;

public class BillAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater mInflater;
	private List<BillListBean> list;
	
	public BillAdapter(Context context,List<BillListBean> list) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.list = list;
	}
	public void setItemList(List<BillListBean> list){
		this.list=list;
	}
	@Override
	public int getCount() {
		return (list == null) ? 0 : list.size();
	}

	@Override
	public BillListBean getItem(int position) {
		return (list == null) ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so an id follows the slot in the list and not the record
		// in it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated and its views are looked up only when there is no recycled view; the
		// holder kept in the tag lets reuse skip findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.pocket_new_item, null);
			holder.user_name = (TextView) convertView
					.findViewById(R.id.user_name);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.act_count = (TextView) convertView.findViewById(R.id.act_count);
			holder.give_count = (TextView) convertView.findViewById(R.id.give_count);
			holder.price_count = (TextView) convertView
					.findViewById(R.id.price_count);
			holder.total_money = (TextView) convertView
					.findViewById(R.id.total_money);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every field is written on each bind, so a recycled row never keeps text from the record
		// it showed before.
		BillListBean bListBean = list.get(position);
		
		holder.user_name.setText(bListBean.name);
		holder.time.setText(bListBean.time);
		// The "/" suffix makes act_count and give_count read as one pair; for example, real 10 and
		// present 2 show "10/" and then "2".
		holder.act_count.setText(bListBean.real+"/");
		holder.give_count.setText(bListBean.present+"");
		holder.price_count.setText("￥"+bListBean.price);
		holder.total_money.setText("￥"+bListBean.total);
	
		return convertView;
	}

	class ViewHolder {
		private TextView user_name;
		private TextView time;
		private TextView act_count;
		private TextView give_count;
		private TextView price_count;
		private TextView total_money;

	}
}
