package cn.mireno.milk.commom;

import java.net.URI;

/**
 * 接口配置类
 * 
 */
public class FusionConfig {

	/**
	 * 服务器地址, 可用系统属性 milk.server.url 指定
	 */
	public static final String SERVER_URL = System.getProperty("milk.server.url",
			"http://app.milkserver.example:8882/MilkServer/");

	/**
	 * XMPP 服务器主机, 可用系统属性 milk.xmpp.host 指定, 默认同 SERVER_URL 的主机
	 */
	public static final String XMPP_HOST = System.getProperty("milk.xmpp.host",
			URI.create(SERVER_URL).getHost());

	/**
	 * XMPP 服务器端口, 可用系统属性 milk.xmpp.port 指定
	 */
	public static final int XMPP_PORT = Integer.getInteger("milk.xmpp.port", 5222);

	/**
	 * One charset name shared by callers; it must stay a name that Java's charset lookup accepts.
	 */
	public static final String ENCODING = "UTF-8";

}
