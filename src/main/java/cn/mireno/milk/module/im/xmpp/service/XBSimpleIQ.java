/*
 * IQ whose child XML is a fixed string. The sending constructor takes that string directly. The
 * receiving constructor rebuilds it from a pull parser with parse and keeps it as xmlResult, which
 * XBAuthProvider and XBSendProvider then read. getChildElementXML returns the stored element, so
 * toXML emits it inside the IQ.
 */
package cn.mireno.milk.module.im.xmpp.service;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class XBSimpleIQ extends IQ
{
	private static String INDEX_XMLNS = "milk:client:chat";
	private String positionElement;
	private String xmlResult;

	/**
	 * 发送构造方法
	 */
	public XBSimpleIQ(String element)
	{
		// Sets the default namespace on the IQ itself; the element string is stored untouched.
		setDefaultXmlns(INDEX_XMLNS);
		setPositionElement(element);
		this.toXML();
	}

	/**
	 * 接收构造方法
	 */
	public XBSimpleIQ(XmlPullParser parser)
	{
			String element = parse(parser);
			setXmlResult(element);
			setDefaultXmlns(INDEX_XMLNS);
			setPositionElement(element);
			this.toXML();
	}

	/**
	 * 转换成字符串
	 */
	public String parse(XmlPullParser parser)
	{
		// Rebuilds markup from parser events, starting at the current one: start tags with their
		// attributes, escaped text and end tags. It stops at the iq end tag without writing it,
		// and skips other event kinds such as comments.
		StringBuffer source = new StringBuffer();
		try
		{
			int eventType = parser.getEventType();
			boolean _continue = true;
			while (_continue)
			{
				switch (eventType)
				{
				case XmlPullParser.START_TAG:
					source.append("<").append(parser.getName());
					int attCount = parser.getAttributeCount();
					// Each attribute is preceded by a space and all but the last are also followed
					// by one, so a="1" and b="2" come out as <x a="1"  b="2"> with two spaces
					// between them, which XML allows.
					for (int i = 0; i < attCount; i++)
					{
						if (attCount > 0)
							source.append(" ");
						if (i < attCount - 1)
							source.append(parser.getAttributeName(i)).append("=").append("\"").append(StringUtils.escapeForXML(parser.getAttributeValue(null, parser.getAttributeName(i)))).append("\"").append(" ");
						else
							source.append(parser.getAttributeName(i)).append("=").append("\"").append(StringUtils.escapeForXML(parser.getAttributeValue(null, parser.getAttributeName(i)))).append("\"");
					}
					source.append(">");
					break;
					
				case XmlPullParser.TEXT:
					source.append(StringUtils.escapeForXML(parser.getText()));
					break;
				// The pull parser reports an empty element as a start and end pair, so <a/> is
				// written as <a></a>.
				case XmlPullParser.END_TAG:
					if (parser.getName().equals("iq"))
						_continue = false;
					else
						source.append("</").append(parser.getName()).append(">");
					break;
				}
				if (eventType == XmlPullParser.END_TAG && !_continue)
					break;
				eventType = parser.next();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new IllegalStateException("读包出错", e); // 不交出半截的XML当结果
		}
		return source.toString();
	}

	public String appendNameSpace(String namespace)
	{
		// Builds the xmlns attribute text for a namespace; null yields an empty string.
		return namespace != null ? "xmlns=\"" + namespace + "\"" : "";
	}

	public String getPositionElement()
	{
		return positionElement;
	}

	public void setPositionElement(String positionElement)
	{
		this.positionElement = positionElement;
	}

	@Override
	public String getChildElementXML()
	{
		return getPositionElement();
	}

	public String getXmlResult()
	{
		return xmlResult;
	}

	public void setXmlResult(String xmlResult)
	{
		this.xmlResult = xmlResult;
	}
}
