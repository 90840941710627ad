/*
 * Draws 27 index labels (A to Z, then #) stacked evenly down the view, and turns touches into
 * label picks. On each down or move, the touch's y is mapped to a slot. When the slot changes,
 * that label is reported to the listener, shown in the optional hint TextView and redrawn
 * highlighted. Lifting or cancelling clears the highlight and the background and hides the hint.
 * The choose field links touch handling to onDraw, which reads it to colour and bold the picked
 * label.
 */
package cn.mireno.milk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 通讯录右侧的A-Z字母索引条，按下的字母显示在中间的提示框中
 */
public class SideBar extends View {
	/** 索引字母 */
	private static final String[] b = { "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V",
			"W", "X", "Y", "Z", "#" };

	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	/** 当前选中的字母，-1表示未选中 */
	private int choose = -1;
	private Paint paint = new Paint();
	private TextView mTextDialog;

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 逻辑描述: 设置显示当前字母的提示框
	 */
	public void setTextView(TextView mTextDialog) {
		this.mTextDialog = mTextDialog;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		int width = getWidth();
		// Integer division: with a height of 550 px each slot is 20 px, and the 10 px left over
		// stay empty at the bottom.
		int singleHeight = height / b.length;
		float density = getResources().getDisplayMetrics().density;
		for (int i = 0; i < b.length; i++) {
			paint.reset();
			paint.setColor(i == choose ? Color.parseColor("#2BA245") : Color.parseColor("#666666"));
			paint.setAntiAlias(true);
			// 12 times density is 12 dp in pixels, for example 36 px at density 3.
			paint.setTextSize(12 * density);
			if (i == choose) {
				paint.setFakeBoldText(true);
			}
			// width / 2 is integer division done before the float subtraction, so a label is
			// centred to within half a pixel.
			float xPos = width / 2 - paint.measureText(b[i]) / 2;
			// Text is drawn on its baseline, so each label sits on the bottom edge of its slot;
			// label 0 sits at y = singleHeight.
			float yPos = singleHeight * i + singleHeight;
			canvas.drawText(b[i], xPos, yPos, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final float y = event.getY();
		final int oldChoose = choose;
		// Maps the touch's y to a slot using the exact height ratio. Example: y = 310 on a 540-px
		// view gives (int)(310 / 540 * 27) = 15, which is "P". Indexes outside 0 to 26 are dropped
		// by the check below.
		final int c = (int) (y / getHeight() * b.length);

		switch (action) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setBackgroundColor(Color.TRANSPARENT);
			// Resetting to -1 means the next press reports its letter even if it is the same one
			// as last time.
			choose = -1;
			invalidate();
			if (mTextDialog != null) {
				mTextDialog.setVisibility(View.INVISIBLE);
			}
			break;
		default:
			setBackgroundColor(Color.parseColor("#33000000"));
			// Reporting only when the slot changes means dragging within one slot calls the
			// listener once.
			if (oldChoose != c && c >= 0 && c < b.length) {
				if (onTouchingLetterChangedListener != null) {
					onTouchingLetterChangedListener.onTouchingLetterChanged(b[c]);
				}
				if (mTextDialog != null) {
					mTextDialog.setText(b[c]);
					mTextDialog.setVisibility(View.VISIBLE);
				}
				choose = c;
				invalidate();
			}
			break;
		}
		// Always returns true, so this view keeps the whole gesture until it ends, including moves
		// outside its bounds.
		return true;
	}

	/**
	 * 逻辑描述: 设置字母改变监听
	 */
	public void setOnTouchingLetterChangedListener(
			OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
	}

	/**
	 * 字母改变监听接口
	 */
	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}
}
