/*
 * Shows a list of local image files in a ViewPager, with a "n/total" label; tapping an image
 * closes the activity. onCreate reads the paths and the starting path from the intent. Each page
 * decodes its image when the adapter creates it, scaled down to the screen size and rotated by the
 * angle ImageUtil reports. A placeholder is shown when decoding fails.
 */
package cn.mireno.milk.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.minovel.lib.utils.ImageUtil;
import cn.mireno.milk.R;

import java.util.ArrayList;

/**
 * 查看聊天图片：左右滑动切换本地图片，单击关闭
 */
public class ImageDragActivity extends Activity {

	private ViewPager mViewPager;
	private TextView mIndexText;
	private ArrayList<String> mPaths;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_drag_activity);
		mViewPager = (ViewPager) findViewById(R.id.drag_pager);
		mIndexText = (TextView) findViewById(R.id.drag_index);

		// A missing "path" extra becomes an empty list, which shows no pages and an empty label.
		mPaths = getIntent().getStringArrayListExtra("path");
		if (mPaths == null) {
			mPaths = new ArrayList<String>();
		}
		// The "position" extra holds a path, not an index; it is looked up in the list, and a path
		// that is not found opens the first image.
		String current = getIntent().getStringExtra("position");
		int position = mPaths.indexOf(current);
		if (position < 0) {
			position = 0;
		}

		mViewPager.setAdapter(new ImagePagerAdapter());
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setIndex(position);
			}
		});
		mViewPager.setCurrentItem(position);
		// Called directly because selecting the first page programmatically does not reliably call
		// onPageSelected.
		setIndex(position);
	}

	/**
	 * 逻辑描述: 显示当前第几张
	 */
	private void setIndex(int position) {
		if (mPaths.isEmpty()) {
			mIndexText.setText("");
		} else {
			// For example, position 2 of 5 paths shows "3/5".
			mIndexText.setText((position + 1) + "/" + mPaths.size());
		}
	}

	/**
	 * 逻辑描述: 按屏幕大小缩小读取本地图片，并按拍照角度旋转
	 */
	private Bitmap decodeImage(String path) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		int sample = 1;
		// Halves the image until one more halving would fit the screen. A 4000x3000 image on a
		// 1080x1920 screen gives sample 2 and decodes at about 2000x1500.
		while (opt.outWidth / (sample * 2) >= dm.widthPixels
				|| opt.outHeight / (sample * 2) >= dm.heightPixels) {
			sample *= 2;
		}
		opt.inJustDecodeBounds = false;
		opt.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opt);
		int degree = ImageUtil.readPictureDegree(path);
		// The image is rotated only for a positive angle and a successful decode.
		if (degree > 0 && bitmap != null) {
			bitmap = ImageUtil.rotaintBitmap(degree, bitmap);
		}
		return bitmap;
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mPaths.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(ImageDragActivity.this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Decoding happens on the main thread whenever the pager creates a page.
			Bitmap bitmap = decodeImage(mPaths.get(position));
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				// A placeholder drawable is shown when the file cannot be decoded.
				imageView.setImageResource(R.drawable.empty_photo);
			}
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
