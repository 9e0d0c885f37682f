package com.obrinex.sdk.core;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.obrinex.sdk.configuration.ConfigManager;
import com.obrinex.sdk.configuration.UserConstants;
import com.ralsanex.RalsanexLite.AppTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The in-call extras and the gateway login, against the stand-in server. */
@Config(shadows = ConnectionManagerTest.RecordingSms.class)
public class ConnectionManagerTest extends AppTestBase {

	/** Keeps every text the phone sends, not only the last. */
	@Implements(SmsManager.class)
	public static class RecordingSms extends ShadowSmsManager {
		/**
		 * Synchronized because the texts from the poll's SEND_SMS may be added on another thread
		 * while the test thread reads the size.
		 */
		static final List<String> sent = Collections.synchronizedList(new ArrayList<String>());

		/** The default manager may predate this shadow; one made now gets it. */
		@Implementation
		protected static SmsManager getDefault() {
			return SmsManager.getSmsManagerForSubscriptionId(1);
		}

		@Implementation
		@Override
		protected void sendTextMessage(String to, String scAddress, String text, PendingIntent sentIntent, PendingIntent deliveryIntent) {
			// Stored as "number: text", the form the assertions compare against.
			sent.add(to + ": " + text);
		}
	}

	@Before
	public void configure() {
		// The list is static and would otherwise carry texts from one test into the next.
		ConfigManager.getInstance().performInitialConfiguration(app, UserConstants.DEFAULT_TEXT_PARTNER);
		RecordingSms.sent.clear();
	}

	/** Runs a login on its own thread, as the app does, and gives the LOGIN_RESULT payload. */
	private String[] login(Runnable how) {
		// The receiver fills this list. waitFor polls until it is non-empty, and the first payload
		// is returned, which may be null.
		final List<String[]> results = new ArrayList<String[]>();
		BroadcastReceiver r = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getStringArrayExtra(EventDispatcher.LOGIN_RESULT));
			}
		};
		EventManager.addListener(app, r, EventDispatcher.LOGIN_RESULT);
		new Thread(how).start();
		waitFor("LOGIN_RESULT", 15000, () -> !results.isEmpty());
		// Removed so this receiver does not also hear any later login in the same test.
		EventManager.removeListener(app, r);
		return results.get(0);
	}

	private void loginAlice() {
		String[] answer = login(() -> ConnectionManager.loginToServer("http://localhost", "alice@example.com", "alice", app, false, false));
		// error_code="0" in the first payload line marks a successful login.
		assertTrue(answer[0].contains("error_code=\"0\""));
	}

	@Test
	public void micStateChatDtmfAndCallDataReachTheServer() {
		loginAlice();
		// The session id only exists after login, and the expected chat and DTMF request paths are
		// built from it.
		String session = "sessionid=" + ConnectionManager.getSessionId();
		ConnectionManager.sendMicStateZebra("off");
		ConnectionManager.postChatMessage("see you");
		ConnectionManager.postDTMFMessage("5");
		HttpConnectionTest.Recorder logged = new HttpConnectionTest.Recorder();
		CallManager.getInstance().sendLogCallDataZebra("normal", "42", "video", logged);

		// The 3 is one setMic request plus the chat and the DTMF requests, and logged.done() waits
		// for the call-data answer.
		waitFor("mic, chat, DTMF and call data at the server", 10000, () -> logged.done()
				&& sent("ZenDevice#setMic").size() + sent("command=userinput").size() == 3);
		assertTrue(((String[]) logged.last)[0].contains("error_code=\"0\""));
		assertTrue(sent("ZenDevice#setMic").get(0).contains("<mic>off</mic>"));
		// Chat text is sent with the "TXTI#" prefix, while the DTMF digit is sent bare.
		assertEquals(1, sent("/zmobile/?username=alice&service=ralsanex&" + session + "&comm=sendMessageToMCU&command=userinput&value=TXTI#see you").size());
		assertEquals(1, sent("/zmobile/?username=alice&service=ralsanex&" + session + "&comm=sendMessageToMCU&command=userinput&value=5").size());
		String log = sent("Gateway#log_call_data").get(0);
		for (String value : new String[] { "username=\"alice\"", "<end_reason>normal</end_reason>", "<duration>42</duration>", "<type>video</type>" })
			assertTrue(log + " has " + value, log.contains(value));
	}

	@Test
	public void smsInvitesGoOutThroughThePhoneToEachNumber() {
		// Sent straight through ConnectionManager, so no login is needed for these two texts.
		ConnectionManager.sendSMS(new ObrinexStateHandler.SMSDetails(Arrays.asList("+15550101", "+15550102"), "Join me"));
		assertEquals(Arrays.asList("+15550101: Join me", "+15550102: Join me"), RecordingSms.sent);

		// the same when the server asks for it through the poll
		loginAlice();
		Zebra sms = new Zebra("alice", "ralsanex", "SEND_SMS");
		sms.setZEventKeyValue("numbers", "+15550103,+15550104");
		sms.setZEventKeyValue("message", "Room VS1 & you");
		StandInServer.get().pushEvent("alice", sms.toXML());
		// The 4 is the two direct texts plus the two numbers in the pushed event.
		waitFor("the texts of the poll's SEND_SMS", 10000, () -> RecordingSms.sent.size() == 4);
		assertEquals(Arrays.asList("+15550103: Room VS1 & you", "+15550104: Room VS1 & you"), RecordingSms.sent.subList(2, 4));
		// one pair of result receivers, however many texts went out
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("SMS_SENT")).size());
	}

	@Test
	public void loginsAndZebrasLeaveTheirThreadFree() throws Exception {
		// An array, so the anonymous receiver can increment the count.
		final int[] logins = new int[1];
		EventManager.addListener(app, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				logins[0]++;
			}
		}, EventDispatcher.LOGIN_RESULT);
		Runnable alice = () -> ConnectionManager.loginToServer("http://localhost", "alice@example.com", "alice", app, false, false);
		// All four calls run on one thread. The wait succeeds only if that thread then ends, so
		// none of the calls may block it.
		final Thread thread = new Thread(() -> {
			alice.run();
			alice.run();
			ConnectionManager.sendZebra(new Zebra("alice", "ralsanex", "com.requestec.smg.apps.ZenDevice#setMic"));
			ConnectionManager.sendZebra(new Zebra("alice", "ralsanex", "com.requestec.smg.apps.ZenDevice#setMic"));
		});
		thread.start();
		waitFor("two logins and two zebras on one thread, which then ends", 15000,
				() -> logins[0] == 2 && !thread.isAlive() && sent("ZenDevice#setMic").size() == 2);
	}

	@Test
	public void aGatewayLoginLogsInTheUserTheGatewayNames() {
		// An unknown gateway name gives a LOGIN_RESULT with a null payload.
		assertNull(login(() -> ConnectionManager.loginUsingSNG("http://localhost", app, "nogateway", false, false)));

		String[] answer = login(() -> ConnectionManager.loginUsingSNG("http://localhost", app, "examplegw", false, false));
		assertTrue(answer[0].contains("error_code=\"0\""));
		// The gateway name resolves to the user "bob", and the login is marked as a gateway login.
		assertEquals("bob", ConnectionManager.getDyanmicUsername());
		assertTrue(ConnectionManager.is_sng_login());
	}
}
