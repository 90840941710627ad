/*
 * Draws a two-tab title bar: it inflates one of two layouts chosen by the view's tag, shows up to
 * two titles, and slides a selection image under the chosen tab. initView must run before
 * initListener and setTotalTitle, because both use the views it looks up. A tap on either title
 * goes through setCurrentPos, which recolors the texts, swaps the left/right backgrounds, animates
 * the image from the old tab offset to the new one, and then notifies the registered listener.
 * mCurrPos keeps the last selected tab between calls and serves as the animation's start point.
 */
package cn.mireno.milk.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.mireno.milk.R;
import cn.mireno.milk.utils.AnimationUtil;
import cn.mireno.milk.utils.WindowManagerUtil;

import java.util.ArrayList;
import java.util.List;

public class MessageViewPageTitle extends LinearLayout {

	private LayoutInflater layoutInflater;
	private View mView;
	public TextView tv_name1, tv_name2;
	private Context mContext;
	private int mCurrPos = 0;
	private AnimationUtil animationUtil;
	private WindowManagerUtil windowUtil;
	private List<String> mtitleNames;
	public ImageView iv_img;
	private int moveImgWidth;
	public OnMessageBarChangedListener messageBarChangedListener ;
	public void setOnMessageBarChangedListener(OnMessageBarChangedListener l){
		messageBarChangedListener = l;
	}
	public MessageViewPageTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		if (isInEditMode()) {
			return;
		}
		initView();
		initListener();
	}
	/**
	 * Holds the view tag. When it equals "2", the topbar layout and the style2 colors are used. A
	 * tag set in XML is already applied by the super constructor. The one-argument constructor
	 * leaves it null and so gets the default look.
	 */
	private Object styleObj;
	private void initView() {
		int defaultLayout = R.layout.message_viewpage_title_defaults;
		//get tag
		styleObj = getTag();
		if(styleObj!=null && styleObj.equals("2")){
			defaultLayout = R.layout.message_viewpage_topbar;
		}
		layoutInflater = LayoutInflater.from(mContext);
		mView = layoutInflater.inflate(defaultLayout, null);
		tv_name1 = (TextView) mView.findViewById(R.id.tv_name1);
		tv_name2 = (TextView) mView.findViewById(R.id.tv_name2);
		iv_img = (ImageView) mView.findViewById(R.id.iv_img);
		addView(mView);

		windowUtil = new WindowManagerUtil(mContext);
		animationUtil = new AnimationUtil();
		Matrix matrix = new Matrix();
		matrix.postTranslate(0, 0);
		iv_img.setImageMatrix(matrix);

		mtitleNames = new ArrayList<String>();
		mtitleNames.add("标题1");
		mtitleNames.add("标题2");

		// Two default titles make both tabs visible and the indicator half the screen wide until a
		// caller sets its own titles.
		setTotalTitle(mtitleNames);
		mCurrPos = 0;
		if(styleObj!=null && styleObj.equals("2")){
			tv_name1.setTextColor(getResources().getColor(R.color.bartext_pre_style2));
		}
		tv_name1.setBackgroundResource(R.drawable.btn_order_white_left);
		tv_name2.setBackgroundResource(R.drawable.btn_order_border_right);
	}

	private void initListener() {
		tv_name1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setCurrentPos(0);
			}
		});
		tv_name2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setCurrentPos(1);
			}
		});
	}

	public void setTotalTitle(List<String> titleNames) {
		int barTotalNum = titleNames.size();
		// 初始化显示图片的大小
		ViewGroup.LayoutParams param = iv_img.getLayoutParams();
		// Indicator width and move step are each one share of the screen width. With a 1080 px
		// screen and two titles both are 540, so tab 1 sits at x = 540. An empty list makes the
		// integer division throw ArithmeticException.
		param.width = windowUtil.getScreenWidth() / barTotalNum;
		moveImgWidth = windowUtil.getScreenWidth() / barTotalNum;
		iv_img.setLayoutParams(param);

		// Both titles are hidden first, so only a count of one or two shows anything; a list of
		// three or more leaves both hidden.
		tv_name1.setVisibility(View.GONE);
		tv_name2.setVisibility(View.GONE);
		if (barTotalNum == 1) {
			tv_name1.setVisibility(View.VISIBLE);
			tv_name1.setText(titleNames.get(0));
		} else if (barTotalNum == 2) {
			tv_name1.setVisibility(View.VISIBLE);
			tv_name2.setVisibility(View.VISIBLE);
			tv_name1.setText(titleNames.get(0));
			tv_name2.setText(titleNames.get(1));
		}
	}

	public void setCurrentPos(int currPos) {

		// Both texts are reset to the normal color, or the style2 variant when tagged "2", before
		// the selected one is highlighted below.
		tv_name1.setTextColor(this.getResources().getColor(R.color.bartext_nor));
		tv_name2.setTextColor(this.getResources().getColor(R.color.bartext_nor));
		if(styleObj!=null && styleObj.equals("2")){
			tv_name1.setTextColor(this.getResources().getColor(R.color.bartext_nor_style2));
			tv_name2.setTextColor(this.getResources().getColor(R.color.bartext_nor_style2));
		}

		// The start offset uses mCurrPos before it is overwritten. Going from tab 0 to tab 1 with
		// a 540 px step animates from 0 to 540. Values other than 0 or 1 select nothing but still
		// reach the listener.
		if (currPos == 0) {
			iv_img.startAnimation(animationUtil.setTranslate(mCurrPos
					* moveImgWidth , moveImgWidth * currPos, 0, 0,
					50 * 4l, 0));
			mCurrPos = currPos;
			tv_name1.setTextColor(this.getResources().getColor(R.color.bartext_pre));
			if(styleObj!=null && styleObj.equals("2")){
				tv_name1.setTextColor(this.getResources().getColor(R.color.bartext_pre_style2));
			}
			tv_name1.setBackgroundResource(R.drawable.btn_order_white_left);
			tv_name2.setBackgroundResource(R.drawable.btn_order_border_right);
			
		} else if (currPos == 1) {
			iv_img.startAnimation(animationUtil.setTranslate(mCurrPos
					* moveImgWidth, moveImgWidth * currPos, 0, 0,
					50 * 4l, 0));
			mCurrPos = currPos;
			tv_name2.setTextColor(this.getResources().getColor(R.color.bartext_pre));
			if(styleObj!=null && styleObj.equals("2")){
				tv_name2.setTextColor(this.getResources().getColor(R.color.bartext_pre_style2));
			}
			tv_name2.setBackgroundResource(R.drawable.btn_order_white_right);
			tv_name1.setBackgroundResource(R.drawable.btn_order_border_left);
		}
		
		// The listener is called after the view updates, even when the same tab is tapped again.
		if(messageBarChangedListener!=null){
			messageBarChangedListener.onMessageChangedPos(currPos);
		}
	}
	
	public MessageViewPageTitle(Context context) {
		super(context);
		mContext = context;
		initView();
		initListener();
	}

	public interface OnMessageBarChangedListener{
		void onMessageChangedPos(int currPos);
	}
	
	
}
