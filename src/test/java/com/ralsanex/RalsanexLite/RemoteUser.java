/*
 * Plays a second client with plain HttpURLConnection requests. logIn sends a zebra Gateway#login
 * to ZebraGateway and takes username and session_id from the answer. It then starts a daemon
 * thread that repeats GET comm=poll and stores every answer line that is neither blank nor NOOP in
 * events. event and data search that list under its lock. call, request, join and send all add the
 * session query from query(), so they work only on a user returned by logIn. Polling ends for good
 * on stop, on an EXPIRED line or on any failed request.
 */
package com.ralsanex.RalsanexLite;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Another user of the service, played by a test with plain HTTP requests as the wire describes:
 * a Gateway#login at the CLS, then its own poll (on a thread of its own) and its calls and P2P
 * messages at the poll server.
 */
class RemoteUser {
	private static final String HOST = "http://localhost";
	private static final String SERVICE = "ralsanex";

	final String username;
	private final String session;
	private final List<String> events = new ArrayList<String>();
	/**
	 * Volatile so that stop() from the test thread is seen at the poll thread's next loop check. A
	 * request already in flight still runs until it is answered or hits the 5 s read timeout.
	 */
	private volatile boolean polling = true;

	private RemoteUser(String username, String session) {
		this.username = username;
		this.session = session;
	}

	static RemoteUser logIn(String email, String password) throws Exception {
		// Empty username because there is no session yet. The email and password are escaped by
		// zebra and then URL-encoded into the message parameter.
		String login = zebra("", "com.requestec.smg.zebra.Gateway#login", "login_id", email, "password", password);
		String answer = http("GET", HOST + "/servlet/com.requestec.smg.servlets.ZebraGateway?service=" + SERVICE
				+ "&command=zebra&username=" + enc(email) + "&message=" + enc(login), null);
		RemoteUser user = new RemoteUser(value(answer, "username"), value(answer, "session_id"));
		Thread poller = new Thread(user::poll, "remote-user-poll");
		// Daemon, so a poller that was never stopped does not keep the JVM running after the
		// tests.
		poller.setDaemon(true);
		poller.start();
		return user;
	}

	private void poll() {
		while (polling) {
			try {
				String answer = http("GET", HOST + "/zmobile3/" + query() + "&comm=poll", null);
				for (String line : answer.split("\n")) {
					// An EXPIRED line ends the loop after the rest of this answer is handled. It
					// is never stored, so event("EXPIRED", …) cannot find it.
					if (line.contains("event=\"EXPIRED\""))
						polling = false;
					else if (!line.trim().isEmpty() && !line.contains("event=\"NOOP\""))
						synchronized (events) {
							events.add(line);
						}
				}
			} catch (Exception e) {
				// Any failure ends polling with no retry. That includes a read timeout or an HTTP
				// status of 400 or more, which makes getInputStream throw.
				polling = false;
			}
		}
	}

	void stop() {
		polling = false;
	}

	/** The first event line of that event (and P2P type, when given) that the poll brought. */
	String event(String event, String type) {
		// Same lock as the poller's add, because events is a plain ArrayList.
		synchronized (events) {
			for (String line : events)
				if (line.contains("event=\"" + event + "\"") && (type == null || type.equals(value(line, "type"))))
					return line;
		}
		return null;
	}

	/** The payloads of every P2P DATA that came in, decoded (double Base64 JSON). */
	List<String> data() {
		List<String> out = new ArrayList<String>();
		synchronized (events) {
			for (String line : events)
				if ("DATA".equals(value(line, "type"))) {
					String d = value(line, "data");
					// Keeps the text between the first "<![CDATA[" and the last "]]>". The 9 is
					// the length of "<![CDATA[".
					d = d.substring(d.indexOf("<![CDATA[") + 9, d.lastIndexOf("]]>"));
					// Decoded twice because send encodes twice. The MIME decoder skips line breaks
					// inside the text.
					Base64.Decoder b64 = Base64.getMimeDecoder();
					out.add(new String(b64.decode(b64.decode(d)), StandardCharsets.UTF_8));
				}
		}
		return out;
	}

	/** Places a video call to the user, from its own P2P address. */
	void call(String callee) throws Exception {
		// "%23" stays literal text in the XML: enc turns its % into %25, and the server's URL
		// decoding gives back "%23". For username bob, callerp2pAddress becomes
		// "wrtc:bobralsanex".
		String content = zebra(username, "com.requestec.smg.ZebraHandler#placeCall", "type", "VIDEO",
				"destination", "VIDEODIAL%23" + callee + "#1", "callerp2pAddress", "wrtc:" + username + SERVICE,
				"isP2P", "true", "chat_session_id", "");
		request("POST", "placecall&content=" + enc(content));
	}

	/** A request to the poll server with the session's query, e.g. "endcall" or "acceptcall&line=1…". */
	void request(String method, String comm) throws Exception {
		// A POST gets an empty body, so http opens the output stream and sends no bytes. A GET
		// sends nothing.
		http(method, HOST + "/zmobile3/" + query() + "&comm=" + comm, method.equals("POST") ? "" : null);
	}

	void join(String room) throws Exception {
		zsMessage("createP2PSession", "roomID", room);
	}

	/** Sends the JSON text as P2P DATA (double Base64) to that subscriber of the room. */
	void send(String room, String subId, String json) throws Exception {
		Base64.Encoder b64 = Base64.getEncoder();
		String data = b64.encodeToString(b64.encode(json.getBytes(StandardCharsets.UTF_8)));
		zsMessage("sendP2PData", "roomID", room, "subID", subId, "data", data);
	}

	private void zsMessage(String op, String... kv) throws Exception {
		// substring(1) drops the leading "?", so the session fields start the form body, e.g.
		// "username=bob&service=ralsanex&sessionid=S&comm=zsMessage&command=zebra&contents=…".
		String body = query().substring(1) + "&comm=zsMessage&command=zebra&contents="
				+ enc(zebra(username, "com.requestec.smg.ZebraHandler#" + op, kv));
		http("POST", HOST + "/zmobile3/", body);
	}

	private String query() {
		return "?username=" + username + "&service=" + SERVICE + "&sessionid=" + session;
	}

	/**
	 * kv alternates names and values, and an odd count throws at kv[i + 1]. Only & and < in values
	 * are escaped; names and user go in as given. E.g. ("a", "1&2") gives
	 * <zevent><a>1&amp;2</a></zevent>.
	 */
	private static String zebra(String user, String event, String... kv) {
		StringBuilder b = new StringBuilder("<zebra fmt=\"2.0\" username=\"" + user + "\" service=\"" + SERVICE
				+ "\" event=\"" + event + "\"><zconfig></zconfig><zevent>");
		for (int i = 0; i < kv.length; i += 2)
			b.append('<').append(kv[i]).append('>').append(kv[i + 1].replace("&", "&amp;").replace("<", "&lt;"))
					.append("</").append(kv[i]).append('>');
		return b.append("</zevent></zebra>").toString();
	}

	/** A zevent value of a zebra line, XML entities undone. */
	static String value(String line, String key) {
		// The key goes into the regex unquoted. The non-greedy match returns the first occurrence
		// and does not span a line break.
		Matcher m = Pattern.compile("<" + key + ">(.*?)</" + key + ">").matcher(line);
		if (!m.find())
			return null;
		// &amp; is undone last, so "&amp;lt;" becomes "&lt;" and not "<".
		return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
				.replace("&amp;", "&");
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static String http(String method, String url, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		// Bounds each poll read at 5 s. No connect timeout is set.
		c.setReadTimeout(5000);
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
