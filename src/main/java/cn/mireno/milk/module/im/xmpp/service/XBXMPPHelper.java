/*
 * Sends a string as a packet exactly as given, through an anonymous Packet whose toXML returns it,
 * so the string must already be a complete stanza; nothing is escaped or wrapped.
 */
package cn.mireno.milk.module.im.xmpp.service;

import org.jivesoftware.smack.packet.Packet;

/**
 * 
 * 发送原始XML包
 * 
 */
public class XBXMPPHelper
{
	public void sendPackage(final String xmlPackage)
	{
		Packet packet = new Packet()
		{
			@Override
			public String toXML()
			{
				return xmlPackage;
			}
		};
		XBXMPPConnection.getInstance().getConnection().sendPacket(packet);
	}
}
