/*
 * Binds a list of SessionBean rows to the im_session_item layout for a ListView, where each row
 * shows an avatar, a name, a formatted time, an unread badge and a preview of the last message.
 * getView recycles rows through a ViewHolder kept in the view tag. It parses the crtime string
 * into milliseconds before formatting it, and picks the preview text by message type. The list
 * reference is shared with whoever supplies it, and setDataSource only swaps that reference, so
 * the owner must call notifyDataSetChanged afterwards.
 */
package cn.mireno.milk.module.im.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.minovel.lib.loader.BaseImageLoader;
import cn.minovel.lib.loader.DefaultImageLoader;
import cn.minovel.lib.loader.ImageType;
import cn.mireno.milk.R;
import cn.mireno.milk.commom.FusionAction;
import cn.mireno.milk.modle.SessionBean;
import cn.mireno.milk.utils.DateUtil;
import cn.mireno.milk.utils.FaceConversionUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * 会话列表适配器
 *
 */
public class SessionAdapter extends BaseAdapter {

    private List<SessionBean> list;
    /**
     * One loader is built per adapter and reused for every row's avatar, so its single config
     * applies to all rows.
     */
    private DefaultImageLoader mContactImageLoader;
    private Context mContext;

    private LayoutInflater mInflater = null;

    public SessionAdapter(Context context, List<SessionBean> list) {
        super();
        this.list = list;
        this.mContext = context;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mContactImageLoader = new DefaultImageLoader(new BaseImageLoader.LoaderConfig(R.drawable.userimg,
                100, 100, 1, ImageType.AVATAR_IMG, true, 0), context);
    }

    /**
     * Replaces the list reference only; BaseAdapter does not redraw until notifyDataSetChanged is
     * called.
     */
    public void setDataSource(List<SessionBean> list) {
        this.list = list;
    }



    public int getCount() {

        // A null list counts as empty, so the ListView shows no rows instead of failing.
        return list == null ? 0 : list.size();
    }

    public SessionBean getItem(int position) {

        return list == null ? null : list.get(position);
    }

    public long getItemId(int position) {
        // IDs follow position, so they change whenever the list order changes.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A fresh row is inflated only when the ListView has none to recycle; recycled rows carry
        // their ViewHolder in the tag, which avoids repeating the findViewById lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.im_session_item, null);
            holder = new ViewHolder();

            holder.head = (ImageView) convertView.findViewById(R.id.head);
            holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
            holder.lastMessage = (TextView) convertView.findViewById(R.id.lastMessage);

            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.unreadCount = (TextView) convertView.findViewById(R.id.unreadCount);


            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        SessionBean iteminfo = list.get(position);
        // crtime must match yyyy-MM-dd HH:mm:ss; if parsing fails, crdate stays 0 and that epoch
        // value is what gets formatted.
        SimpleDateFormat dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long crdate = 0;
        try {
             crdate = dateTime.parse(iteminfo.crtime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String format = DateUtil.dateChineseFormat(DateUtil.getYestadayEnd(), crdate, DateUtils.DAY_IN_MILLIS);
        holder.time.setText(format);
        holder.nickname.setText(iteminfo.username);
        // A count of 0 or less hides the badge with INVISIBLE, which keeps its layout space; for
        // example, 5 shows "5" and 150 shows "99+".
        if (iteminfo.count > 0) {
            holder.unreadCount.setVisibility(View.VISIBLE);
            if (iteminfo.count > 99) {
                holder.unreadCount.setText("99+");
            } else {
                holder.unreadCount.setText(String.valueOf(iteminfo.count));
            }

        } else {
            holder.unreadCount.setVisibility(View.INVISIBLE);
        }


        // Every branch sets the preview text, so a recycled row never keeps the previous session's
        // message; unknown types get an empty string.
        switch (iteminfo.type) {
            case FusionAction.MessageType.TEXT:
                holder.lastMessage.setText(iteminfo.content);
                // The plain content set just above is replaced by a SpannableString in which
                // FaceConversionUtil renders expression codes.
                SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(mContext , iteminfo.content);
                holder.lastMessage.setText(spannableString);
                break;

            case FusionAction.MessageType.IMAGE:
                holder.lastMessage.setText("[图片]");
                break;
            case FusionAction.MessageType.AUDIO:
                holder.lastMessage.setText("[语音]");
                break;
            default:
                holder.lastMessage.setText("");
                break;
        }

        mContactImageLoader.loadImage(holder.head, iteminfo.picture);


        return convertView;
    }

    public class ViewHolder {

        public ImageView head;
        public TextView lastMessage;
        public TextView nickname;
        public TextView time;
        public TextView unreadCount;

    }

}
