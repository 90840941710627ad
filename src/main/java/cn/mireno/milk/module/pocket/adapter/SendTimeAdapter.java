/*
 * Lists delivery times (TimeBean), each with a count and a line of weekday labels chosen by
 * timetype. Types 0, 1 and 2 use fixed label sets. Type 3 builds the line from the digits 1 to 7
 * found in deliverytime. For any other type, week_txt is not written on that bind.
 */
package cn.mireno.milk.module.pocket.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.mireno.milk.R;
import cn.mireno.milk.modle.TimeBean;

import java.util.List;

public class SendTimeAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater mInflater;
	private List<TimeBean> list;
	/**
	 * Holds the weekday line last built for a timetype 3 row; each such bind overwrites it.
	 */
	private String timeString="";
	
	public SendTimeAdapter(Context context,List<TimeBean> list) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.list = list;
	}
	public void setItemList(List<TimeBean> list){
		this.list=list;
	}
	@Override
	public int getCount() {
		return (list == null) ? 0 : list.size();
	}

	@Override
	public TimeBean getItem(int position) {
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
			convertView = mInflater.inflate(R.layout.pocket_milk_booktime_item, null);
		
			holder.time = (TextView) convertView
					.findViewById(R.id.time);
			holder.count=(TextView)convertView.findViewById(R.id.count);
			holder.week_txt=(TextView)convertView.findViewById(R.id.week_txt);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Time and count are written on every bind, whatever the timetype.
		final TimeBean timeBean = list.get(position);
	
		holder.time.setText(timeBean.time);
		holder.count.setText(timeBean.num+"");
		switch (timeBean.timetype) {
		case 0:
			holder.week_txt.setText("周一   周二   周三   周四   周五  ");
			break;
		case 1:
			holder.week_txt.setText("周六   周日");
			break;
		case 2:
			holder.week_txt.setText("周一   周二   周三   周四   周五   周六   周日");
			break;
			
		case 3:
			
			String mon="";
			String tus="";
			String wed="";
			String thu="";
			String fri="";
			String sat="";
			String sun="";
			// Each digit 1 to 7 that appears anywhere in deliverytime adds its day, always in
			// Monday-to-Sunday order whatever the order or repeats in the string; for example,
			// "3,1" and "13" both give "周一   周三   ".
			if(timeBean.deliverytime.contains("1")){
				mon="周一   ";			
			}
			if(timeBean.deliverytime.contains("2")){
				tus="周二   ";
			
			}
			if(timeBean.deliverytime.contains("3")){
				wed="周三   ";
			
			}
			if(timeBean.deliverytime.contains("4")){
				thu="周四   ";
			
			}
			if(timeBean.deliverytime.contains("5")){
				fri="周五   ";

			}
			if(timeBean.deliverytime.contains("6")){
				sat="周六   ";
				
			}
			if(timeBean.deliverytime.contains("7")){
				sun="周日   ";
			}
			
			// Days whose digit is absent add empty strings, so a deliverytime with none of the
			// digits gives an empty line.
			timeString=mon+tus+wed+thu+fri+sat+sun;

			holder.week_txt.setText(timeString);
			break;

		default:
			break;
		}
	
		
		return convertView;
	}

	class ViewHolder {
		private TextView time;
		private TextView count;
		private TextView week_txt;
	}
}
