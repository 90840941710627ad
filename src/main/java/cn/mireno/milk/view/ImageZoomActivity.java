/*
 * Shows one network image and lets the user pinch to zoom between 1x and 4x, drag while zoomed,
 * and tap once to close. The image starts fit to the screen. The first zoom copies the displayed
 * matrix and switches the view to matrix mode, and both the pinch and drag gestures then edit that
 * one shared matrix. Returning to 1x restores the fit-to-screen display. Every touch on the layout
 * first goes to the scale detector, and to the gesture detector only when no pinch is in progress.
 */
package cn.mireno.milk.view;

import android.app.Activity;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import cn.minovel.lib.loader.BaseImageLoader;
import cn.minovel.lib.loader.DefaultImageLoader;
import cn.minovel.lib.loader.ImageType;
import cn.mireno.milk.R;

/**
 * 查看大图：显示网络图片，双指缩放，拖动查看，单击关闭
 */
public class ImageZoomActivity extends Activity {
	/** 图片地址 */
	private static final String EXTRA_IMAGE = "com.nostra13.example.universalimageloader.IMAGES";
	/**
	 * Upper limit of the zoom, relative to the fit-to-screen size.
	 */
	private static final float MAX_SCALE = 4f;

	private ImageView mImageView;
	private DefaultImageLoader mImageLoader;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;
	/**
	 * The current zoom relative to fit-to-screen, kept between 1 and MAX_SCALE.
	 */
	private float mScale = 1f;
	private Matrix mMatrix = new Matrix();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_zoom_activity);
		mImageView = (ImageView) findViewById(R.id.zoom_image);

		// The URL is read from the intent extra stored under EXTRA_IMAGE.
		String url = getIntent().getStringExtra(EXTRA_IMAGE);
		// 原图加载, 不裁成圆形, 不存文件 (默认配置没有图片类型, 无法加载)
		mImageLoader = new DefaultImageLoader(new BaseImageLoader.LoaderConfig(
				R.drawable.common_default_loading_img, BaseImageLoader.LoaderConfig.SAVE_TYPE_NONE,
				ImageType.OTHERS_IMG, false, BaseImageLoader.LoaderConfig.SOURCE_TYPE_NETWORK), this);
		mImageLoader.loadImage(mImageView, url);

		mScaleDetector = new ScaleGestureDetector(this,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						// Clamps the new total scale, then applies only the change. For example,
						// from 3x a gesture factor of 2 is clamped to 4x, so the matrix is scaled
						// by 4/3.
						float scale = Math.max(1f, Math.min(MAX_SCALE,
								mScale * detector.getScaleFactor()));
						float factor = scale / mScale;
						mScale = scale;
						// Back at 1x, the matrix is dropped in favour of fit-to-screen, which also
						// discards any drag offset.
						if (mScale == 1f) {
							// 还原为适应屏幕显示
							mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
							return true;
						}
						// Switches to matrix mode first, so the first post-scale starts from what
						// is on screen.
						startMatrix();
						mMatrix.postScale(factor, factor, detector.getFocusX(),
								detector.getFocusY());
						mImageView.setImageMatrix(mMatrix);
						return true;
					}
				});
		mGestureDetector = new GestureDetector(this,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						finish();
						return true;
					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						// Dragging is ignored at 1x.
						if (mScale > 1f) {
							startMatrix();
							// distanceX and distanceY give the old position minus the new one, so
							// they are negated to move the image with the finger.
							mMatrix.postTranslate(-distanceX, -distanceY);
							mImageView.setImageMatrix(mMatrix);
						}
						return true;
					}
				});
		findViewById(R.id.zoom_layout).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mScaleDetector.onTouchEvent(event);
				// The tap and scroll detector is skipped during a pinch, so a pinch is not also
				// read as a drag or a tap.
				if (!mScaleDetector.isInProgress()) {
					mGestureDetector.onTouchEvent(event);
				}
				// Every event is consumed so that the gesture sequence keeps reaching these
				// detectors.
				return true;
			}
		});
	}

	/**
	 * 逻辑描述: 从适应屏幕的显示切换为矩阵显示，以便缩放和拖动
	 */
	private void startMatrix() {
		// The matrix is only copied when the view is not already in matrix mode; after a reset to
		// 1x, the next zoom copies the fit matrix again.
		if (mImageView.getScaleType() != ImageView.ScaleType.MATRIX) {
			mMatrix.set(mImageView.getImageMatrix());
			mImageView.setScaleType(ImageView.ScaleType.MATRIX);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the image loader when the activity is destroyed.
		mImageLoader.stop();
	}
}
