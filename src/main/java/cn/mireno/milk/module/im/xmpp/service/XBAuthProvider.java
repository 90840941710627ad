/*
 * Handles the server's reply to the login packet. The reply is captured as XML text through
 * XBSimpleIQ and deserialized with XStream into AuthInfo, and a success code of "200" is logged.
 * The captured XBSimpleIQ is returned whatever the code, so here the outcome is only logged.
 */
package cn.mireno.milk.module.im.xmpp.service;

import cn.minovel.lib.log.Logger;
import cn.mireno.milk.modle.AuthInfo;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * 验证provider
 */
public class XBAuthProvider implements IQProvider
{
	public static final String providerName = "milk";
	/**
	 * Namespace value that XBConnectionListener passes to XMLSerializerWriter.requestAuth when
	 * building the login packet.
	 */
	public static final String providerAuth = "mk:client:auth";
	public static String AuthUserID = "";
	public static String isAuth = "";

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception
	{
		IQ result = new XBSimpleIQ(parser);
		String xml = ((XBSimpleIQ) result).getXmlResult();
		XStream xstream = new XStream(new DomDriver());
		// Permissions start from denying every type, then admit null, primitives, String and the
		// AuthInfo package, so the incoming XML can only build objects of those types.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[] { String.class, AuthInfo.class });
		xstream.allowTypesByWildcard(new String[] { AuthInfo.class.getPackage().getName() + ".**" });
		xstream.processAnnotations(AuthInfo.class);
		AuthInfo info = (AuthInfo) xstream.fromXML(xml);
		if (info.getSuccess().getText().equals("200"))
		{
			Logger.i("tag", "XMPP 连接成功！");
		}
		return result;
	}

}
