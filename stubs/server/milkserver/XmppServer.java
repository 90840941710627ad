/*
 * Stand-in for the product's XMPP server (the chat server the app's XBXMPPConnection talks to).
 * Speaks the app's own protocol over a plain XMPP stream:
 * stream header with an id and empty features; the auth IQ (mk:client:auth) binds the stream to its
 * userid and is answered <success>200</success>; a chat IQ (mk:client:chat) is routed to the target's
 * stream with the sender's name and picture from the backend's Store, the sender gets a status reply
 * (mk:client:chat:status), and chats for users not connected wait in a queue until they log in.
 * Whitespace keep-alives and presence are ignored. Reseeding the backend (a new Store) empties the queue.
 * Plain JDK sockets, a tolerant hand-rolled XML reader.
 * Run alone: java milkserver.XmppServer [port]
 */
package milkserver;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PushbackReader;
import java.io.BufferedReader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class XmppServer {

	private static final String NS_AUTH = "mk:client:auth";
	private static final String NS_CHAT = "mk:client:chat";
	private static final String NS_STATUS = "mk:client:chat:status";

	private final int port;
	private ServerSocket serverSocket;
	private final List<Session> sessions = new ArrayList<Session>();
	/** xmppid -> 已验证的连接 */
	private final Map<String, Session> online = new HashMap<String, Session>();
	/** xmppid -> 未送达的聊天包 */
	private final Map<String, List<String>> queue = new HashMap<String, List<String>>();
	private final AtomicLong ids = new AtomicLong();
	/** 队列所属的 Store: 后台重新播种后, 旧的排队消息作废 */
	private Store seeded;

	private static XmppServer current;

	public XmppServer(int port) {
		this.port = port;
		current = this;
	}

	/** 最近建起的聊天服务器 */
	public static XmppServer get() {
		return current;
	}

	/** 这个 xmppid 是否已登录 (有已验证的连接) */
	public boolean isOnline(String xmppid) {
		synchronized (online) {
			return online.containsKey(xmppid);
		}
	}

	public XmppServer start() throws IOException {
		final ServerSocket listening = new ServerSocket();
		listening.setReuseAddress(true);
		listening.bind(new InetSocketAddress(port));
		serverSocket = listening;
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!listening.isClosed()) {
					try {
						Socket socket = listening.accept();
						Session session = new Session(socket);
						synchronized (sessions) {
							sessions.add(session);
						}
						Thread thread = new Thread(session, "xmpp-" + socket.getPort());
						thread.setDaemon(true);
						thread.start();
					} catch (IOException e) {
						// 关闭时 accept 抛出
					}
				}
			}
		}, "xmpp-accept-" + port);
		acceptor.setDaemon(true);
		acceptor.start();
		return this;
	}

	public void stop() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			// ignore
		}
		List<Session> all;
		synchronized (sessions) {
			all = new ArrayList<Session>(sessions);
		}
		for (Session s : all) {
			s.close();
		}
	}

	public int getPort() {
		return port;
	}

	/** 一条 TCP 连接 (一个 XMPP 流) */
	private class Session implements Runnable {
		private final Socket socket;
		private Writer out;
		/** 验证后绑定的 xmppid */
		private volatile String userid;

		Session(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			try {
				out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
				StanzaReader reader = new StanzaReader(new PushbackReader(new BufferedReader(
						new InputStreamReader(socket.getInputStream(), "UTF-8")), 4));
				while (true) {
					Element e = reader.next();
					if (e == null || e == StanzaReader.STREAM_END) {
						break;
					}
					if (e.streamStart) {
						String from = e.attr("to");
						write("<?xml version='1.0'?><stream:stream xmlns='jabber:client'"
								+ " xmlns:stream='http://etherx.jabber.org/streams' id='" + ids.incrementAndGet()
								+ "' from='" + esc(from.length() > 0 ? from : "milk") + "' version='1.0'><stream:features/>");
					} else if ("iq".equals(e.name)) {
						handleIq(this, e);
					}
					// presence 和其他节一律忽略
				}
				write("</stream:stream>");
			} catch (IOException e) {
				// 连接断开
			} finally {
				close();
			}
		}

		synchronized void write(String xml) throws IOException {
			out.write(xml);
			out.flush();
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// ignore
			}
			synchronized (sessions) {
				sessions.remove(this);
			}
			unbind(this);
		}
	}

	private void handleIq(Session session, Element iq) throws IOException {
		Element milk = iq.child("milk");
		if (milk == null) {
			return;
		}
		String ns = milk.attr("xmlns");
		synchronized (online) {
			if (seeded != Store.get()) {
				seeded = Store.get();
				queue.clear();
			}
		}
		if (NS_AUTH.equals(ns)) {
			String userid = milk.attr("userid");
			if (userid.length() == 0) {
				session.write("<iq type='result' id='a" + ids.incrementAndGet() + "'><milk xmlns='" + NS_AUTH
						+ "'><success>401</success></milk></iq>");
				return;
			}
			bind(session, userid);
			session.write("<iq type='result' id='a" + ids.incrementAndGet() + "'><milk xmlns='" + NS_AUTH + "' userid='"
					+ esc(userid) + "'><success>200</success></milk></iq>");
			deliverQueued(session, userid);
		} else if (NS_CHAT.equals(ns)) {
			boolean ok = routeChat(session.userid, milk);
			session.write("<iq type='result' id='s" + ids.incrementAndGet() + "'><milk xmlns='" + NS_STATUS + "'>"
					+ (ok ? "<success/>" : "<failure/>") + "</milk></iq>");
		}
	}

	/**
	 * 把聊天转给目标 (不在线则排队); 发送人须已验证, 须有目标
	 */
	private boolean routeChat(String from, Element milk) {
		String target = milk.attr("target");
		if (from == null || target.length() == 0) {
			return false;
		}
		String type = milk.attr("type");
		if (type.length() == 0) {
			type = "1";
		}
		String content = milk.text.toString();
		if (!"1".equals(type)) {
			// 图片、语音为 Base64, 去掉空白
			content = content.replaceAll("\\s+", "");
		}
		String username = from;
		String picture = "";
		Store store = Store.get();
		Store.User sender = store == null ? null : store.userByXmppId(from);
		if (sender != null) {
			username = sender.username;
			picture = sender.head == null ? "" : sender.head;
		}
		String crtime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		String stanza = "<iq type='set' id='c" + ids.incrementAndGet() + "' to='" + esc(target) + "'><milk xmlns='" + NS_CHAT
				+ "'><chat userid='" + esc(from) + "' target='" + esc(target) + "' username='" + esc(username)
				+ "' picture='" + esc(picture) + "' content='" + esc(content) + "' crtime='" + crtime + "' type='"
				+ esc(type) + "' suffix='" + esc(milk.attr("suffix")) + "'/></milk></iq>";
		deliver(target, stanza);
		return true;
	}

	private void deliver(String target, String stanza) {
		Session s;
		synchronized (online) {
			s = online.get(target);
			if (s == null) {
				enqueue(target, stanza);
				return;
			}
		}
		try {
			s.write(stanza);
		} catch (IOException e) {
			synchronized (online) {
				enqueue(target, stanza);
			}
		}
	}

	private void enqueue(String target, String stanza) {
		List<String> list = queue.get(target);
		if (list == null) {
			list = new ArrayList<String>();
			queue.put(target, list);
		}
		list.add(stanza);
	}

	private void deliverQueued(Session session, String userid) {
		List<String> list;
		synchronized (online) {
			list = queue.remove(userid);
		}
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			try {
				session.write(list.get(i));
			} catch (IOException e) {
				synchronized (online) {
					for (int j = i; j < list.size(); j++) {
						enqueue(userid, list.get(j));
					}
				}
				return;
			}
		}
	}

	private void bind(Session session, String userid) {
		synchronized (online) {
			if (session.userid != null && online.get(session.userid) == session) {
				online.remove(session.userid);
			}
			session.userid = userid;
			online.put(userid, session);
		}
	}

	private void unbind(Session session) {
		synchronized (online) {
			if (session.userid != null && online.get(session.userid) == session) {
				online.remove(session.userid);
			}
		}
	}

	static String esc(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder b = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append("&quot;"); break;
			case '\'': b.append("&apos;"); break;
			case '\n': b.append("&#10;"); break;
			case '\r': b.append("&#13;"); break;
			case '\t': b.append("&#9;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}

	/** 一个元素: 名字、属性、子元素和文字 */
	static class Element {
		final String name;
		final Map<String, String> attrs = new LinkedHashMap<String, String>();
		final List<Element> children = new ArrayList<Element>();
		final StringBuilder text = new StringBuilder();
		boolean streamStart;

		Element(String name) {
			this.name = name;
		}

		String attr(String key) {
			String v = attrs.get(key);
			return v == null ? "" : v;
		}

		Element child(String childName) {
			for (Element c : children) {
				if (c.name.equals(childName)) {
					return c;
				}
			}
			return null;
		}
	}

	/**
	 * 宽松的节读取: 跳过空白、XML 声明、注释; 流头单独返回; 其余读成完整元素
	 */
	static class StanzaReader {
		static final Element STREAM_END = new Element("/stream:stream");

		private final PushbackReader in;

		StanzaReader(PushbackReader in) {
			this.in = in;
		}

		/** 下一个顶层元素; 流结束时为 null */
		Element next() throws IOException {
			while (true) {
				int c = in.read();
				if (c < 0) {
					return null;
				}
				if (c != '<') {
					continue; // 空白保活等
				}
				int d = in.read();
				if (d < 0) {
					return null;
				}
				if (d == '?' || d == '!') {
					skipMarkup(d);
					continue;
				}
				if (d == '/') {
					String name = readUntil('>').trim();
					if (name.endsWith("stream")) {
						return STREAM_END;
					}
					continue;
				}
				in.unread(d);
				Element e = new Element(readName());
				boolean empty = readAttributes(e);
				if (e.name.equals("stream:stream") || e.name.equals("stream")) {
					e.streamStart = true;
					return e;
				}
				if (!empty) {
					readContent(e);
				}
				return e;
			}
		}

		private void readContent(Element e) throws IOException {
			while (true) {
				int c = in.read();
				if (c < 0) {
					throw new IOException("流在 <" + e.name + "> 中结束");
				}
				if (c != '<') {
					if (c == '&') {
						e.text.append(readEntity());
					} else {
						e.text.append((char) c);
					}
					continue;
				}
				int d = in.read();
				if (d < 0) {
					throw new IOException("流在 <" + e.name + "> 中结束");
				}
				if (d == '/') {
					readUntil('>');
					return;
				}
				if (d == '!') {
					int x = in.read();
					if (x == '[') {
						// <![CDATA[ ... ]]>
						readUntil('[');
						e.text.append(readUntilSeq("]]>"));
					} else {
						in.unread(x);
						skipMarkup('!');
					}
					continue;
				}
				if (d == '?') {
					skipMarkup('?');
					continue;
				}
				in.unread(d);
				Element child = new Element(readName());
				if (!readAttributes(child)) {
					readContent(child);
				}
				e.children.add(child);
			}
		}

		/** 读属性直到 '>'; 自闭合时返回 true */
		private boolean readAttributes(Element e) throws IOException {
			while (true) {
				int c = in.read();
				if (c < 0) {
					throw new IOException("流在标签中结束");
				}
				if (c == '>') {
					return false;
				}
				if (c == '/') {
					readUntil('>');
					return true;
				}
				if (Character.isWhitespace(c)) {
					continue;
				}
				in.unread(c);
				String key = readName();
				int q = skipSpace();
				if (q != '=') {
					in.unread(q);
					e.attrs.put(key, "");
					continue;
				}
				q = skipSpace();
				StringBuilder v = new StringBuilder();
				if (q == '"' || q == '\'') {
					int x;
					while ((x = in.read()) >= 0 && x != q) {
						if (x == '&') {
							v.append(readEntity());
						} else {
							v.append((char) x);
						}
					}
				} else {
					int x = q;
					while (x >= 0 && x != '>' && x != '/' && !Character.isWhitespace(x)) {
						v.append((char) x);
						x = in.read();
					}
					if (x >= 0) {
						in.unread(x);
					}
				}
				e.attrs.put(key, v.toString());
			}
		}

		private int skipSpace() throws IOException {
			int c;
			do {
				c = in.read();
			} while (c >= 0 && Character.isWhitespace(c));
			return c;
		}

		private String readName() throws IOException {
			StringBuilder b = new StringBuilder();
			int c;
			while ((c = in.read()) >= 0 && !Character.isWhitespace(c) && c != '>' && c != '/' && c != '=') {
				b.append((char) c);
			}
			if (c >= 0) {
				in.unread(c);
			}
			return b.toString();
		}

		private String readEntity() throws IOException {
			StringBuilder b = new StringBuilder();
			int c;
			while ((c = in.read()) >= 0 && c != ';' && b.length() < 10) {
				b.append((char) c);
			}
			String n = b.toString();
			if (n.equals("lt")) return "<";
			if (n.equals("gt")) return ">";
			if (n.equals("amp")) return "&";
			if (n.equals("quot")) return "\"";
			if (n.equals("apos")) return "'";
			try {
				if (n.startsWith("#x") || n.startsWith("#X")) {
					return new String(Character.toChars(Integer.parseInt(n.substring(2), 16)));
				}
				if (n.startsWith("#")) {
					return new String(Character.toChars(Integer.parseInt(n.substring(1))));
				}
			} catch (IllegalArgumentException e) {
				// 原样保留
			}
			return "&" + n + (c == ';' ? ";" : "");
		}

		/** 跳过 <?...?> 、<!--...--> 与 <!...> */
		private void skipMarkup(int kind) throws IOException {
			if (kind == '?') {
				readUntilSeq("?>");
				return;
			}
			int a = in.read();
			int b = in.read();
			if (a == '-' && b == '-') {
				readUntilSeq("-->");
			} else {
				if (b >= 0) {
					in.unread(b);
				}
				if (a >= 0) {
					in.unread(a);
				}
				readUntil('>');
			}
		}

		private String readUntil(char end) throws IOException {
			StringBuilder b = new StringBuilder();
			int c;
			while ((c = in.read()) >= 0 && c != end) {
				b.append((char) c);
			}
			return b.toString();
		}

		private String readUntilSeq(String end) throws IOException {
			StringBuilder b = new StringBuilder();
			int c;
			while ((c = in.read()) >= 0) {
				b.append((char) c);
				if (c == end.charAt(end.length() - 1) && b.length() >= end.length()
						&& b.substring(b.length() - end.length()).equals(end)) {
					b.setLength(b.length() - end.length());
					break;
				}
			}
			return b.toString();
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 5222;
		new XmppServer(port).start();
		System.out.println("XmppServer on port " + port + (Store.get() == null ? " (no Store: senders shown by xmppid)" : ""));
		Thread.sleep(Long.MAX_VALUE);
	}
}
