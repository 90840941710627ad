/*
 * Renders a chat conversation, with incoming messages in a left-side row layout and others in a
 * right-side one, based on each message's isComMeg. A row shows a send time, an avatar that opens
 * the sender's profile, and a body chosen by message type: text with emoticons, a local image, or
 * a voice clip played on tap. Outgoing rows also show a send-failure hint and a progress bar.
 * pathList gathers the paths of local image files across list replacements, so tapping any image
 * opens a full-screen viewer that can page through all of them.
 */
package cn.mireno.milk.module.im.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.minovel.lib.loader.DefaultImageLoader;
import cn.minovel.lib.utils.ImageUtil;
import cn.mireno.milk.R;
import cn.mireno.milk.commom.FusionAction;
import cn.mireno.milk.modle.ChatMsgBean;
import cn.mireno.milk.module.im.xmpp.utils.audio.SpeexPlayer;
import cn.mireno.milk.module.user.ui.UserInfoActivity;
import cn.mireno.milk.utils.BitmapCache;
import cn.mireno.milk.utils.DateUtil;
import cn.mireno.milk.utils.FaceConversionUtil;
import cn.mireno.milk.utils.FileUtils;
import cn.mireno.milk.utils.StringUtil;
import cn.mireno.milk.view.ImageDragActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ChatMsgAdapter extends BaseAdapter {

	/**
	 * Row view types; getItemViewType returns one of these and they must stay below
	 * getViewTypeCount (2).
	 */
	public interface IMsgViewType {
		int IMVT_COM_MSG = 0;
		int IMVT_TO_MSG = 1;
	}

	private List<ChatMsgBean> list;
	private LayoutInflater mInflater;
	/**
	 * Cached in each row's tag; isComMsg records which of the two layouts the row was inflated
	 * from.
	 */
	static class ViewHolder {
		public TextView tvSendTime;
		public TextView tvContent;
		public TextView tvTime;
		public int isComMsg = 1;
		public ImageView iconView;
		public ImageView picture;
		private ImageView  audio_Image;
		private TextView error_hint;
		private ProgressBar processBar;
	}

	private DefaultImageLoader mImageLoader;
	private Context ctx;
	/**
	 * Image paths for the full-screen viewer; entries are added only for existing files,
	 * duplicates are skipped, and nothing is ever removed.
	 */
	private List<String> pathList = new ArrayList<String>();
	public ChatMsgAdapter(Context ctx, List<ChatMsgBean> list,
			DefaultImageLoader mImageLoader) {
		this.ctx = ctx;
		this.list = list;
		mInflater = LayoutInflater.from(ctx);
		this.mImageLoader = mImageLoader;
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).type == FusionAction.MessageType.IMAGE
						&& FileUtils.isFileExist(list.get(i).content)
						&& !pathList.contains(list.get(i).content)) {
					pathList.add(list.get(i).content);
				}
			}
		}
	}

	/**
	 * Replaces the message list but only adds to pathList; it does not call notifyDataSetChanged,
	 * so the caller must.
	 */
	public void setItemList(List<ChatMsgBean> list) {
		this.list = list;
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).type == FusionAction.MessageType.IMAGE
						&& !pathList.contains(list.get(i).content)
						&& FileUtils.isFileExist(list.get(i).content)) {
					pathList.add(list.get(i).content);
				}
			}
		}
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list == null ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		ChatMsgBean entity = list.get(position);

		// 1 selects the incoming (left) type; any other value selects the outgoing type. This
		// matches the layout choice in getView, so a recycled row always has the right layout.
		if (entity.isComMeg == 1) {
			return IMsgViewType.IMVT_COM_MSG;
		} else {
			return IMsgViewType.IMVT_TO_MSG;
		}

	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder = null;
		final ChatMsgBean entity = list.get(position);

		final int isComMsg = entity.isComMeg;
		final ViewHolder holder;
		// A new handler is created on each bind; it delays the playback icon reset after a clip
		// stops.
		final Handler handler = new Handler();

		if (convertView == null) {

			// Same test as getItemViewType, so a recycled convertView was inflated from the layout
			// this message needs.
			if (isComMsg == 1) {
				convertView = mInflater.inflate(
						R.layout.chatting_item_msg_text_left, null);
			} else {
				convertView = mInflater.inflate(
						R.layout.chatting_item_msg_text_right, null);

			}

			viewHolder = new ViewHolder();

			viewHolder.tvSendTime = (TextView) convertView
					.findViewById(R.id.tv_sendtime);
			viewHolder.tvContent = (TextView) convertView
					.findViewById(R.id.tv_chatcontent);
			viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
			viewHolder.isComMsg = isComMsg;
			viewHolder.iconView = (ImageView) convertView
					.findViewById(R.id.iv_userhead);
			viewHolder.picture = (ImageView) convertView
					.findViewById(R.id.chat_item_me_chatImage);
			viewHolder.audio_Image =  (ImageView) convertView
					.findViewById(R.id.audio_Image);
			viewHolder.error_hint= (TextView) convertView
					.findViewById(R.id.error_hint);
			viewHolder.processBar=(ProgressBar)convertView.findViewById(R.id.processBar);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();

		}

		SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		long time = 0;
		// If crtime does not fit "yyyy-MM-dd HH:mm:ss", the error is printed and time stays 0.
		try {
			time = sdf.parse(entity.crtime).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Formatted relative to the end of yesterday, with day granularity.
		viewHolder.tvSendTime.setText(DateUtil.dateChineseFormat(
				DateUtil.getYestadayEnd(), time, DateUtils.DAY_IN_MILLIS));

		holder = viewHolder;

		// A tap plays only content containing ".spx". It swaps in the playing icon, starts a new
		// player each time, and resets to the idle icon 50 ms after the player reports stop.
		viewHolder.audio_Image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (entity.content.contains(".spx")) {
					if(isComMsg==1){
						holder.audio_Image.setImageResource(R.drawable.audio_play_left);
					}else{
						holder.audio_Image.setImageResource(R.drawable.audio_play_right);
					}
					// 开始播放
					SpeexPlayer splayer = new SpeexPlayer(entity.content);
					splayer.startPlay();
					splayer.setOnPlayListener(new SpeexPlayer.OnPlayListener() {
						@Override
						public void onStop() {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if(isComMsg==1){
										holder.audio_Image.setImageResource(R.drawable.audio_play_left_3);
									}else{
										holder.audio_Image.setImageResource(R.drawable.audio_play_right_3);
									}

								}
							}, 50);
						}

						@Override
						public void onStart() {
						}

						@Override
						public void onProgressing(int progress) {
						}
					});
				}
			}
		});

		// Incoming rows load the message's picture; outgoing rows load userpic.
		if (isComMsg == 1) {
			mImageLoader.loadImage(viewHolder.iconView,
					entity.picture);
		} else {
			mImageLoader.loadImage(viewHolder.iconView,
					entity.userpic);

		}

		// Opens the profile of target for incoming rows or userid for outgoing ones, dropping the
		// first character, so "u42" is passed as "42".
		viewHolder.iconView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isComMsg == 1) {
					Intent intent = new Intent(ctx,
							UserInfoActivity.class);
					String id = entity.target;
					intent.putExtra("userid",
							id.substring(1, id.length()));
					ctx.startActivity(intent);
				} else {

					Intent intent = new Intent(ctx,
							UserInfoActivity.class);
					String id = entity.userid;
					intent.putExtra("userid",
							id.substring(1, id.length()));
					ctx.startActivity(intent);

				}
			}
		});


		// Each branch sets the visibility of the views it uses, because a recycled row may still
		// show another message type.
		switch (entity.type) {
		case FusionAction.MessageType.TEXT:

			viewHolder.picture.setVisibility(View.GONE);
			viewHolder.error_hint.setVisibility(View.GONE);
			viewHolder.audio_Image.setVisibility(View.GONE);
			viewHolder.tvContent.setVisibility(View.VISIBLE);
			SpannableString spannableString = FaceConversionUtil.getInstace()
					.getExpressionString(ctx, entity.content);
			viewHolder.tvContent.setText(spannableString);

			break;
		case FusionAction.MessageType.IMAGE:

			viewHolder.picture.setVisibility(View.VISIBLE);

			viewHolder.tvContent.setVisibility(View.GONE);
			viewHolder.error_hint.setVisibility(View.GONE);
			viewHolder.audio_Image.setVisibility(View.GONE);
			// Existing files are shown from the bitmap cache, rotated by the degree read from the
			// file. A tap opens the viewer with all known paths and this one as "position".
			if (FileUtils.isFileExist(entity.content)) {
				Bitmap bitmap = BitmapCache.getInstance().getBitmap(
						entity.content);
				int degree = ImageUtil.readPictureDegree(entity.content);
				bitmap = ImageUtil.rotaintBitmap(degree, bitmap);

				viewHolder.picture.setImageBitmap(bitmap);
				viewHolder.picture.setOnClickListener(new ImageView.OnClickListener(){

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ctx, ImageDragActivity.class);
						intent.putStringArrayListExtra("path",
								(ArrayList<String>) pathList);
						intent.putExtra("position", entity.content);
						ctx.startActivity(intent);
					}

				});
			} else {
					viewHolder.picture
							.setImageResource(R.drawable.empty_photo);
					viewHolder.picture.setOnClickListener(null); // 复用的行上别留着别的图片的点击
			}

			break;
		case FusionAction.MessageType.AUDIO:
			// A non-empty audio path shows only the play icon; an empty one shows the error hint
			// with blank text.
			if (!StringUtil.isNullOrEmpty(entity.content)) {
				viewHolder.error_hint.setVisibility(View.GONE);
				viewHolder.picture.setVisibility(View.GONE);
				viewHolder.tvContent.setVisibility(View.GONE);
				viewHolder.audio_Image.setVisibility(View.VISIBLE);
				viewHolder.tvContent.setText("");
			}else{
				viewHolder.picture.setVisibility(View.GONE);
				viewHolder.tvContent.setVisibility(View.VISIBLE);
				viewHolder.audio_Image.setVisibility(View.GONE);
				viewHolder.error_hint.setVisibility(View.VISIBLE);
				viewHolder.tvContent.setText("");
			}

			break;

		default:

			break;
		}
		
		// For outgoing rows, isSuccess 0 shows the error hint over whatever the type branch set,
		// and isShow controls the progress bar; incoming rows keep the type branch's result.
		if (isComMsg == 0) {
			if (entity.isSuccess == 0) {
				viewHolder.error_hint.setVisibility(View.VISIBLE);
			} else {
				viewHolder.error_hint.setVisibility(View.GONE);
			}
			if (entity.isShow) {
				viewHolder.processBar.setVisibility(View.VISIBLE);
			} else {
				viewHolder.processBar.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

}
