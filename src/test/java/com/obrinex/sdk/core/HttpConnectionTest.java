/*
 * Starts a loopback HttpServer on port 8089 before each test and stops it after. Requests go
 * through the ConnectionManager helpers or HttpConnection, and their results arrive at a Recorder,
 * a Handler on the main looper. Each request produces DID_START followed by DID_SUCCEED or
 * DID_ERROR. On success, obj is either the response lines as a String[] or a Bitmap. inFlight and
 * maxInFlight record how many requests the server handles at once, which is used to check the
 * connection limit.
 */
package com.obrinex.sdk.core;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ralsanex.RalsanexLite.AppTestBase;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Requests through NetworkInterface and HTTPConnectionManager, results on a Handler. A small
 * server here answers the method and "body=" and the request body as two lines, and /icon.png with the app's icon.
 */
public class HttpConnectionTest extends AppTestBase {

	/**
	 * Must match the port the server binds in startEcho.
	 */
	static final String ECHO = "http://127.0.0.1:8089";

	/** Keeps what a Handler got, in order. */
	static class Recorder extends Handler {
		/**
		 * The message codes in arrival order. last holds the obj of the latest message.
		 */
		final List<Integer> whats = new ArrayList<Integer>();
		Object last;

		Recorder() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			whats.add(msg.what);
			last = msg.obj;
		}

		boolean done() {
			// Done on either outcome, so waiting ends on an error too.
			return whats.contains(HttpConnection.DID_SUCCEED) || whats.contains(HttpConnection.DID_ERROR);
		}
	}

	private HttpServer echo;
	private final AtomicInteger inFlight = new AtomicInteger();
	private final AtomicInteger maxInFlight = new AtomicInteger();

	@Before
	public void startEcho() throws Exception {
		final byte[] icon = Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png"));
		echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8089), 20);
		// A cached pool puts no cap of its own on concurrency, so any limit seen in maxInFlight
		// comes from the client side.
		echo.setExecutor(Executors.newCachedThreadPool());
		echo.createContext("/", ex -> {
			// Records the peak count of requests being handled at the same time.
			maxInFlight.accumulateAndGet(inFlight.incrementAndGet(), Math::max);
			if (ex.getRequestURI().getPath().equals("/slow"))
				sleep(300);
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// For example, a GET with no body is answered "GET\r\nbody=\n", which the client
			// returns as the lines {"GET", "body="}.
			byte[] out = ex.getRequestURI().getPath().equals("/icon.png") ? icon
					: (ex.getRequestMethod() + "\r\nbody=" + body + "\n").getBytes(StandardCharsets.UTF_8);
			inFlight.decrementAndGet();
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
		echo.start();
	}

	@After
	public void stopEcho() {
		echo.stop(0);
	}

	private static Recorder await(Recorder r) {
		waitFor("the request's result", 10000, r::done);
		return r;
	}

	@Test
	public void getAndPostReachTheHandlerAsStartThenTheAnswersLines() {
		Recorder get = new Recorder(), post = new Recorder();
		ConnectionManager.httpGetConnection(ECHO + "/zmobile3/?comm=poll", get);
		ConnectionManager.httpPostConnection(ECHO + "/zmobile3/", "username=alice&comm=endcall", post);
		await(get);
		await(post);
		assertEquals(Arrays.asList(HttpConnection.DID_START, HttpConnection.DID_SUCCEED), get.whats);
		assertArrayEquals(new String[] { "GET", "body=" }, (String[]) get.last);
		assertEquals(Arrays.asList(HttpConnection.DID_START, HttpConnection.DID_SUCCEED), post.whats);
		assertArrayEquals(new String[] { "POST", "body=username=alice&comm=endcall" }, (String[]) post.last);
	}

	@Test
	public void anAddressWhereNothingListensGivesAnError() {
		Recorder r = new Recorder();
		// Nothing listens on port 8090, so the request produces DID_START and then DID_ERROR.
		ConnectionManager.httpGetConnection("http://127.0.0.1:8090/", r);
		await(r);
		assertEquals(Arrays.asList(HttpConnection.DID_START, HttpConnection.DID_ERROR), r.whats);
	}

	@Test
	public void putDeleteAndBitmapGoThroughTheQueue() {
		Recorder put = new Recorder(), delete = new Recorder(), bitmap = new Recorder();
		// The non-ASCII body checks that the text round-trips as UTF-8.
		new HttpConnection(put, app).put(ECHO + "/item", "value=5 € ☎", false, false);
		new HttpConnection(delete, app).delete(ECHO + "/item", false, false);
		new HttpConnection(bitmap, app).bitmap(ECHO + "/icon.png", false, false);
		await(put);
		await(delete);
		await(bitmap);
		assertArrayEquals(new String[] { "PUT", "body=value=5 € ☎" }, (String[]) put.last);
		assertArrayEquals(new String[] { "DELETE", "body=" }, (String[]) delete.last);
		// Index 1 is the message after DID_START, and 48 is the icon's width in pixels.
		assertEquals(HttpConnection.DID_SUCCEED, (int) bitmap.whats.get(1));
		assertEquals(48, ((Bitmap) bitmap.last).getWidth());
	}

	@Test
	public void moreRequestsThanTheLimitWaitTheirTurnAndAllComplete() {
		List<Recorder> all = new ArrayList<Recorder>();
		// Three more requests than MAX_CONNECTIONS, so at least three must wait for a free slot.
		for (int i = 0; i < HTTPConnectionManager.MAX_CONNECTIONS + 3; i++) {
			Recorder r = new Recorder();
			all.add(r);
			ConnectionManager.httpGetConnection(ECHO + "/slow", r);
		}
		for (Recorder r : all)
			assertArrayEquals(new String[] { "GET", "body=" }, (String[]) await(r).last);
		// More than 1 shows that requests overlapped, and the upper bound shows the limit held.
		assertTrue("at most " + HTTPConnectionManager.MAX_CONNECTIONS + " at once, got " + maxInFlight,
				maxInFlight.get() > 1 && maxInFlight.get() <= HTTPConnectionManager.MAX_CONNECTIONS);
	}
}
