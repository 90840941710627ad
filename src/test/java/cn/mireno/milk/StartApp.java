package cn.mireno.milk;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * 启动: 桩服务器, 然后像 Android 那样从桌面图标启动 app, 首次启动一路走到主界面
 * (引导页 → 开始使用 → 闪屏 → 协议 → 同意 → 我的奶单). 每一屏打印可见文字, 并存一张 PNG 到 target/.
 * 运行: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends MilkTestCase {

	private int screens;

	@Test
	public void start() throws Exception {
		Activity activity = launchApp();
		show(activity);
		((ViewPager) activity.findViewById(R.id.milk_viewpager)).setCurrentItem(3, false);
		passTime(500);
		show(activity);
		activity.getWindow().getDecorView().findViewById(R.id.start_btn).performClick();
		passTime(500);
		show(activity);
		passTime(2500);
		Activity agree = next();
		show(agree);
		agree.findViewById(R.id.agree_btn).performClick();
		Activity main = next();
		passTime(1500);
		show(main);
	}

	private void show(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		passTime(100);
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + texts(root));
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target", "screen-" + (++screens) + "-" + activity.getClass().getSimpleName() + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("   picture: " + file.getAbsolutePath());
	}
}
