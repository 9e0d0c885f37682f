/*
 * Checks that logging in starts the session's polling and logging out stops it, and that a session
 * the server expires brings the Login and Developer screens back to their start state. trackStatus
 * records every CONNECTION_STATUS_CHANGED_RESULT broadcast in the shared status list. The waitFor
 * conditions read that list, the toasts and the request log until the expected state shows up or
 * the given number of milliseconds runs out.
 */
package com.ralsanex.RalsanexLite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.obrinex.sdk.core.EventManager;
import com.obrinex.sdk.core.ObrinexStateHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The session's polling thread as the Login and Developer screens drive it. */
public class PollingTest extends AppTestBase {

	/**
	 * The statuses in order of arrival. It is a CopyOnWriteArrayList, so the waitFor lambdas can
	 * read it safely while the receiver adds to it.
	 */
	private final List<String> status = new CopyOnWriteArrayList<String>();

	private void trackStatus() {
		EventManager.addListener(app, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				status.add(intent.getStringExtra("CONNECTION_STATUS_CHANGED_RESULT"));
			}
		}, "CONNECTION_STATUS_CHANGED_RESULT");
	}

	@Test
	public void logInStartsPollingAndLogOutStopsIt() {
		// Registered before logIn so that the statuses sent during the login itself are recorded
		// too.
		trackStatus();
		LoginActivity login = logIn("alice@example.com", "alice");
		waitFor("CONNECTED", 10000, () -> status.contains("CONNECTED"));

		// Once logged in, the same login button logs out, and afterwards its text goes back to
		// "Enter Room".
		Button button = (Button) login.findViewById(R.id.main_login_button);
		button.performClick();
		waitFor("DISCONNECTED", 10000, () -> status.contains("DISCONNECTED") && "Successful Logout!".equals(lastToast()));
		assertEquals("Enter Room", button.getText().toString());
		// Takes the poll count after the logout, then runs 1500 ms more. An unchanged count shows
		// that the thread stopped, not just that it slowed down.
		int polls = sent("comm=poll").size();
		runFor(1500);
		assertEquals("no poll after logout", polls, sent("comm=poll").size());
	}

	@Test
	public void expiredSessionMakesTheLoginScreenLogInAgain() {
		LoginActivity login = logIn("alice@example.com", "alice");
		// The toast count before the expiry, so the check below counts only what follows it: one
		// logout toast and one login toast make toasts + 2.
		int toasts = ShadowToast.shownToastCount();
		StandInServer.get().expire("alice");

		waitFor("a second login", 15000, () -> ShadowToast.showedToast("Successful Logout!") && "Successful Login!".equals(lastToast()));
		// Two Gateway#login requests: the test's own login and the one the screen makes by itself
		// after the expiry.
		assertEquals(2, sent("Gateway#login").size());
		assertTrue(ObrinexStateHandler.getInstance().isStarted());
		runFor(500);
		assertEquals("one logout and one login", toasts + 2, ShadowToast.shownToastCount());
		assertEquals(40, roomBoxMargin(login));
	}

	@Test
	public void expiredSessionResetsTheDeveloperScreen() {
		DeveloperActivity developer = launch(DeveloperActivity.class, null);
		View connect = developer.findViewById(R.id.developer_connect_button);
		connect.performClick();
		// A hidden (GONE) connect button marks the connected state. VISIBLE again is the reset the
		// second wait looks for.
		waitFor("connected", 15000, () -> connect.getVisibility() == View.GONE);

		// NA8928823 is the session user the developer screen connects as, so this is the session
		// that gets expired.
		StandInServer.get().expire("NA8928823");
		waitFor("reset", 10000, () -> connect.getVisibility() == View.VISIBLE);
		assertEquals("Connect & Call", ((Button) developer.findViewById(R.id.developer_connect_call_button)).getText().toString());
	}
}
