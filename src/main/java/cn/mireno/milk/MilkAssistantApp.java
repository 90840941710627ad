/*
 * Application object that keeps a static reference to itself, starts the map engine and push
 * service in onCreate, and loads face text on a background thread. Activities register through
 * addActivity so that exit can finish each one still alive before ending the process. getInstance
 * and the listener toasts rely on the instance set in the constructor and again in onCreate.
 */
package cn.mireno.milk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.mireno.milk.utils.FaceConversionUtil;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class MilkAssistantApp extends Application {

	private static MilkAssistantApp mInstance = null;

	/**
	 * 百度Manager
	 */
	public BMapManager mBMapManager = null;

	/**
	 * 退出程序用的LinkList
	 */
	List<WeakReference<Activity>> mList = new LinkedList<WeakReference<Activity>>();

	public MilkAssistantApp() {
		mInstance = this;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;

		initEngineManager(this);

		JPushInterface.setDebugMode(false);
		JPushInterface.init(this);
		JPushInterface.setLatestNotifactionNumber(this, 3);

		// Face text loading runs off the main thread so onCreate returns without waiting for it;
		// it reads mInstance, which is already set above.
		new Thread(new Runnable() {

			@Override
			public void run() {
				FaceConversionUtil mFaceConversionUtil = FaceConversionUtil
						.getInstace();
				mFaceConversionUtil.getFileText(mInstance);

			}
		}).start();
	}

	/**
	 * 逻辑描述: 初始化引擎
	 * 
	 * @param context
	 *            上下文
	 */
	public void initEngineManager(Context context) {
		// The manager is only created on the first call; later calls reuse it and just call init
		// again.
		if (mBMapManager == null) {
			mBMapManager = new BMapManager(context);
		}

		// A false result from init shows a long toast; network and key errors arrive later through
		// MyGeneralListener.
		if (!mBMapManager.init(new MyGeneralListener())) {
			Toast.makeText(
					MilkAssistantApp.getInstance().getApplicationContext(),
					"BMapManager  初始化错误!", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 逻辑描述: 获取实例
	 * 
	 * @return {@linkplain MilkAssistantApp}实例
	 */
	public static MilkAssistantApp getInstance() {
		return mInstance;
	}

	/**
	 * 逻辑描述: 添加关闭的Activity信息
	 * 
	 * @param activity
	 *            Activity 实例
	 */
	public void addActivity(Activity activity) {
		// Weak references let a finished activity be garbage collected even while it stays in the
		// list; exit skips the cleared ones.
		mList.add(new WeakReference<Activity>(activity));
	}

	/**
	 * 逻辑描述: 关闭所有Activity并退出app
	 */
	public void exit() {
		try {
			for (WeakReference<Activity> ref : mList) {
				Activity activity = ref.get();
				if (activity != null) {
					activity.finish();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// This sits in finally, so the process ends even if finishing an activity throws.
			System.exit(0);
		}
	}

	/*
	 * 逻辑描述： 内存不足
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		System.gc();
	}

	/**
	 * 常用事件监听，用来处理通常的网络错误，授权验证错误等
	 * 
	 */
	public static class MyGeneralListener implements MKGeneralListener {

		@Override
		public void onGetNetworkState(int iError) {
			// Only codes 2 and 3 show a message; any other value is ignored.
			if (iError == 2) {
				Toast.makeText(
						MilkAssistantApp.getInstance()
								.getApplicationContext(), "您的网络出错啦！",
						Toast.LENGTH_LONG).show();
			} else if (iError == 3) {
				Toast.makeText(
						MilkAssistantApp.getInstance()
								.getApplicationContext(), "输入正确的检索条件！",
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onGetPermissionState(int iError) {
			if (iError == 300) {
				// 授权Key错误：
				Toast.makeText(
						MilkAssistantApp.getInstance()
								.getApplicationContext(), "请在输入正确的授权Key！",
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
