/*
 * Shows a list of PocketBean orders in pocket_milk_item2 rows, with user, product name, time,
 * address, quantity and a picture fetched through the DefaultImageLoader passed to the
 * constructor. The state field of each order picks the status label, its colour and whether a
 * finish date is shown. As in the other adapters, a null list counts as empty, and setItemList
 * needs a following notifyDataSetChanged to take effect.
 */
package cn.mireno.milk.module.pocket.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.minovel.lib.loader.DefaultImageLoader;
import cn.mireno.milk.R;
import cn.mireno.milk.modle.PocketBean;
import cn.mireno.milk.utils.StringUtil;

import java.util.List;

public class HistoryAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater mInflater;
	private List<PocketBean> list;
	private DefaultImageLoader mImageLoader;
	
	public HistoryAdapter(Context context,List<PocketBean> list,DefaultImageLoader mImageLoader) {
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
		// The holder is filled only on inflation; later binds fetch it from the view's tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.pocket_milk_item2, null);
			holder.pro_img = (ImageView) convertView
					.findViewById(R.id.pro_img);
			holder.book_time = (TextView) convertView
					.findViewById(R.id.book_time);		
			holder.user_name=(TextView)convertView.findViewById(R.id.user_name);
			holder.pro_address=(TextView)convertView.findViewById(R.id.pro_address);
			holder.pro_plan = (TextView) convertView
					.findViewById(R.id.pro_plan);
			holder.sum=(TextView)convertView.findViewById(R.id.sum_txt);
			holder.pro_address=(TextView)convertView.findViewById(R.id.pro_address);
			holder.status=(TextView)convertView.findViewById(R.id.status);
			holder.finish_time=(TextView)convertView.findViewById(R.id.finish_time);
		
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final PocketBean pocketBean = list.get(position);
		holder.user_name.setText(pocketBean.username);
		holder.pro_plan.setText(pocketBean.milkname);
		holder.book_time.setText(pocketBean.time);
		holder.pro_address.setText(pocketBean.address);
		holder.sum.setText(""+pocketBean.num);
		// The image is requested on every bind, not only on inflation, so a recycled row is
		// pointed at the picture of its current record.
		mImageLoader.loadImage(holder.pro_img, pocketBean.picture);
		
		// Each case writes both status and finish_time, so text from the record a recycled row
		// showed before does not carry over.
		switch (pocketBean.state) {
		
		case 0:
			holder.status.setText("未完成");	
			holder.status.setTextColor(context.getResources().getColor(R.color.orange));
			holder.finish_time.setText("");
			break;
		case 1: //完成
			String time=pocketBean.endtime;
			String timeStr[];
			// It is cleared first so that a null or empty endtime leaves the field blank.
			holder.finish_time.setText("");
			if(!StringUtil.isNullOrEmpty(time)){
				// Only the text before the first space is shown; for example, "x y" shows "x", and
				// a value with no space is shown whole.
				timeStr=time.split(" ");
				holder.finish_time.setText(timeStr[0]);
			}	
			holder.status.setText("已完成");
			holder.status.setTextColor(context.getResources().getColor(R.color.gray));
			break;
		

		default:
			holder.status.setText("");
			holder.finish_time.setText("");
			break;
		}
		
		
		return convertView;
	}

	class ViewHolder {
		private TextView  user_name;
		private TextView book_time;
		private TextView  pro_address;
		private ImageView pro_img;
		private TextView pro_plan;
		private TextView sum;
		private TextView status;
		private TextView finish_time;	
	}
}
