package cn.mireno.milk;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionListener;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import cn.minovel.lib.logic.ExecutorSupport;
import cn.minovel.lib.logic.Request;
import cn.minovel.lib.logic.Response;
import cn.minovel.lib.logic.ResponseListener;
import cn.mireno.milk.module.im.xmpp.service.XBXMPPConnection;
import cn.mireno.milk.module.user.logic.LoginProcessor;
import milkserver.MilkServer;
import milkserver.XmppServer;

/**
 * 测试基类: 同一 JVM 里只起一次桩服务器 (各沙箱共用, 见 MilkTestRunner) (端口取自 surefire 的 milk.server.url / milk.xmpp.port),
 * 每个测试前重新播种, 并清掉 app 的单例 (Robolectric 每个测试新建 Application, 静态字段却留着).
 */
@RunWith(MilkTestRunner.class)
public abstract class MilkTestCase {

	protected MilkServer server() {
		return MilkServer.get();
	}

	@Before
	public void startServers() throws Exception {
		synchronized (MilkServer.class) {
			if (MilkServer.get() == null) {
				int port = new URL(System.getProperty("milk.server.url", "http://127.0.0.1:18882/MilkServer/")).getPort();
				new MilkServer(port).start();
				new XmppServer(Integer.getInteger("milk.xmpp.port", 15222)).start();
			}
		}
		server().reset();
	}

	@After
	public void clearSingletons() throws Exception {
		// 聊天连接不能留给下一个测试: 先摘掉它的监听者 (正常断开后它会重新登录), 再断开
		XBXMPPConnection chat = XBXMPPConnection.getInstance();
		Field closed = XBXMPPConnection.class.getDeclaredField("connectionListener");
		closed.setAccessible(true);
		if (closed.get(chat) != null) {
			chat.getConnection().removeConnectionListener((ConnectionListener) closed.get(chat));
		}
		chat.closeConnection();
		for (Class<?> type : SINGLETONS) {
			for (Field f : type.getDeclaredFields()) {
				boolean listener = f.getType().isInterface() && !f.getType().getName().startsWith("java");
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
						&& (f.getType() == type || listener)) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}

	/** 持有 Context 或用户数据的单例, 和静态的监听者: 测试之间要清掉 */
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
				"cn.mireno.milk.module.im.xmpp.utils.audio.SpeexManager",
				"cn.mireno.milk.module.im.xmpp.service.XBReceiverProvider",
				"cn.mireno.milk.module.im.xmpp.service.XBSendProvider",
				"cn.mireno.milk.module.im.ui.FaceRelativeLayout",
				"cn.mireno.milk.module.user.ui.LoginActivity",
				"cn.mireno.milk.module.user.ui.UserInfoActivity",
				"cn.mireno.milk.module.contact.adapter.ContactAdapter",
				"cn.mireno.milk.module.pocket.adapter.ReceiveAdapter",
				"cn.mireno.milk.module.pocket.adapter.TodayOrderAdapter",
				"cn.mireno.milk.module.site.adapter.MealDeleteAdapter",
				"cn.mireno.milk.module.site.adapter.MilkTypeAdapter",
				"cn.mireno.milk.module.site.ui.MilkTypeActivity");
	}

	/** 像桌面那样启动 app: 解析清单里的 MAIN/LAUNCHER 界面并建起它 */
	protected static Activity launchApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(app, info.activityInfo.name);
		return start(intent);
	}

	/** 建起 app 刚启动的下一个界面 (没有则为 null) */
	protected static Activity next() throws Exception {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent == null ? null : start(intent);
	}

	/** 像系统那样建起 intent 指向的界面 */
	@SuppressWarnings("unchecked")
	protected static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** 让主线程的时钟走过这段时间 (动画, 延时) */
	protected static void passTime(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
	}

	/** 让主线程跑, 直到条件成立 (处理器的应答在工作线程回来, 再贴到主线程) */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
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

	/** 等主界面 (我的奶单) 自己的请求都答完, 再换菜单 */
	protected static void settle() throws Exception {
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) ExecutorSupport.getExecutor();
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
			}
		});
		passTime(100);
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
