/*
 * Chat input bar that switches between an emoji grid and a panel of camera and picture buttons. It
 * reports panel and input events through two static listeners. onFinishInflate looks up the child
 * views by id and wires their clicks, so the inflated layout must contain all of them. The emoji
 * list is loaded only when the emoji button opens the grid; the grid's item clicks and FaceAdapter
 * both read it from the shared emojis field. Opening either panel hides the other.
 */
package cn.mireno.milk.module.im.ui;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.mireno.milk.R;
import cn.mireno.milk.module.contact.adapter.OnRefreshViewListener;
import cn.mireno.milk.module.contact.adapter.OnRefreshViewListener2;
import cn.mireno.milk.utils.FaceConversionUtil;

import java.util.List;

/**
 * 聊天输入栏: 表情面板和"+"面板(拍照、图片)
 * 
 */
public class FaceRelativeLayout extends RelativeLayout implements View.OnClickListener {

	/** 拍照(0)、图片(1) */
	private static OnRefreshViewListener onRefreshViewListener;
	/** 面板打开("chatmoji"、"other")、点击输入框("contentview") */
	private static OnRefreshViewListener2 onRefreshViewListener2;

	private EditText et_sendmessage;
	private GridView faceGrid;
	private View otherPanel;
	/**
	 * Null until the emoji grid is first opened; the adapter and the item click handler both index
	 * into it.
	 */
	private List<FaceConversionUtil.ChatEmoji> emojis;

	public FaceRelativeLayout(Context context) {
		super(context);
	}

	public FaceRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FaceRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Static, so one listener is shared by every instance, and each call replaces the previous
	 * one.
	 */
	public static void setOnRefreshViewListener(OnRefreshViewListener listener) {
		onRefreshViewListener = listener;
	}

	public static void setOnListener2(OnRefreshViewListener2 listener) {
		onRefreshViewListener2 = listener;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		et_sendmessage = (EditText) findViewById(R.id.et_sendmessage);
		faceGrid = (GridView) findViewById(R.id.face_grid);
		otherPanel = findViewById(R.id.ll_other);
		findViewById(R.id.btn_face).setOnClickListener(this);
		findViewById(R.id.btn_other).setOnClickListener(this);
		findViewById(R.id.btn_camera).setOnClickListener(this);
		findViewById(R.id.btn_picture).setOnClickListener(this);

		et_sendmessage.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Fires on each touch-down in the input box and sends the listener the key
				// "contentview".
				if (event.getAction() == MotionEvent.ACTION_DOWN && onRefreshViewListener2 != null) {
					onRefreshViewListener2.onRefreshView2("contentview");
				}
				// Returning false lets the EditText handle the touch as well, so focus and cursor
				// placement still work.
				return false;
			}
		});

		faceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FaceConversionUtil.ChatEmoji emoji = emojis.get(position);
				SpannableString spannableString = FaceConversionUtil.getInstace().getExpressionString(getContext(),
						emoji.getCharacter());
				Editable text = et_sendmessage.getText();
				// getSelectionStart returns -1 when the box has no selection, so it is clamped to
				// 0 and the emoji is inserted at the front. Otherwise the emoji goes in at the
				// cursor; with the cursor at 5 in "hello", it is appended.
				int start = Math.max(et_sendmessage.getSelectionStart(), 0);
				text.insert(start, spannableString);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_face:
			// A second tap on the emoji button closes the grid without notifying the listener.
			if (faceGrid.getVisibility() == View.VISIBLE) {
				faceGrid.setVisibility(View.GONE);
				break;
			}
			// 语音输入时先切回文字输入
			if (et_sendmessage.getVisibility() != View.VISIBLE) {
				// Simulates a tap on iv_keyboard so that its own click handling runs before the
				// grid appears.
				findViewById(R.id.iv_keyboard).performClick();
			}
			emojis = FaceConversionUtil.getInstace().getEmojiList();
			// A new adapter is set on every opening, so the grid shows the list just fetched.
			faceGrid.setAdapter(new FaceAdapter());
			otherPanel.setVisibility(View.GONE);
			faceGrid.setVisibility(View.VISIBLE);
			if (onRefreshViewListener2 != null) {
				onRefreshViewListener2.onRefreshView2("chatmoji");
			}
			break;
		case R.id.btn_other:
			if (otherPanel.getVisibility() == View.VISIBLE) {
				otherPanel.setVisibility(View.GONE);
				break;
			}
			// The other panel is closed first, keeping the two panels mutually exclusive.
			faceGrid.setVisibility(View.GONE);
			otherPanel.setVisibility(View.VISIBLE);
			if (onRefreshViewListener2 != null) {
				onRefreshViewListener2.onRefreshView2("other");
			}
			break;
		case R.id.btn_camera:
			// Both panels are closed before the camera (0) or picture (1) callback runs.
			hideFaceView();
			if (onRefreshViewListener != null) {
				onRefreshViewListener.OnRefreshView(0);
			}
			break;
		case R.id.btn_picture:
			hideFaceView();
			if (onRefreshViewListener != null) {
				onRefreshViewListener.OnRefreshView(1);
			}
			break;
		}
	}

	/**
	 * 逻辑描述: 隐藏表情面板和"+"面板
	 * 
	 * @return 是否有面板被隐藏
	 */
	public boolean hideFaceView() {
		// Computed before hiding, so the result says whether this call changed anything; false
		// means both panels were already closed.
		boolean shown = faceGrid.getVisibility() == View.VISIBLE || otherPanel.getVisibility() == View.VISIBLE;
		faceGrid.setVisibility(View.GONE);
		otherPanel.setVisibility(View.GONE);
		return shown;
	}

	/**
	 * 表情面板适配器
	 */
	private class FaceAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return emojis.size();
		}

		@Override
		public Object getItem(int position) {
			return emojis.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells are reused as ImageViews, and only new cells are sized. The size is
			// 32 dp truncated to pixels, e.g. 48 at density 1.5 and 96 at density 3.0.
			ImageView imageView = (ImageView) convertView;
			if (imageView == null) {
				int size = (int) (32 * getResources().getDisplayMetrics().density);
				imageView = new ImageView(getContext());
				imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			// The emoji's getId value is used as a drawable resource id.
			imageView.setImageResource(emojis.get(position).getId());
			return imageView;
		}
	}
}
