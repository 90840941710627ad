/*
 * Binds a list of MessageBean to rows showing a source icon and label, the message text and a
 * display time. Rows are reused through ViewHolder, and the label and icon come from the bean's
 * numeric type code. The time is parsed from the bean's createtime text and formatted through
 * DateUtil.
 */
package cn.mireno.milk.module.message.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mireno.milk.R;
import cn.mireno.milk.modle.MessageBean;
import cn.mireno.milk.utils.DateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

public class MessageAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater mInflater;
	private List<MessageBean> list;

	public MessageAdapter(Context context, List<MessageBean> list) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		this.list = list;
	}

	/**
	 * Only swaps the reference; rows refresh once the caller notifies the list of the change.
	 */
	public void setItemList(List<MessageBean> list) {
		this.list = list;
	}

	public int getCount() {
		// A null list counts as empty, so the adapter can exist before data arrives.
		return list == null ? 0 : list.size();
	}

	public MessageBean getItem(int position) {
		return list == null ? null : list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.message_options_list_item,
					null);
			holder.iv_icon = (ImageView) convertView.findViewById(R.id.icon_tip);
			holder.tv_name = (TextView) convertView
					.findViewById(R.id.tv_option_name);
			holder.tv_content = (TextView) convertView
					.findViewById(R.id.tv_simple_content);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.trip=(TextView)convertView.findViewById(R.id.trip);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MessageBean messageBean=list.get(position);
		// Types 0, 1, 2, 5, 3 and 4 map to three sources; any other code sets neither icon nor
		// label, so a recycled row keeps those from its previous item.
		switch(messageBean.type){
		case 0:
			holder.iv_icon.setImageResource(R.drawable.ico_system_message);
			holder.tv_name.setText("系统消息");
			break;
		case 1:
		case 2:
		case 5:
			holder.iv_icon.setImageResource(R.drawable.ico_milk_station_assistant);
			holder.tv_name.setText("奶站助手");
			break;
		case 3:
		case 4:
			holder.iv_icon.setImageResource(R.drawable.ico_payment_center);
			holder.tv_name.setText("支付中心");
		}
		holder.tv_content.setText(messageBean.content);
		// createtime must match this pattern exactly; if parsing fails the stack trace is printed
		// and time stays 0, which is then formatted like any other value.
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long time=0;
		try {
			time = sdf.parse(messageBean.createtime).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		holder.tv_time.setText(DateUtil.dateChineseFormat(DateUtil.getYestadayEnd(),time,DateUtils.DAY_IN_MILLIS));
		return convertView;
	}

	class ViewHolder {
		private ImageView iv_icon;
		private TextView tv_name;
		private TextView tv_content;
		private TextView tv_time;
		private TextView trip;
	}
}
