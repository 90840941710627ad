/*
 * Draws a CheckBox as a rounded track with a white circular thumb, at a preferred size of 52 by 30
 * dp. It keeps CheckBox's checked state and its tap-to-toggle behaviour. Each draw reads
 * isChecked() to pick the track colour and the side the thumb sits on.
 */
package cn.mireno.milk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * 开关按钮：点击切换开/关，开为绿色，关为灰色
 */
public class SwitchButton extends CheckBox {
	private static final int WIDTH_DP = 52;
	private static final int HEIGHT_DP = 30;

	private Paint mPaint;
	private RectF mRect;

	public SwitchButton(Context context) {
		super(context);
		init();
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mRect = new RectF();
		// With the check mark and the default background removed, onDraw does all the drawing; it
		// doesn't call super, so any text is not drawn either.
		setButtonDrawable(null);
		setBackgroundDrawable(null);
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// Redraws so that changes made from code, not just taps, update the colour and the thumb
		// position.
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// Rounds dp to px. At density 2.75, 52 dp is (int)(143 + 0.5) = 143 px and 30 dp is
		// (int)(82.5 + 0.5) = 83 px.
		int width = (int) (WIDTH_DP * density + 0.5f);
		int height = (int) (HEIGHT_DP * density + 0.5f);
		// resolveSize keeps these sizes unless the parent sets an exact size or offers less room.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float width = getWidth();
		float height = getHeight();
		float radius = height / 2;
		// 底色
		mPaint.setColor(isChecked() ? Color.parseColor("#2BA245") : Color.parseColor("#CCCCCC"));
		mRect.set(0, 0, width, height);
		canvas.drawRoundRect(mRect, radius, radius, mPaint);
		// 圆形滑块
		float thumbRadius = radius - 2 * getResources().getDisplayMetrics().density;
		// The thumb is 2 dp smaller than half the height, leaving a 2 dp rim of track around it;
		// its centre sits one radius in from the left or right end.
		float cx = isChecked() ? width - radius : radius;
		mPaint.setColor(Color.WHITE);
		canvas.drawCircle(cx, radius, thumbRadius, mPaint);
	}
}
