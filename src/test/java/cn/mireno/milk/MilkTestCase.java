package cn.mireno.milk;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import cn.minovel.lib.logic.Request;
import cn.minovel.lib.logic.Response;
import cn.minovel.lib.logic.ResponseListener;
import cn.mireno.milk.module.user.logic.LoginProcessor;
import milkserver.MilkServer;
import milkserver.XmppServer;

/**
 * 测试基类: 同一 JVM 里只起一次桩服务器 (端口取自 surefire 的 milk.server.url / milk.xmpp.port),
 * 每个测试前重新播种, 并清掉 app 的单例 (Robolectric 每个测试新建 Application, 静态字段却留着).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MilkTestCase {

	private static MilkServer server;
	private static XmppServer xmpp;

	protected MilkServer server() {
		return server;
	}

	@Before
	public void startServers() throws Exception {
		if (server == null) {
			int port = new URL(System.getProperty("milk.server.url", "http://127.0.0.1:18882/MilkServer/")).getPort();
			server = new MilkServer(port).start();
			xmpp = new XmppServer(Integer.getInteger("milk.xmpp.port", 15222));
			xmpp.start();
		}
		server.reset();
	}

	@After
	public void clearSingletons() throws Exception {
		for (Class<?> type : SINGLETONS) {
			for (Field f : type.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
						&& f.getType() == type) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}

	/** 持有 Context 或用户数据的单例: 测试之间要清掉 */
	private static final List<Class<?>> SINGLETONS = new ArrayList<Class<?>>();

	protected static void singleton(String... names) {
		for (String name : names) {
			try {
				SINGLETONS.add(Class.forName(name));
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	static {
		singleton("cn.mireno.milk.db.UserInfoPreferences",
				"cn.mireno.milk.module.user.logic.LoginProcessor",
				"cn.mireno.milk.module.user.provider.ProvinceDbAdapter",
				"cn.mireno.milk.module.user.provider.CityDbAdapter",
				"cn.mireno.milk.module.user.provider.AreaDbAdapter",
				"cn.mireno.milk.module.contact.logic.ContactProcessor",
				"cn.mireno.milk.module.contact.provider.EmployDbAdapter",
				"cn.mireno.milk.module.contact.provider.ContactDaAdapter",
				"cn.mireno.milk.module.message.logic.MessageProcessor",
				"cn.mireno.milk.module.pocket.logic.PocketProcessor",
				"cn.mireno.milk.module.site.logic.SiteProcessor",
				"cn.mireno.milk.module.pay.logic.PayProcessor",
				"cn.mireno.milk.module.im.logic.ChatProcessor",
				"cn.mireno.milk.module.im.provider.SessionDbAdapter",
				"cn.mireno.milk.module.im.provider.MessageDbAdapter",
				"cn.mireno.milk.module.im.xmpp.service.XBXMPPConnection",
				"cn.mireno.milk.module.im.xmpp.utils.audio.SpeexManager");
	}

	/** 让主线程跑, 直到条件成立 (处理器的应答在工作线程回来, 再贴到主线程) */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** 等到出现这条 toast */
	protected static void waitForToast(final String text) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** 以 app 自己的登录 (1001) 登录, 等到应答 */
	protected static Response login(String phone, String password) throws Exception {
		final Response[] result = new Response[1];
		Request request = new Request();
		request.setActionId(1001);
		List<String> data = new ArrayList<String>();
		data.add(phone);
		data.add(password);
		data.add(null);
		request.setData(data);
		request.setResponseListener(new ResponseListener() {
			@Override
			public void onProcessResult(Request request, Response response) {
				result[0] = response;
			}
		});
		LoginProcessor.getInstance(MilkAssistantApp.getInstance()).process(request);
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return result[0] != null;
			}
		});
		return result[0];
	}

	/** 屏幕上所有可见的文字 */
	protected static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}
}
