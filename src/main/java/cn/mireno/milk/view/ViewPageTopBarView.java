/*
 * Builds a tab bar of up to five title labels and an indicator image that slides between
 * equal-width slots. Construction inflates one of two layouts, depending on whether the view's tag
 * is the string "2". It then fills five placeholder titles through setTotalTitle and wires each
 * label's click to setCurrentPos with that label's index. setTotalTitle sizes the indicator to an
 * equal share of the screen width and stores that share in moveImgWidth. setCurrentPos uses that
 * share and mCurrPos to slide the indicator, recolours the labels and notifies the registered
 * OnBarChangedListener.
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

public class ViewPageTopBarView extends LinearLayout
{
    private View mView;
    private WindowManagerUtil windowUtil;
    private AnimationUtil animationUtil;

    /**
     * Labels and indicator are public and looked up by id in the inflated layout; tv_name1 to
     * tv_name5 stand for positions 0 to 4.
     */
    public TextView tv_name1, tv_name2, tv_name3, tv_name4, tv_name5;
    public ImageView iv_img;

    private Context mContext;
    private LayoutInflater layoutInflater;
    /**
     * mCurrPos is the last selected index and the start point of the next slide; moveImgWidth is
     * the pixel width of one slot.
     */
    private int mCurrPos = 0;
    private int moveImgWidth;
    private List<String> mtitleNames;
    /**
     * styleObj holds the tag read at construction; the string "2" switches the layout and the text
     * colours everywhere.
     */
    private Object styleObj;

    public void setOnBarChangedListener(OnBarChangedListener barChangedListener) {
		// Only one listener is held, so a new call replaces the previous one.
		this.barChangedListener = barChangedListener;
	}

	public ViewPageTopBarView(Context context) {
		super(context);
		this.mContext = context;
        initView();
        initListener();
	}
	
	public ViewPageTopBarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.mContext = context;
        // In the layout editor nothing is inflated or wired, and every label and iv_img stays
        // null.
        if (!isInEditMode()) {
            initView();
            initListener();
        }
	}

	private void initView()
	{
        int defalutLayout = R.layout.viewpage_title_bar;
        // getTag returns the tag already read from the XML attributes; a tag set in code later
        // changes neither the layout nor the colours.
        styleObj = getTag();
        if((styleObj != null) && styleObj.equals("2")) {
            defalutLayout = R.layout.viewpage_title_bar_style;
        }
        layoutInflater = LayoutInflater.from(mContext);
        // The layout is inflated without a parent and then added, so its root layout parameters
        // are dropped and addView applies the LinearLayout defaults.
        mView = layoutInflater.inflate(defalutLayout, null);
        tv_name1 = (TextView) mView.findViewById(R.id.tv_name1);
        tv_name2 = (TextView) mView.findViewById(R.id.tv_name2);
        tv_name3 = (TextView) mView.findViewById(R.id.tv_name3);
        tv_name4 = (TextView) mView.findViewById(R.id.tv_name4);
        tv_name5 = (TextView) mView.findViewById(R.id.tv_name5);
        iv_img = (ImageView) mView.findViewById(R.id.iv_img);
        addView(mView);
        // windowUtil must exist before the setTotalTitle call below, which divides its screen
        // width by the title count.
        windowUtil = new WindowManagerUtil(mContext);
        animationUtil = new AnimationUtil();
        Matrix matrix = new Matrix();
        matrix.postTranslate(0, 0);
        iv_img.setImageMatrix(matrix);
        mtitleNames = new ArrayList<String>();
        // Five placeholders keep every label visible until a caller passes real titles to
        // setTotalTitle.
        mtitleNames.add("标题1");
        mtitleNames.add("标题2");
        mtitleNames.add("标题3");
        mtitleNames.add("标题4");
        mtitleNames.add("标题5");
        setTotalTitle(mtitleNames);
        // Position 0 starts selected, but only its style 2 colour and the segment backgrounds are
        // set here. setCurrentPos is not called, so no listener fires and no animation runs.
        mCurrPos = 0;
        if(styleObj != null && styleObj.equals("2")){
            tv_name1.setTextColor(getResources().getColor(R.color.bartext_pre_style2));
        }
        // Only the first three labels get segment backgrounds: left, middle and right.
        tv_name1.setBackgroundResource(R.drawable.btn_order_white_left);
        tv_name2.setBackgroundResource(R.drawable.btn_order_border_middle);
        tv_name3.setBackgroundResource(R.drawable.btn_order_border_right);
    }

    private void initListener() {
        // Each click passes the label's fixed index, so clicking the current tab again still runs
        // the slide in place and notifies the listener.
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
        tv_name3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentPos(2);
            }
        });
        tv_name4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentPos(3);
            }
        });
        tv_name5.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentPos(4);
            }
        });
    }

    public void setTotalTitle(List<String> titleNames)
	{
		int barTotalNum = titleNames.size();
		// The width is changed through the indicator's existing layout params, which come from the
		// inflated layout.
		ViewGroup.LayoutParams param = iv_img.getLayoutParams();
		// 根据头部 标题数量自动 调整 图标的宽度
		param.width = windowUtil.getScreenWidth() / barTotalNum;
		moveImgWidth = windowUtil.getScreenWidth() / barTotalNum;
		iv_img.setLayoutParams(param);
		// All labels are hidden first, then the first barTotalNum are shown with titles in list
		// order. A list longer than five leaves every label hidden, while the indicator is still
		// sized for the full count.
		tv_name1.setVisibility(View.GONE);
		tv_name2.setVisibility(View.GONE);
		tv_name3.setVisibility(View.GONE);
		tv_name4.setVisibility(View.GONE);
		tv_name5.setVisibility(View.GONE);
		if (barTotalNum == 1)
		{
			tv_name1.setVisibility(View.VISIBLE);
			tv_name1.setText(titleNames.get(0));
		}
		else if (barTotalNum == 2)
		{
			tv_name1.setVisibility(View.VISIBLE);
			tv_name2.setVisibility(View.VISIBLE);
			tv_name1.setText(titleNames.get(0));
			tv_name2.setText(titleNames.get(1));

		}
		else if (barTotalNum == 3)
		{
			tv_name1.setVisibility(View.VISIBLE);
			tv_name2.setVisibility(View.VISIBLE);
			tv_name3.setVisibility(View.VISIBLE);
			tv_name1.setText(titleNames.get(0));
			tv_name2.setText(titleNames.get(1));
			tv_name3.setText(titleNames.get(2));

		}
		else if (barTotalNum == 4)
		{
			tv_name1.setVisibility(View.VISIBLE);
			tv_name2.setVisibility(View.VISIBLE);
			tv_name3.setVisibility(View.VISIBLE);
			tv_name4.setVisibility(View.VISIBLE);
			tv_name1.setText(titleNames.get(0));
			tv_name2.setText(titleNames.get(1));
			tv_name3.setText(titleNames.get(2));
			tv_name4.setText(titleNames.get(3));

		}
		else if (barTotalNum == 5)
		{
			tv_name1.setVisibility(View.VISIBLE);
			tv_name2.setVisibility(View.VISIBLE);
			tv_name3.setVisibility(View.VISIBLE);
			tv_name4.setVisibility(View.VISIBLE);
			tv_name5.setVisibility(View.VISIBLE);
			tv_name1.setText(titleNames.get(0));
			tv_name2.setText(titleNames.get(1));
			tv_name3.setText(titleNames.get(2));
			tv_name4.setText(titleNames.get(3));
			tv_name5.setText(titleNames.get(4));
		}
	}
	/**
	 * 设置当前点击的位置
	 * @param currPos
     */
	public void setCurrentPos(int currPos)
	{
		// Every label first returns to the normal colour, or the style 2 normal colour, so only
		// the chosen label ends up highlighted.
		tv_name1.setTextColor(getResources().getColor(R.color.bartext_nor));
		tv_name2.setTextColor(getResources().getColor(R.color.bartext_nor));
		tv_name3.setTextColor(getResources().getColor(R.color.bartext_nor));
		tv_name4.setTextColor(getResources().getColor(R.color.bartext_nor));
		tv_name5.setTextColor(getResources().getColor(R.color.bartext_nor));
        if((styleObj != null) && styleObj.equals("2")){
            tv_name1.setTextColor(getResources().getColor(R.color.bartext_nor_style2));
            tv_name2.setTextColor(getResources().getColor(R.color.bartext_nor_style2));
            tv_name3.setTextColor(getResources().getColor(R.color.bartext_nor_style2));
            tv_name4.setTextColor(getResources().getColor(R.color.bartext_nor_style2));
            tv_name5.setTextColor(getResources().getColor(R.color.bartext_nor_style2));
        }
		if (currPos == 0)
		{
			// The slide goes from the old slot offset to the new one, for example 0 to 720 when
			// moving from position 0 to 2 with 360 px slots. mCurrPos is updated only after this
			// call, so the old start point is used.
			iv_img.startAnimation(animationUtil.setTranslate(mCurrPos * moveImgWidth, moveImgWidth * currPos, 0, 0, 200, 0));
			mCurrPos = currPos;
			tv_name1.setTextColor(getResources().getColor(R.color.bartext_pre));
            if((styleObj != null) && styleObj.equals("2")){
                tv_name1.setTextColor(getResources().getColor(R.color.bartext_pre_style2));
            }
			tv_name1.setBackgroundResource(R.drawable.btn_order_white_left);
			tv_name2.setBackgroundResource(R.drawable.btn_order_border_middle);
			tv_name3.setBackgroundResource(R.drawable.btn_order_border_right);

		}
		else if (currPos == 1)
		{
			iv_img.startAnimation(animationUtil.setTranslate(mCurrPos * moveImgWidth, moveImgWidth * currPos, 0, 0, 200, 0));
			mCurrPos = currPos;
			tv_name2.setTextColor(getResources().getColor(R.color.bartext_pre));
            if((styleObj != null) && styleObj.equals("2")){
                tv_name2.setTextColor(getResources().getColor(R.color.bartext_pre_style2));
            }
            // The chosen label among the first three gets the white segment variant, and the
            // others get the border variant.
            tv_name2.setBackgroundResource(R.drawable.btn_order_white_middle);
			tv_name1.setBackgroundResource(R.drawable.btn_order_border_left);
			tv_name3.setBackgroundResource(R.drawable.btn_order_border_right);
		}
		else if (currPos == 2)
		{
			iv_img.startAnimation(animationUtil.setTranslate(mCurrPos * moveImgWidth, moveImgWidth * currPos, 0, 0, 200, 0));
			mCurrPos = currPos;
			tv_name3.setTextColor(getResources().getColor(R.color.bartext_pre));
            if((styleObj != null) && styleObj.equals("2")){
                tv_name3.setTextColor(getResources().getColor(R.color.bartext_pre_style2));
            }
            tv_name3.setBackgroundResource(R.drawable.btn_order_white_right);
			tv_name2.setBackgroundResource(R.drawable.btn_order_border_middle);
			tv_name1.setBackgroundResource(R.drawable.btn_order_border_left);
		}
		else if (currPos == 3)
		{
			iv_img.startAnimation(animationUtil.setTranslate(mCurrPos * moveImgWidth, moveImgWidth * currPos, 0, 0, 200, 0));
			mCurrPos = currPos;
			tv_name4.setTextColor(getResources().getColor(R.color.bartext_pre));
            if((styleObj != null) && styleObj.equals("2")){
                tv_name4.setTextColor(getResources().getColor(R.color.bartext_pre_style2));
            }
			// Positions 3 and 4 have no segment background of their own, so all three segmented
			// labels return to border backgrounds.
			tv_name1.setBackgroundResource(R.drawable.btn_order_border_left);
			tv_name2.setBackgroundResource(R.drawable.btn_order_border_middle);
			tv_name3.setBackgroundResource(R.drawable.btn_order_border_right);
		}
		else if (currPos == 4)
		{
			iv_img.startAnimation(animationUtil.setTranslate(mCurrPos * moveImgWidth, moveImgWidth * currPos, 0, 0, 200, 0));
			mCurrPos = currPos;
			tv_name5.setTextColor(getResources().getColor(R.color.bartext_pre));
            if((styleObj != null) && styleObj.equals("2")){
                tv_name5.setTextColor(getResources().getColor(R.color.bartext_pre_style2));
            }
			tv_name1.setBackgroundResource(R.drawable.btn_order_border_left);
			tv_name2.setBackgroundResource(R.drawable.btn_order_border_middle);
			tv_name3.setBackgroundResource(R.drawable.btn_order_border_right);
		}

		// The listener is called for any index. A value outside 0 to 4 only resets the colours and
		// leaves mCurrPos and the indicator unchanged.
		if(barChangedListener != null){
			barChangedListener.onChangedPos(currPos);
		}
	}
    public interface OnBarChangedListener{
        void onChangedPos(int pos);
    }
    /**
     * Null until a listener is set; setCurrentPos checks for null before calling it.
     */
    public OnBarChangedListener barChangedListener ;
}
