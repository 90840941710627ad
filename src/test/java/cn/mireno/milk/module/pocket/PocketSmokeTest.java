package cn.mireno.milk.module.pocket;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.widget.ListView;
import cn.mireno.milk.MilkTestCase;
import cn.mireno.milk.module.main.ContentFragment;

public class PocketSmokeTest extends MilkTestCase {
	@Test
	public void smoke() throws Exception {
		login("13800000000", "123456");
		final Activity a = Robolectric.buildActivity(ContentFragment.class).setup().get();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return texts(a.getWindow().getDecorView()).contains("未指派");
			}
		});
		System.out.println("TEXTS " + texts(a.getWindow().getDecorView()));
	}
}
