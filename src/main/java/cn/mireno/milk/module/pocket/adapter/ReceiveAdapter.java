/*
 * Lists PocketBean orders in pocket_milk_item rows that carry an action button (deal_status) and a
 * second button (cancel_status), and sets both from the order state and from the type of the user
 * stored in UserInfoPreferences. A type of "0" uses one table of labels per state and every other
 * type uses another, where only states 1 and 8 show cancel_status. The adapter does not handle the
 * clicks itself: deal_status passes the row's bean to a static OnRefreshViewListener and
 * cancel_status passes it to a static OnRefreshViewListener3. Both are set through static setters
 * that all instances share, and they must be set before any button is tapped.
 */
package cn.mireno.milk.module.pocket.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.minovel.lib.loader.DefaultImageLoader;
import cn.mireno.milk.R;
import cn.mireno.milk.db.UserInfoPreferences;
import cn.mireno.milk.modle.PocketBean;
import cn.mireno.milk.module.contact.adapter.OnRefreshViewListener;
import cn.mireno.milk.module.contact.adapter.OnRefreshViewListener3;

import java.util.List;

public class ReceiveAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater mInflater;
	private List<PocketBean> list;
	private DefaultImageLoader mImageLoader;
	/**
	 * Static, so one listener serves every ReceiveAdapter; calling the setter again replaces it
	 * for all of them.
	 */
	private static OnRefreshViewListener onRefreshListener;
	 private static OnRefreshViewListener3 onRefreshViewListener3;
	/**
	 * Sets the receiver for cancel_status taps for every instance.
	 */
	public static void setOnRefreshViewListener3(OnRefreshViewListener3 listener3) {
		onRefreshViewListener3 = listener3;
	}
	public static void setOnRefreshListener(OnRefreshViewListener onRefreshListener) {
		ReceiveAdapter.onRefreshListener = onRefreshListener;
	}
	public ReceiveAdapter(Context context,List<PocketBean> list,DefaultImageLoader mImageLoader) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.list = list;
		this.mImageLoader=mImageLoader;
	}
	public void setItemList(List<PocketBean> list){
		this.list=list;
	}
	@Override
	public int getCount() {
		return (list == null) ? 0 : list.size();
	}

	@Override
	public PocketBean getItem(int position) {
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
			convertView = mInflater.inflate(R.layout.pocket_milk_item, null);
			holder.pro_img = (ImageView) convertView
					.findViewById(R.id.pro_img);
			holder.pro_name = (TextView) convertView
					.findViewById(R.id.pro_name);
			holder.pro_plan = (TextView) convertView
					.findViewById(R.id.pro_plan);
			holder.pro_address=(TextView)convertView.findViewById(R.id.pro_address);
			holder.status = (TextView) convertView
					.findViewById(R.id.status);
			holder.deal_status = (TextView) convertView
					.findViewById(R.id.deal_status);
			holder.cancel_status = (TextView) convertView
					.findViewById(R.id.cancel_status);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final PocketBean pocketBean = list.get(position);
		holder.pro_name.setText(pocketBean.milkname);		
		holder.pro_plan.setText(pocketBean.milkmeal);
		holder.pro_address.setText(pocketBean.address);
		mImageLoader.loadImage(holder.pro_img, pocketBean.picture);
		// The stored user is read on every bind, so a change of type shows on the rows drawn after
		// it.
		if(UserInfoPreferences.getInstance().getUserInfo().type.equals("0")){
			switch (pocketBean.state) {
			case 0:
				holder.status.setText("未指派");		
				holder.deal_status.setText("指派");
				holder.deal_status.setBackgroundResource(R.drawable.green_btn);
				holder.deal_status.setTextColor(context.getResources().getColor(R.color.white));
				holder.status.setTextColor(context.getResources().getColor(R.color.gray));
				break;
			// States 1 and 8 share the same labels: "指派中" with a yellow "取消" button.
			case 1:
			case 8:
				holder.deal_status.setBackgroundResource(R.drawable.yellow_btn);
				holder.deal_status.setText("取消");
				holder.deal_status.setTextColor(context.getResources().getColor(R.color.white));
				holder.status.setText("指派中");
				holder.status.setTextColor(context.getResources().getColor(R.color.gray));
				break;
			case 2:
				holder.deal_status.setBackgroundResource(R.drawable.yellow_btn);
				holder.deal_status.setText("中止");
				holder.deal_status.setTextColor(context.getResources().getColor(R.color.white));
				holder.status.setText("已接受");	
				holder.status.setTextColor(context.getResources().getColor(R.color.gray));
				break;
			// A transparent background and empty text make the button look absent, but the view
			// stays in place and the click listener below is still attached.
			case 3:
				holder.deal_status.setBackgroundColor(Color.argb(0,0,0,0));
				holder.deal_status.setText("");
				holder.status.setText("已完成");
				holder.status.setTextColor(context.getResources().getColor(R.color.gray));
				break;

			// States 5, 6 and 7 all show the green "指派" button with red status text; they differ
			// only in the status wording.
			case 5:
				holder.status.setText("已取消");
				holder.deal_status.setText("指派");
				holder.deal_status.setBackgroundResource(R.drawable.green_btn);
				holder.deal_status.setTextColor(context.getResources().getColor(R.color.white));
				holder.status.setTextColor(context.getResources().getColor(R.color.red));
				break;
			case 6:
				holder.status.setText("已中止");
				holder.deal_status.setText("指派");
				holder.deal_status.setBackgroundResource(R.drawable.green_btn);
				holder.deal_status.setTextColor(context.getResources().getColor(R.color.white));
				holder.status.setTextColor(context.getResources().getColor(R.color.red));
				break;

			case 7:
				holder.status.setText("已拒接");
				holder.deal_status.setText("指派");
				holder.deal_status.setBackgroundResource(R.drawable.green_btn);
				holder.deal_status.setTextColor(context.getResources().getColor(R.color.white));
				holder.status.setTextColor(context.getResources().getColor(R.color.red));
			
			default:
				break;
			}
		}else{
			// For any type other than "0", states not listed here, including 0, blank both the
			// status and the button.
			switch (pocketBean.state) {
			case 1:
			case 8:				
				holder.status.setText("未接受");
				holder.status.setTextColor(context.getResources().getColor(R.color.gray));
				holder.deal_status.setBackgroundResource(R.drawable.green_btn);
				holder.deal_status.setText("接受");
				holder.deal_status.setTextColor(context.getResources().getColor(R.color.white));
				// cancel_status is made visible only for states 1 and 8; every other case in this
				// table sets it GONE, so a recycled row does not keep it.
				holder.cancel_status.setVisibility(View.VISIBLE);
				break;
			case 2:
				
				holder.status.setText("已接受");	
				holder.status.setTextColor(context.getResources().getColor(R.color.gray));
				holder.deal_status.setBackgroundResource(R.drawable.yellow_btn);
				holder.deal_status.setText("中止");
				holder.deal_status.setTextColor(context.getResources().getColor(R.color.white));
				holder.cancel_status.setVisibility(View.GONE);
				break;
			case 3:
				holder.deal_status.setBackgroundColor(Color.argb(0,0,0,0));
				holder.deal_status.setText("");
				holder.status.setText("已完成");
				holder.status.setTextColor(context.getResources().getColor(R.color.gray));
				holder.cancel_status.setVisibility(View.GONE);
				break;
			
			default:
				holder.deal_status.setBackgroundColor(Color.argb(0,0,0,0));
				holder.deal_status.setText("");
				holder.status.setText("");
				holder.cancel_status.setVisibility(View.GONE);
				break;
			}

		}
		
		holder.pro_name.setText(pocketBean.milkname);
		// A new listener is set on each bind; it captures the final bean, so a recycled view
		// reports its current record and not the one it was first built for.
		holder.deal_status.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// setOnRefreshListener must have been called before a tap reaches this line.
				onRefreshListener.OnRefreshView(pocketBean);
				
			}
		});
		
		holder.cancel_status.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// setOnRefreshViewListener3 must have been called before a tap reaches this line.
				onRefreshViewListener3.onRefreshView3(pocketBean);
				
			}
		});
		return convertView;
	}

	class ViewHolder {
		private ImageView pro_img;
		private TextView pro_name;
		private TextView pro_plan;
		private TextView pro_address;
		private TextView status;
		private TextView deal_status;
		private TextView cancel_status;
	
	}
}
