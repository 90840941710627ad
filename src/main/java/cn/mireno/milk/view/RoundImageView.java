/*
 * Shows a bitmap either clipped to a rounded rectangle or inset inside a frame with rounded
 * corners. The constructor reads the frame attributes, and init derives the corner geometry from
 * them and prebuilds four quarter-ring corner bitmaps. onDraw then calls withFrame or
 * withoutFrame, depending on the withFrame attribute. Both paths rescale mSrcBitmap to the target
 * size and store the result back, so a later draw at the same size reuses it. The custom drawing
 * happens only after setSrcDrawable or setSrcBitmap has supplied a bitmap that is not recycled;
 * super.onDraw still draws any drawable set on the ImageView.
 */
package cn.mireno.milk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import cn.mireno.milk.R;

public class RoundImageView extends ImageView {

    /**
     * 画笔，padding，描画集合，弧度半径，四个弧度图，默认图片  资源,边框颜色
     */
	private Paint mPaint;
	/**
	 * mAngleRadius is the corner offset times the square root of two, and mPaddingEdge is how far
	 * it exceeds the offset; that padding is both the frame thickness and the inset of the
	 * picture.
	 */
	private double mPaddingEdge,mAngleRadius;
	private Bitmap mLTBitmap,mRTBitmap,mRBBitmap,mLBBitmap;
	private Bitmap mSrcBitmap;
	private Drawable mDefaultDrawable;
	/**
	 * mAngleOffset comes from the frameAngleOffset attribute in pixels and fixes all frame
	 * geometry; mBigRectLength and mSmallRectLenght are the diameters of the outer and inner
	 * corner ovals.
	 */
	private int mAngleOffset,mBigRectLength,mSmallRectLenght, mFrameColor;
	/**
	 * withFrame reuses mRectF for each straight edge, so no rectangle is allocated per edge;
	 * mBigRectF and mSmallRectF are the outer and inner ovals of the corner arcs.
	 */
	private RectF mRectF,mBigRectF,mSmallRectF;
	private Context mContext;
	private boolean mWithFrame;

    // 重置新图片
	public void setSrcDrawable(int resId) {
		// decodeResource returns null when the resource cannot be decoded; the previous bitmap is
		// then replaced by null and no redraw is requested.
		mSrcBitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
		if (mSrcBitmap != null)
			invalidate();
	}
	// 重置新图片
	public void setSrcBitmap(Bitmap bitmap) {
		// A null bitmap is ignored and the current one is kept.
		if(bitmap != null){
			mSrcBitmap = bitmap;
			invalidate();
		}
	}

	// 初始化
	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.roundImageView);
		mDefaultDrawable = a.getDrawable(R.styleable.roundImageView_defaultImage);
		// When the attribute is absent, the default of 8 is taken as pixels, not dp.
		mAngleOffset = a.getDimensionPixelOffset(R.styleable.roundImageView_frameAngleOffset, 8);
		mFrameColor = a.getColor(R.styleable.roundImageView_frameColor, 0xFFFFFFFF);
		mWithFrame = a.getBoolean(R.styleable.roundImageView_withFrame, false);
		a.recycle();
		// init must run after the attributes are read, because it uses mAngleOffset and
		// mFrameColor.
		init();
	}
	public RoundImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public RoundImageView(Context context) {
		this(context, null);
	}

	private void init() {
		mPaint = new Paint();
		mRectF = new RectF();
		mPaint.setAntiAlias(true);  
		mPaint.setColor(mFrameColor);

		// With offset 8, the radius is about 11.31 and the padding about 3.31. The big bitmap is
		// then 22 px square and the small oval spans 3 to 19, so both ovals share the centre
		// 11,11.
		mAngleRadius = Math.sqrt(mAngleOffset * mAngleOffset + mAngleOffset * mAngleOffset);
		mPaddingEdge = mAngleRadius - mAngleOffset;

		mBigRectLength = (int) (mAngleRadius * 2);
		mSmallRectLenght = mAngleOffset * 2;

		mBigRectF = new RectF(0, 0, mBigRectLength, mBigRectLength);
		mSmallRectF = new RectF((int)mPaddingEdge, (int)mPaddingEdge, (int)mPaddingEdge + mSmallRectLenght, (int)mPaddingEdge + mSmallRectLenght);

		mLTBitmap = getArcAngle(-180, 90);
		mRTBitmap = getArcAngle(-90, 90);
		mRBBitmap = getArcAngle(0, 90);
		mLBBitmap = getArcAngle(90, 90);
		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The measured size is the full drawing area; padding set on the view is not taken into
		// account.
		int height = this.getMeasuredHeight();
		int width = this.getMeasuredWidth();
		if(mSrcBitmap != null && !mSrcBitmap.isRecycled()){
			if(mWithFrame){
				withFrame(canvas, width, height);
			}else {
				withoutFrame(canvas, width, height);
			}
		}
	}
	// 没有边框,直接裁剪成圆角矩形
	private void withoutFrame(Canvas canvas, int width, int height) {
		
		// The rescaled bitmap replaces mSrcBitmap, so at the same size the next draw gets it back
		// unchanged from reSizeBitmap.
		mSrcBitmap = reSizeBitmap(mSrcBitmap, width, height);
		 
		// A new ARGB_8888 bitmap the size of the view is allocated on every draw to hold the
		// clipped result.
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); 
	    Canvas c = new Canvas(output);
	    c.drawARGB(0, 0, 0, 0); 

	    final int color = 0xff000000; 
	    final Paint paint = new Paint(); 
	    paint.setAntiAlias(true); 
	    paint.setColor(color); 

	    final Rect rect = new Rect(0, 0, width, height);
	    final RectF rectF = new RectF(0, 0, width, height); 
	    // The corner radius here is fixed at 14 px and does not follow the frame offset attribute.
	    final float roundPx = 14;
	    c.drawRoundRect(rectF, roundPx, roundPx, paint); 

	    // SRC_IN keeps the picture only where the rounded rectangle already has alpha, so the
	    // rectangle must be drawn first. The same rect serves as source and destination because
	    // the bitmap was just scaled to exactly width by height.
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN)); 
	    c.drawBitmap(mSrcBitmap, rect, rect, paint); 

	    canvas.drawBitmap(output, 0, 0, mPaint); 
	}

	//带边框的View
	private void withFrame(Canvas canvas, int width, int height) {

		//重新计算sourceBitmap的尺寸
		Bitmap resizeBitmap = reSizeBitmap(mSrcBitmap, width - (int)(mPaddingEdge * 2), height - (int)(mPaddingEdge * 2));
		// Example: a 100 by 100 view with offset 8 gives padding 3. The picture is scaled to 94 by
		// 94 and drawn at 3,3, which leaves a 3 px band for the frame.
		mSrcBitmap = resizeBitmap;

		//画图片
		canvas.drawBitmap(resizeBitmap, (int)mPaddingEdge, (int)mPaddingEdge, null);   

		// 画左上角弧度
		if(mLTBitmap == null){
			mLTBitmap = getArcAngle(-180, 90);
		}
		canvas.drawBitmap(mLTBitmap, 0, 0, mPaint);

		// 画顶部的边框
		mRectF.set((int)mAngleRadius, 0, width - (int)mAngleRadius, (int)mPaddingEdge);
		// In that example the top edge runs from x 11 to 89, between the corner bitmaps, and is
		// padding tall.
		canvas.drawRect(mRectF, mPaint);

		// 画右上角弧度
		if(mRTBitmap == null){
			mRTBitmap = getArcAngle(-90, 90);
		}
		// The right corners sit at width minus the truncated diameter, which is 78 for a 100 px
		// view. This equals the corner bitmap size of 22, so the bitmap meets the view edge
		// exactly.
		canvas.drawBitmap(mRTBitmap, width - (int)(mAngleRadius * 2), 0, mPaint);

		// 画右边的边框
		mRectF.set(width - (int)mPaddingEdge, (int)mAngleRadius, width, height - (int)mAngleRadius);
		canvas.drawRect(mRectF, mPaint);

		// 画右边-底部弧度
		if(mRBBitmap == null){
			mRBBitmap = getArcAngle(0, 90);
		}
		canvas.drawBitmap(mRBBitmap, width - (int)(mAngleRadius * 2), height - (int)(mAngleRadius * 2), mPaint);

		// 底部的边框
		mRectF.set((int)mAngleRadius, height - (int)mPaddingEdge, width - (int)mAngleRadius, height);
		canvas.drawRect(mRectF, mPaint);

		// 左下角-底部弧度
		if(mLBBitmap == null){
			mLBBitmap = getArcAngle(90, 90);
		}
		canvas.drawBitmap(mLBBitmap, 0, height - (int)(mAngleRadius * 2), mPaint);

		// 左边边框 
		mRectF.set(0, (int)mAngleRadius, (int)mPaddingEdge, height - (int)mAngleRadius);
		canvas.drawRect(mRectF, mPaint);
	}
	
	/**
	 * 绘制弧度:
	 * 先画大扇形，再用DST_OUT剔除内侧的小扇形，得到边框的一个角
	 * 起始角度(startAngle)：以X轴正向为基准，顺时针运动
	 * 左上角为-180；右上角为-90；右下角为0；左下角为90
	 * @param startAngle 起始角度
	 * @param endAngle 扫过的角度
	 * @return 四个中之一的弧度图
	 */
	private Bitmap getArcAngle(int startAngle, int endAngle) {
		// The bitmap starts fully transparent, so everything outside the sector stays see-through.
		Bitmap bitmap = Bitmap.createBitmap(mBigRectLength, mBigRectLength, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);  	
		paint.setColor(mFrameColor);
		// 绘制弧度覆盖的最大扇形部分
		canvas.drawArc(mBigRectF, startAngle, endAngle, true, paint);  
		// 剔除内侧的小扇形区域
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		// Both ovals share one centre, so clearing the inner sector leaves a quarter ring about as
		// thick as the padding.
		canvas.drawArc(mSmallRectF, startAngle, endAngle, true, paint);
		return bitmap;
	}

	/**
	 * 按照给定大小，重新缩放图片
	 */
	private Bitmap reSizeBitmap(Bitmap srcBitmap, int width, int height) {
		int bWidth = srcBitmap.getWidth();
		int bHeight = srcBitmap.getHeight();
		// A source with a zero dimension is returned as is, which avoids a division by zero.
		if(bWidth != 0 && bHeight != 0 ){
			if (bWidth != width || bHeight != height) {
				Matrix matrix = new Matrix();
				// Each axis is scaled on its own, so the aspect ratio is not kept: a 200 by 100
				// source fitted to 100 by 100 gets factors 0.5 and 1.0.
				float sw = (float)width / bWidth;
				float sh = (float)height / bHeight;
				matrix.setScale(sw, sh);
				Log.d("arc", "reSizeBitmap srcBitmap.isRecycled()= " + srcBitmap.isRecycled());
				// The new bitmap is built from the whole source with filtering off.
				return Bitmap.createBitmap(srcBitmap, 0, 0, bWidth, bHeight, matrix, false);
			}else {
				return srcBitmap;
			}
		}
		return srcBitmap;
	}
}
