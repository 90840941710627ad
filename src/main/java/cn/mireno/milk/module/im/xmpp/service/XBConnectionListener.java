/*
 * Restores the session after the XMPP connection drops. A normal close shuts the shared connection
 * and, after a 2000 ms one-shot timer, sends the auth packet again if an account and password are
 * stored. A close on error reopens the connection in a loop and then sends the auth packet. Both
 * paths build the packet from the stored user's xmppid through XMLSerializerWriter.requestAuth.
 */
package cn.mireno.milk.module.im.xmpp.service;

import cn.minovel.lib.log.Logger;
import cn.mireno.milk.db.UserInfoPreferences;

import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.ConnectionListener;

/**
 * 连接服务器监听
 * 
 */
public class XBConnectionListener implements ConnectionListener
{
	private String username;
	private String password;
	private int logintime = 2000;
	private Timer tExit;

	@Override
	public void connectionClosed()
	{
		Logger.i("tag", "连接关闭");
		XBXMPPConnection.getInstance().closeConnection();
		tExit = new Timer();
		tExit.schedule(new timetask(), logintime);
		
		
	}

	@Override
	public void connectionClosedOnError(Exception e)
	{
		Logger.i("tag", "连接关闭异常");
		e.printStackTrace();

		boolean out = false;
		// Calls openConnection again with no pause until it returns true, so this method does not
		// return while the server is unreachable; the login is sent once, after the first
		// successful open.
		do
		{
			if (XBXMPPConnection.getInstance().openConnection())
			{
				out = true;
				String sendXML = XMLSerializerWriter.requestAuth(XBAuthProvider.providerAuth, UserInfoPreferences.getInstance().getUserInfo().xmppid);
				XBXMPPConnection.getInstance().login(sendXML);
				Logger.i("tag", "重新连接");
			}
		}
		while (!out);

	}

	class timetask extends TimerTask
	{
		@Override
		public void run()
		{
			tExit.cancel(); // 只跑这一次, 让定时器的线程结束
			username = UserInfoPreferences.getInstance().getAccount();
			password = UserInfoPreferences.getInstance().getPwd();
			// Only the presence of an account and password is checked; the packet carries the
			// xmppid, not these values.
			if((username!=null)&&(password!=null))
			{
				Logger.i("tag", "尝试登录");
				String sendXML = XMLSerializerWriter.requestAuth(XBAuthProvider.providerAuth, UserInfoPreferences.getInstance().getUserInfo().xmppid);
				XBXMPPConnection.getInstance().login(sendXML);
			}
		}
	}

	@Override
	public void reconnectingIn(int seconds)
	{
		// do nothing
	}

	@Override
	public void reconnectionFailed(Exception e)
	{
		// do nothing
	}

	@Override
	public void reconnectionSuccessful()
	{
		Logger.i("tag", "XMPP reconnectionSuccessful");

	}

}
