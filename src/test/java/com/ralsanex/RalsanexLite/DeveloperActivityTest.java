/*
 * Drives the Developer API screen's Connect, Connect & Call, Disconnect and Login screen buttons.
 * It checks which buttons each state shows, what login and placecall requests the server received,
 * and that polling stops on Disconnect. Connect logs in with the preset session name instead of an
 * email, and Connect & Call also calls VS1 once authorised.
 */
package com.ralsanex.RalsanexLite;

import android.view.View;
import android.widget.TextView;

import com.obrinex.sdk.core.ConnectionManager;

import org.junit.Test;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Developer API screen with its preset session NA8928823 and room VS1. */
public class DeveloperActivityTest extends AppTestBase {

	/**
	 * Set by each test's launch. The click, visibility and text helpers read it.
	 */
	private DeveloperActivity dev;

	private void click(int id) {
		dev.findViewById(id).performClick();
	}

	private int visibility(int id) {
		return dev.findViewById(id).getVisibility();
	}

	private String text(int id) {
		return ((TextView) dev.findViewById(id)).getText().toString();
	}

	@Test
	public void connectLogsInWithTheSessionNameAndDisconnectStopsPollingAndResets() {
		dev = launch(DeveloperActivity.class, null);
		click(R.id.developer_connect_button);
		waitFor("Authorisation Successful", 15000, () -> "Authorisation Successful".equals(lastToast()));
		String login = sent("Gateway#login").get(0);
		// The login goes out with the session name as username and with spm as silentPair.
		assertTrue(login, login.contains("username=NA8928823&") && login.contains("<silentPair>spm</silentPair>"));
		assertEquals(View.VISIBLE, visibility(R.id.developer_call_button));
		assertEquals(View.VISIBLE, visibility(R.id.developer_disconnect_button));
		assertEquals(View.GONE, visibility(R.id.developer_connect_button));
		assertEquals("Call", text(R.id.developer_connect_call_button));
		// A successful Connect starts the polling thread.
		assertTrue(ConnectionManager.getObrinexStateHandler().isAlive());

		click(R.id.developer_disconnect_button);
		assertEquals(View.GONE, visibility(R.id.developer_call_button));
		assertEquals(View.GONE, visibility(R.id.developer_disconnect_button));
		assertEquals(View.VISIBLE, visibility(R.id.developer_connect_button));
		assertEquals("Connect & Call", text(R.id.developer_connect_call_button));
		// Disconnect only asks the poller to stop and the thread ends later, so the test waits for
		// it.
		waitFor("polling to stop", 5000, () -> !ConnectionManager.getObrinexStateHandler().isAlive());
		// No poll may go out once the thread has ended: the count taken here must still hold 1.5 s
		// later.
		int polls = sent("comm=poll").size();
		runFor(1500);
		assertEquals(polls, sent("comm=poll").size());
	}

	@Test
	public void connectAndCallLogsInAndCallsVS1() throws Exception {
		dev = launch(DeveloperActivity.class, null);
		click(R.id.developer_connect_call_button);
		// peek leaves the intent in place for followStarted to take.
		waitFor("the call screen", 15000, () -> shadowOf(app).peekNextStartedActivity() != null);
		assertTrue(followStarted() instanceof CallUIManager);
		assertEquals("Authorisation Successful", lastToast());
		waitFor("placecall", 10000, () -> !sent("comm=placecall").isEmpty());
		// %23 is the URL-encoded #, so the destination is VIDEODIAL#VS1 with #1 after it.
		assertTrue(sent("comm=placecall").get(0).contains("<destination>VIDEODIAL%23VS1#1</destination>"));
	}

	@Test
	public void connectAfterAConnectAndCallThatHitANetworkErrorPlacesNoCall() {
		dev = launch(DeveloperActivity.class, null);
		// With the server down, Connect & Call fails with Network Error. The call it asked for
		// must not carry over into the later plain Connect.
		StandInServer.stop();
		click(R.id.developer_connect_call_button);
		waitFor("Network Error", 15000, () -> "Network Error".equals(lastToast()));
		StandInServer.start();
		click(R.id.developer_connect_button);
		waitFor("Authorisation Successful", 15000, () -> "Authorisation Successful".equals(lastToast()));
		runFor(1000);
		// No activity is started and no placecall is sent, because a plain Connect only logs in.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(sent("comm=placecall").isEmpty());
	}

	@Test
	public void loginScreenButtonOpensTheLoginScreen() throws Exception {
		dev = launch(DeveloperActivity.class, null);
		click(R.id.developer_login_button);
		assertTrue(followStarted() instanceof LoginActivity);
	}
}
