/*
 * Holds the application's single XMPP connection, with TLS, SASL, compression, automatic
 * reconnection and initial presence all turned off, and pushes hand-built XML through it. login
 * and sendMessage queue their work on one daemon thread, so they run one at a time in call order.
 * Each successful connect first fails the messages still waiting for receipts and then writes the
 * stored login packet, and only after that does a queued chat packet go out.
 */
package cn.mireno.milk.module.im.xmpp.service;

import cn.minovel.lib.log.Logger;
import cn.mireno.milk.commom.FusionConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * XMPP连接(单例): 连接聊天服务器, 用应用自己的验证包登录, 发送原始XML包
 * 
 */
public class XBXMPPConnection
{
	private static final String TAG = XBXMPPConnection.class.getSimpleName();
	/** 连接失败后等待的毫秒数, 免得重连时空转 */
	private static final int RETRY_DELAY = 3000;

	private static XBXMPPConnection instance;

	private XMPPConnection connection;
	private XBConnectionListener connectionListener;
	/** 连接与发送都在这个线程里做, 不占用UI线程 */
	private ExecutorService executor;
	/** 最近一次的验证包, 重连后先重发它 */
	private volatile String loginXML;

	private XBXMPPConnection()
	{
		ProviderManager providerManager = ProviderManager.getInstance();
		// The custom IQ providers are registered once, when the singleton is built, before any
		// packet can arrive.
		providerManager.addIQProvider(XBAuthProvider.providerName, XBAuthProvider.providerAuth, new XBAuthProvider());
		providerManager.addIQProvider(XBReceiverProvider.providerName, XBReceiverProvider.providerAuth, new XBReceiverProvider());
		providerManager.addIQProvider(XBSendProvider.providerName, XBSendProvider.providerChatStatus, new XBSendProvider());

		ConnectionConfiguration config = new ConnectionConfiguration(FusionConfig.XMPP_HOST, FusionConfig.XMPP_PORT, FusionConfig.XMPP_HOST);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setSASLAuthenticationEnabled(false);
		config.setCompressionEnabled(false);
		// Smack's own reconnection is off, so the connection is reopened only when openConnection
		// is called again.
		config.setReconnectionAllowed(false);
		config.setSendPresence(false);
		connection = new XMPPConnection(config);

		executor = Executors.newSingleThreadExecutor(new ThreadFactory()
		{
			@Override
			public Thread newThread(Runnable r)
			{
				Thread thread = new Thread(r, "XBXMPPConnection");
				// A daemon thread, so pending work on it does not keep the process alive.
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	/**
	 * Synchronized so that two threads cannot build two instances and register the providers
	 * twice.
	 */
	public static synchronized XBXMPPConnection getInstance()
	{
		if (instance == null)
		{
			instance = new XBXMPPConnection();
		}
		return instance;
	}

	public XMPPConnection getConnection()
	{
		return connection;
	}

	/**
	 * 逻辑描述: 连接服务器(阻塞), 已连接时直接返回true; 新连上时先发最近的验证包; 连接失败时等待片刻再返回false
	 */
	public boolean openConnection()
	{
		// On failure the calling thread sleeps RETRY_DELAY ms before returning false, so a caller
		// looping on this method retries about every 3 s.
		if (connect())
		{
			return true;
		}
		try
		{
			Thread.sleep(RETRY_DELAY);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Synchronized so that two callers cannot both see a closed connection and connect at the same
	 * time.
	 */
	private synchronized boolean connect()
	{
		if (connection.isConnected())
		{
			return true;
		}
		try
		{
			connection.connect();
			// 只能在连接之后添加监听
			if (connectionListener == null)
			{
				// Added only on the first successful connect; later reconnects reuse the same
				// XMPPConnection, which keeps this listener.
				connectionListener = new XBConnectionListener();
				connection.addConnectionListener(connectionListener);
			}
			Logger.i(TAG, "XMPP 已连接 " + FusionConfig.XMPP_HOST + ":" + FusionConfig.XMPP_PORT);
			// 断开前发出、还等着回执的消息, 回执已随旧连接丢了
			XBSendProvider.failPendingMessages();
			// 重连后未验证的连接上, 聊天包会被服务器拒绝: 验证包先发
			if (loginXML != null)
			{
				send(loginXML);
			}
			return true;
		}
		catch (Exception e)
		{
			Logger.e(TAG, "XMPP 连接失败", e);
			return false;
		}
	}

	/**
	 * 逻辑描述: 关闭连接
	 */
	public void closeConnection()
	{
		if (connection.isConnected())
		{
			connection.disconnect();
		}
	}

	/**
	 * 逻辑描述: 登录, 在后台线程中发送验证包(未连接时连接, 连上时即发)
	 */
	public void login(final String xml)
	{
		// Stored before queuing so that any later connect on the worker thread, whether from this
		// task or from a sendMessage, uses the newest packet.
		loginXML = xml;
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				if (connection.isConnected())
				{
					send(xml);
				}
				else
				{
					// No explicit send is needed here, because a successful connect writes
					// loginXML itself. On failure the packet waits for the next connect.
					openConnection();
				}
			}
		});
	}

	/**
	 * 逻辑描述: 发送聊天包; 连接已断开时先重连(重连时先发验证包). 发出前把这条的回执监听排上;
	 * 包没写成(xml为null)或连不上时, 直接报发送失败
	 */
	public void sendMessage(final String xml, final OnMessageResultListener listener)
	{
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				if (xml != null && openConnection())
				{
					// The receipt listener is registered before the packet is written, so it is
					// already in place when the reply arrives.
					XBSendProvider.addOnMessageResultListener(listener);
					send(xml);
				}
				else
				{
					// A null xml reports failure at once; a failed connect reports it after the 3
					// s wait.
					listener.onMessageSendSucceed(false);
				}
			}
		});
	}

	/**
	 * 发送原始XML包
	 */
	private void send(final String xml)
	{
		Packet packet = new Packet()
		{
			@Override
			public String toXML()
			{
				return xml;
			}
		};
		try
		{
			// An IllegalStateException from sendPacket is logged and swallowed, so send never
			// throws to its callers.
			connection.sendPacket(packet);
		}
		catch (IllegalStateException e)
		{
			Logger.e(TAG, "XMPP 发送失败", e);
		}
	}
}
