/*
 * Stand-in for the CLS gateway, the poll server (ZS) and the MCU, which are not rebuilt here.
 * It is one small HTTP server on 127.0.0.1 port 80 that speaks the wire the app's code fixes.
 * Every answer is computed from the requests it gets and from its data file standin.properties
 * (accounts, session names, C2C codes, rooms, SNG gateways, session idle time, bundle version).
 * Start it in-process with StandInServer.start(), or from the command line through main().
 * Zebra lines are written and read here with the JDK only, so it runs without Android.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class StandInServer {

	private static final String DATA_FILE = "/standin/standin.properties";
	private static final int PORT = 80;
	private static final long POLL_HOLD_MS = 1000;
	private static final String BUNDLE_PATH = "/bundle/app.zip";

	private static StandInServer instance;

	private final HttpServer http;
	private final ExecutorService pool;
	private final Properties data = new Properties();
	private final long idleMs;
	private final byte[] bundle;
	private final long bundleCrc;
	private final Random random = new Random();
	private final AtomicInteger counter = new AtomicInteger();

	private final List<String> requests = new ArrayList<String>();
	private final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
	private final List<Call> calls = new ArrayList<Call>();
	private final Map<String, Map<Session, String>> rooms = new HashMap<String, Map<Session, String>>();
	private final Set<String> invites = new HashSet<String>();

	/** One login: its poll queue holds the zebra lines the next poll answers. */
	private static class Session {
		String id, username, service, name, email;
		long lastSeen = System.currentTimeMillis();
		boolean expired;
		final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();
	}

	/** A call placed from one user to another, until it is rejected or ended. */
	private static class Call {
		Session caller;
		String callee, token;
	}

	private StandInServer() throws IOException {
		InputStream in = StandInServer.class.getResourceAsStream(DATA_FILE);
		if (in == null) {
			throw new IOException("data file not on the class path: " + DATA_FILE);
		}
		try {
			data.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} finally {
			in.close();
		}
		idleMs = Long.parseLong(data.getProperty("idle.seconds", "3600").trim()) * 1000L;
		bundle = buildBundle();
		CRC32 crc = new CRC32();
		crc.update(bundle);
		bundleCrc = crc.getValue();

		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 50);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin-http");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	// ---- public API (tests and the start) ----

	/** Starts the server once (127.0.0.1:80) and returns it; later calls return the same one. */
	public static synchronized StandInServer start() {
		if (instance == null) {
			try {
				instance = new StandInServer();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return instance;
	}

	public static synchronized void stop() {
		if (instance != null) {
			instance.http.stop(0);
			instance.pool.shutdownNow();
			instance = null;
		}
	}

	/** The running server, started when none is. */
	public static synchronized StandInServer get() {
		return start();
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("Stand-in CLS, poll server and MCU on http://127.0.0.1:" + PORT + "/");
		Thread.currentThread().join();
	}

	/** Marks that user's sessions expired: the next poll answers EXPIRED. */
	public synchronized void expire(String username) {
		for (Session s : sessions.values()) {
			if (s.username.equals(username) && !s.expired) {
				s.expired = true;
				s.queue.offer(expiredLine(s.username, s.service));
			}
		}
	}

	/** Queues a SERVER_REDIRECT to that user's poll. */
	public synchronized void redirect(String username, boolean mcu, String callerP2PAddress, String commandId) {
		for (Session s : sessionsOf(username)) {
			s.queue.offer(redirectLine(s, mcu, callerP2PAddress, commandId));
		}
	}

	/** Queues any one-line zebra to that user's poll. */
	public synchronized void pushEvent(String username, String zebraLine) {
		for (Session s : sessionsOf(username)) {
			s.queue.offer(zebraLine);
		}
	}

	/** Every request so far (since the last reset), "METHOD path?query body", raw, password masked. */
	public synchronized List<String> requests() {
		return new ArrayList<String>(requests);
	}

	/** Drops sessions, calls, rooms, invites, queued events and the recorded requests. */
	public synchronized void reset() {
		sessions.clear();
		calls.clear();
		rooms.clear();
		invites.clear();
		requests.clear();
	}

	/** The SDP answer of the stand-in MCU: one section per m= line of the offer, same media and mid. */
	public static String answerFor(String offerSdp) {
		List<String[]> sections = new ArrayList<String[]>();
		for (String l : offerSdp.split("\r?\n")) {
			if (l.startsWith("m=")) {
				sections.add(new String[] { l.substring(2).split(" ")[0], null, l });
			} else if (l.startsWith("a=mid:") && !sections.isEmpty()) {
				sections.get(sections.size() - 1)[1] = l.substring(6).trim();
			}
		}
		List<String> out = new ArrayList<String>();
		out.add("v=0");
		out.add("o=- " + (offerSdp.hashCode() & 0x7fffffff) + " 2 IN IP4 127.0.0.1");
		out.add("s=-");
		out.add("t=0 0");
		for (String[] sec : sections) {
			String mid = sec[1] != null ? sec[1] : sec[0];
			if (sec[0].equals("audio")) {
				out.add("m=audio 9 UDP/TLS/RTP/SAVPF 111 103");
				out.add("a=mid:" + mid);
				out.add("a=rtpmap:111 opus/48000/2");
				out.add("a=rtpmap:103 ISAC/16000");
			} else if (sec[0].equals("video")) {
				out.add("m=video 9 UDP/TLS/RTP/SAVPF 100");
				out.add("a=mid:" + mid);
				out.add("a=rtpmap:100 VP8/90000");
			} else {
				out.add(sec[2]);
				out.add("a=mid:" + mid);
			}
			out.add("a=sendrecv");
		}
		return String.join("\r\n", out);
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			String query = ex.getRequestURI().getRawQuery();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			record(ex.getRequestMethod() + " " + path + (query != null ? "?" + query : "") + (body.isEmpty() ? "" : " " + body));
			Map<String, String> p = params(query);
			p.putAll(params(body));
			String host = ex.getRequestHeaders().getFirst("Host");
			if (host == null || host.isEmpty()) {
				host = "localhost";
			}
			if (path.startsWith("/servlet/")) {
				reply(ex, 200, gateway(p, host));
			} else if (path.startsWith("/zmobile")) {
				reply(ex, 200, zs(p));
			} else if (path.equals(BUNDLE_PATH)) {
				sendBundle(ex);
			} else {
				reply(ex, 404, line("", "", "NOT_FOUND", -404));
			}
		} catch (Exception e) {
			reply(ex, 500, line("", "", "SERVER_ERROR", -500, "reason", String.valueOf(e)));
		} finally {
			ex.close();
		}
	}

	private static void reply(HttpExchange ex, int code, String text) throws IOException {
		byte[] b = (text.endsWith("\n") ? text : text + "\n").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(code, b.length);
		OutputStream out = ex.getResponseBody();
		out.write(b);
		out.close();
	}

	private synchronized void record(String request) {
		requests.add(request.replaceAll("(?i)(%3Cpassword%3E).*?(%3C%2Fpassword%3E)", "$1***$2")
				.replaceAll("(<password>).*?(</password>)", "$1***$2"));
	}

	private static Map<String, String> params(String s) {
		Map<String, String> p = new LinkedHashMap<String, String>();
		if (s == null || s.isEmpty()) {
			return p;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				v = URLDecoder.decode(v, "UTF-8");
			} catch (Exception e) {
				// keep the raw value
			}
			p.put(k, v);
		}
		return p;
	}

	// ---- the CLS gateway ----

	private String gateway(Map<String, String> p, String host) {
		Msg m = Msg.parse(p.get("message"));
		if (m == null) {
			return line(p.get("username"), p.get("service"), "", -1);
		}
		String op = m.event.substring(m.event.lastIndexOf('#') + 1);
		switch (op) {
		case "locateZAS":
			return m.answer(0, "zas", host);
		case "login":
			return login(m, p.get("username"), host);
		case "logout":
			endSessions(m.username.isEmpty() ? p.get("username") : m.username);
			return m.answer(0);
		case "checkRoom":
			return checkRoom(m);
		case "locate": {
			String key = value("gateway." + m.get("gateway"));
			if (key == null || account(key) == null) {
				return m.answer(-1);
			}
			return m.answer(0, "user", account(key)[0]);
		}
		case "sendInvite":
			return sendInvite(m);
		case "checkAppUpdate":
			return checkAppUpdate(m, host);
		default:
			// setMic, log_call_data and anything else: recorded, accepted
			return m.answer(0);
		}
	}

	private synchronized String login(Msg m, String urlUser, String host) {
		String user = null, name = "", email = "";
		if ("spm".equals(m.get("silentPair"))) {
			String sessionName = urlUser != null && !urlUser.isEmpty() ? urlUser : m.username;
			String[] f = fields(value("session." + sessionName));
			if (f != null) {
				user = sessionName;
				name = f[0];
				email = f.length > 1 ? f[1] : "";
			}
		} else {
			String key = null;
			if (!m.get("code").isEmpty()) {
				key = value("code." + m.get("code"));
			}
			if (key == null && "true".equals(m.get("isSNGLogin")) && m.get("password").isEmpty()) {
				key = accountByLogin(m.get("login_id"));
				if (key != null && !isGatewayAccount(key)) {
					key = null;
				}
			}
			if (key == null) {
				key = accountByLogin(m.get("login_id"));
				if (key != null && !account(key)[1].equals(m.get("password"))) {
					key = null;
				}
			}
			if (key != null && account(key) != null) {
				String[] a = account(key);
				user = key;
				email = a[0];
				name = a.length > 2 ? a[2] : key;
			}
		}
		if (user == null) {
			return m.answer(-2);
		}
		Session s = new Session();
		s.id = Long.toHexString(random.nextLong() & Long.MAX_VALUE) + counter.incrementAndGet();
		s.username = user;
		s.service = m.service;
		s.name = name;
		s.email = email;
		sessions.put(s.id, s);
		String endpoint = host.split(":")[0];
		return line(user, m.service, m.event, 0, "session_id", s.id, "username", user, "email", email,
				"name", name, "endpoint", endpoint, "vid", "V" + counter.incrementAndGet(), "mcu_sip_port", "5060",
				"shadowDial", "shadow", "om_server_ip", endpoint, "om_server_port", "3478",
				"is_sip_domain_om", "true", "sip_domain_name", "", "media_login_api_name", "",
				"video_resolution", "640x480", "media_engine", "webrtc", "stun_turn", "stun:" + endpoint + ":3478");
	}

	private String checkRoom(Msg m) {
		String[] r = room(m.get("dialled"));
		if (r == null) {
			return m.answer(-618);
		}
		String destination = r.length > 1 ? r[1] : "";
		if (r[0].equals("open")) {
			return m.answer(0, "destination", destination);
		}
		if (r[0].equals("voiceonly")) {
			return m.answer(0, "voiceonly", "true", "destination", destination);
		}
		return m.answer(-Integer.parseInt(r[0]));
	}

	private synchronized String sendInvite(Msg m) {
		String destination = m.get("destination");
		if (!invites.add(destination.toLowerCase())) {
			return m.answer(-98);
		}
		if ("tel".equals(m.get("type"))) {
			return m.answer(0, "mobile_to", destination);
		}
		return m.answer(0);
	}

	private String checkAppUpdate(Msg m, String host) {
		int major = Integer.parseInt(data.getProperty("app.major", "1").trim());
		int minor = Integer.parseInt(data.getProperty("app.minor", "0").trim());
		int askedMajor = toInt(m.get("major"));
		int askedMinor = toInt(m.get("minor"));
		String upgrade = major > askedMajor ? "major" : major == askedMajor && minor > askedMinor ? "minor" : "none";
		return m.answer(0, "major", String.valueOf(major), "minor", String.valueOf(minor), "upgrade", upgrade,
				"url", "http://" + host + BUNDLE_PATH, "crc", String.valueOf(bundleCrc));
	}

	private byte[] buildBundle() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		String version = data.getProperty("app.major", "1").trim() + "." + data.getProperty("app.minor", "0").trim();
		// a folder comes as its own entry before its files, as zip tools write it
		String[][] entries = { { "version.txt", version + "\n" }, { "www/", "" },
				{ "www/index.html", "<html><body>RalsanexLite bundle " + version + "</body></html>\n" } };
		for (String[] e : entries) {
			ZipEntry entry = new ZipEntry(e[0]);
			entry.setTime(0L);
			zip.putNextEntry(entry);
			zip.write(e[1].getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}

	/** The bundle zip; "Range: bytes=N-" gets 206 and the bytes from N on. */
	private void sendBundle(HttpExchange ex) throws IOException {
		int from = 0;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String start = range.substring(6).split("-")[0].trim();
			from = start.isEmpty() ? 0 : Integer.parseInt(start);
		}
		ex.getResponseHeaders().set("Content-Type", "application/zip");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (from >= bundle.length && from > 0) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + bundle.length);
			ex.sendResponseHeaders(416, -1);
			return;
		}
		if (range != null) {
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bundle.length - 1) + "/" + bundle.length);
		}
		ex.sendResponseHeaders(range != null ? 206 : 200, bundle.length - from);
		OutputStream out = ex.getResponseBody();
		out.write(bundle, from, bundle.length - from);
		out.close();
	}

	// ---- the poll server (ZS) and the MCU ----

	private String zs(Map<String, String> p) throws InterruptedException {
		String comm = p.containsKey("comm") ? p.get("comm") : "";
		Session s = touch(p.get("sessionid"));
		if (comm.equals("poll")) {
			return poll(s, p);
		}
		if (s == null) {
			return line(p.get("username"), p.get("service"), comm, -31);
		}
		synchronized (this) {
			switch (comm) {
			case "placecall":
				return placeCall(s, Msg.parse(p.get("content")));
			case "acceptcall":
				return line(s.username, s.service, comm, findCall(p.get("callToken"), s) != null ? 0 : -1);
			case "rejectcall": {
				Call c = findCall(p.get("callToken"), s);
				if (c != null) {
					calls.remove(c);
					c.caller.queue.offer(line(c.caller.username, c.caller.service, "REMOTE_REJECT", 0));
				}
				return line(s.username, s.service, comm, 0);
			}
			case "endcall":
				endCall(s);
				return line(s.username, s.service, comm, 0);
			case "unregister":
				endSession(s);
				return line(s.username, s.service, comm, 0);
			case "zsMessage":
				return zsMessage(s, Msg.parse(p.get("contents")));
			case "sendMessageToMCU":
				return toMCU(s, Msg.parse(p.get("contents")), p);
			default:
				return line(s.username, s.service, comm, 0);
			}
		}
	}

	/** Holds up to POLL_HOLD_MS while nothing is queued, then answers every queued line, or NOOP. */
	private String poll(Session s, Map<String, String> p) throws InterruptedException {
		if (s == null) {
			return expiredLine(p.get("username"), p.get("service"));
		}
		String first = s.queue.poll(POLL_HOLD_MS, TimeUnit.MILLISECONDS);
		if (first == null) {
			return line(s.username, s.service, "NOOP", 0);
		}
		List<String> lines = new ArrayList<String>();
		lines.add(first);
		s.queue.drainTo(lines);
		return String.join("\n", lines);
	}

	private String placeCall(Session s, Msg m) {
		if (m == null) {
			return line(s.username, s.service, "placeCall", -1);
		}
		String address = m.get("callerp2pAddress");
		if (!m.get("callToken").isEmpty()) {
			// answering an incoming call: the media meets in the caller's P2P room or at the MCU
			return line(s.username, s.service, "placeCall", findCall(m.get("callToken"), s) != null ? 0 : -1);
		}
		String name = m.get("destination");
		if (name.contains("%23")) {
			name = name.substring(name.indexOf("%23") + 3);
		}
		if (name.contains("#")) {
			name = name.substring(0, name.indexOf('#'));
		}
		List<Session> callees = sessionsOf(name);
		callees.remove(s);
		if (room(name) != null || roomByDestination(name)) {
			s.queue.offer(redirectLine(s, true, address, "cmd-" + counter.incrementAndGet()));
		} else if (!callees.isEmpty()) {
			Call c = new Call();
			c.caller = s;
			c.callee = callees.get(0).username;
			c.token = "T" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
			calls.add(c);
			for (Session callee : callees) {
				callee.queue.offer(line(callee.username, callee.service, "INCOMING_CALL", 0,
						"chat_session_id", m.get("chat_session_id"), "contactaddress", s.username, "contacttype", "user",
						"contactid", s.username, "contactname", s.name, "avatar_id", "", "type", m.get("type"),
						"callerP2PAddress", address, "zenonserver", "", "callToken", c.token, "line", "1"));
			}
			if (address.startsWith("wrtc:")) {
				join(s, address.substring(5));
			}
		} else {
			s.queue.offer(line(s.username, s.service, "MCU_DISCONNECT", 0, "reason", "8"));
		}
		return line(s.username, s.service, "placeCall", 0);
	}

	private Call findCall(String token, Session s) {
		for (Call c : calls) {
			if (token != null && !token.isEmpty() ? c.token.equals(token) : c.callee.equals(s.username)) {
				return c;
			}
		}
		return null;
	}

	/** The other party of the session's calls gets MCU_DISCONNECT; the session leaves its P2P rooms. */
	private void endCall(Session s) {
		for (Iterator<Call> it = calls.iterator(); it.hasNext();) {
			Call c = it.next();
			if (c.caller == s) {
				for (Session callee : sessionsOf(c.callee)) {
					callee.queue.offer(line(callee.username, callee.service, "MCU_DISCONNECT", 0));
				}
				it.remove();
			} else if (c.callee.equals(s.username)) {
				c.caller.queue.offer(line(c.caller.username, c.caller.service, "MCU_DISCONNECT", 0));
				it.remove();
			}
		}
		leaveRooms(s);
	}

	private String zsMessage(Session s, Msg m) {
		if (m == null) {
			return line(s.username, s.service, "zsMessage", -1);
		}
		String op = m.event.substring(m.event.lastIndexOf('#') + 1);
		String roomId = m.get("roomID");
		if (op.equals("createP2PSession")) {
			join(s, roomId);
		} else if (op.equals("sendP2PData")) {
			Map<Session, String> room = rooms.get(roomId);
			if (room == null) {
				return m.answer(-1);
			}
			String from = room.containsKey(s) ? room.get(s) : s.username;
			String payload = m.get("data");
			if (payload.startsWith("<![CDATA[") && payload.endsWith("]]>")) {
				payload = payload.substring(9, payload.length() - 3);
			}
			String target = m.get("subID");
			for (Map.Entry<Session, String> e : room.entrySet()) {
				if (e.getKey() != s && (target.isEmpty() || target.equals(e.getValue()))) {
					e.getKey().queue.offer(p2pLine(e.getKey(), "type", "DATA", "roomID", roomId, "from", from,
							"data", "<![CDATA[" + payload + "]]>"));
				}
			}
		}
		return m.answer(0);
	}

	/** Makes or joins a P2P room: the joiner gets SUBSCRIBER_LIST, the ones there NEW_SUBSCRIBER. */
	private void join(Session s, String roomId) {
		Map<Session, String> room = rooms.get(roomId);
		if (room == null) {
			room = new LinkedHashMap<Session, String>();
			rooms.put(roomId, room);
		}
		if (room.containsKey(s)) {
			return;
		}
		String subId = s.username + "-" + counter.incrementAndGet();
		if (!room.isEmpty()) {
			List<String> kv = new ArrayList<String>(Arrays.asList("type", "SUBSCRIBER_LIST", "roomID", roomId,
					"count", String.valueOf(room.size())));
			int i = 0;
			for (String other : room.values()) {
				kv.add("sub_" + i++);
				kv.add(other);
			}
			s.queue.offer(p2pLine(s, kv.toArray(new String[0])));
			for (Session other : room.keySet()) {
				other.queue.offer(p2pLine(other, "type", "NEW_SUBSCRIBER", "roomID", roomId, "subID", subId));
			}
		}
		room.put(s, subId);
	}

	private void leaveRooms(Session s) {
		for (Iterator<Map<Session, String>> it = rooms.values().iterator(); it.hasNext();) {
			Map<Session, String> room = it.next();
			room.remove(s);
			if (room.isEmpty()) {
				it.remove();
			}
		}
	}

	/** The stand-in MCU: PLACE_CALL gets PLACE_CALL_RESPONSE; END_CALL and SERVER_REDIRECT_STATUS are taken. */
	private String toMCU(Session s, Msg m, Map<String, String> p) {
		if (m == null) {
			// userinput (chat TXTI%23…, DTMF) on /zmobile/: recorded
			return line(s.username, s.service, p.containsKey("command") ? p.get("command") : "sendMessageToMCU", 0);
		}
		if (m.event.equals("PLACE_CALL")) {
			Base64.Decoder dec = Base64.getMimeDecoder();
			String offer = new String(dec.decode(dec.decode(m.get("sdp"))), StandardCharsets.UTF_8);
			Base64.Encoder enc = Base64.getEncoder();
			String sdp = enc.encodeToString(enc.encode(answerFor(offer).getBytes(StandardCharsets.UTF_8)));
			s.queue.offer(line(s.username, s.service, "PLACE_CALL_RESPONSE", 0, "sdp", sdp, "call_id", m.get("call_id"),
					"type", m.get("type")));
		}
		return m.answer(0);
	}

	// ---- sessions ----

	/** The live session of that id, its idle time restarted; null when unknown or expired. */
	private synchronized Session touch(String id) {
		Session s = id == null ? null : sessions.get(id);
		if (s == null || !live(s)) {
			return null;
		}
		s.lastSeen = System.currentTimeMillis();
		return s;
	}

	private boolean live(Session s) {
		if (!s.expired && System.currentTimeMillis() - s.lastSeen > idleMs) {
			s.expired = true;
		}
		return !s.expired;
	}

	/** Live sessions of a user, by username or email. */
	private List<Session> sessionsOf(String name) {
		List<Session> list = new ArrayList<Session>();
		for (Session s : sessions.values()) {
			if (live(s) && (s.username.equalsIgnoreCase(name) || (!s.email.isEmpty() && s.email.equalsIgnoreCase(name)))) {
				list.add(s);
			}
		}
		return list;
	}

	private synchronized void endSessions(String username) {
		for (Session s : new ArrayList<Session>(sessions.values())) {
			if (s.username.equals(username)) {
				endSession(s);
			}
		}
	}

	private void endSession(Session s) {
		sessions.remove(s.id);
		leaveRooms(s);
	}

	// ---- data file ----

	private String value(String key) {
		for (String k : data.stringPropertyNames()) {
			if (k.equalsIgnoreCase(key)) {
				return data.getProperty(k).trim();
			}
		}
		return null;
	}

	/** login id, password, display name */
	private String[] account(String key) {
		return fields(value("account." + key));
	}

	private static String[] fields(String v) {
		return v == null ? null : v.trim().split("\\s*,\\s*");
	}

	private String accountByLogin(String loginId) {
		for (String k : data.stringPropertyNames()) {
			if (k.startsWith("account.")) {
				String key = k.substring(8);
				if (key.equalsIgnoreCase(loginId) || account(key)[0].equalsIgnoreCase(loginId)) {
					return key;
				}
			}
		}
		return null;
	}

	private boolean isGatewayAccount(String key) {
		for (String k : data.stringPropertyNames()) {
			if (k.startsWith("gateway.") && data.getProperty(k).trim().equalsIgnoreCase(key)) {
				return true;
			}
		}
		return false;
	}

	/** state, destination */
	private String[] room(String name) {
		return name == null || name.isEmpty() ? null : fields(value("room." + name));
	}

	private boolean roomByDestination(String name) {
		for (String k : data.stringPropertyNames()) {
			if (k.startsWith("room.")) {
				String[] r = room(k.substring(5));
				if (r.length > 1 && r[1].equalsIgnoreCase(name)) {
					return true;
				}
			}
		}
		return false;
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// ---- zebra lines ----

	/**
	 * One zebra on one line; error_code is the root's last attribute, so that
	 * Zebra.getError reads it from its space-separated token.
	 */
	static String line(String username, String service, String event, int error, String... kv) {
		StringBuilder b = new StringBuilder("<zebra fmt=\"2.0\" username=\"").append(esc(username))
				.append("\" service=\"").append(esc(service)).append("\" event=\"").append(esc(event))
				.append("\" error_code=\"").append(error).append("\"><zconfig></zconfig><zevent>");
		for (int i = 0; i + 1 < kv.length; i += 2) {
			b.append('<').append(kv[i]).append('>').append(esc(kv[i + 1])).append("</").append(kv[i]).append('>');
		}
		return b.append("</zevent></zebra>").toString();
	}

	private static String esc(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;").replace("\r", "&#13;").replace("\n", "&#10;");
	}

	private static String expiredLine(String username, String service) {
		return line(username, service, "EXPIRED", -31);
	}

	private static String redirectLine(Session s, boolean mcu, String callerP2PAddress, String commandId) {
		return line(s.username, s.service, "SERVER_REDIRECT", 0, "mcu", String.valueOf(mcu),
				"callerP2PAddress", callerP2PAddress, "command_id", commandId);
	}

	private static String p2pLine(Session s, String... kv) {
		return line(s.username, s.service, "ZWRTC_P2P_ON_MESSAGE", 0, kv);
	}

	/** A zebra received: root attributes and the zevent values. */
	private static class Msg {
		String username = "", service = "", event = "";
		final Map<String, String> values = new LinkedHashMap<String, String>();

		String get(String key) {
			String v = values.get(key);
			return v == null ? "" : v;
		}

		String answer(int error, String... kv) {
			return line(username, service, event, error, kv);
		}

		static Msg parse(String xml) {
			if (xml == null || !xml.contains("zebra")) {
				return null;
			}
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			try {
				f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Exception e) {
				// not supported by this parser
			}
			try {
				Element root = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
				Msg m = new Msg();
				m.username = root.getAttribute("username");
				m.service = root.getAttribute("service");
				m.event = root.getAttribute("event");
				NodeList zevent = root.getElementsByTagName("zevent");
				if (zevent.getLength() > 0) {
					for (Node n = zevent.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
						if (n.getNodeType() == Node.ELEMENT_NODE) {
							m.values.put(n.getNodeName(), n.getTextContent());
						}
					}
				}
				return m;
			} catch (Exception e) {
				return null;
			}
		}
	}
}
