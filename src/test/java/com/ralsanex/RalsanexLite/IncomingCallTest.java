/*
 * Before each test the local user logs in and the RemoteUser bob calls her, and the test waits
 * until the app starts the call screen and builds it. The tests then press Accept or Reject on
 * that screen while bob drives his side over HTTP. On Accept he answers the caller's offer in his
 * own room bobralsanex, and he can also end the call. The order matters because the offer exists
 * only after Accept, and bob learns the caller's subscriber id only from NEW_SUBSCRIBER.
 */
package com.ralsanex.RalsanexLite;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.webrtc.PeerConnection;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;

/**
 * bob, played over HTTP, calls alice, who is logged in on the Login screen: the
 * call screen shows him with Accept and Reject; Accept meets him in his P2P room.
 */
public class IncomingCallTest extends AppTestBase {

	private RemoteUser bob;
	private CallUIManager screen;

	@Before
	public void bobCallsAlice() throws Exception {
		logIn("alice@example.com", "alice");
		bob = RemoteUser.logIn("bob@example.com", "bob");
		bob.call("alice");
		// The assignment inside the condition keeps the activity that followStarted builds.
		// followStarted takes the intent off the queue, so a second call would return null.
		waitFor("the call screen", 10000, () -> (screen = (CallUIManager) startedCallScreen()) != null);
	}

	@After
	public void bobLeaves() {
		bob.stop();
	}

	/**
	 * Wraps followStarted's checked exception so that it can run inside a BooleanSupplier.
	 */
	private Object startedCallScreen() {
		try {
			return followStarted();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void acceptConnectsTheMediaInTheCallersRoom() throws Exception {
		// The INCOMINGGUI action marks the screen as a ringing incoming call, not an outgoing one.
		assertEquals("com.obrinex.sdk.CallUIManager.INCOMINGGUI", screen.getIntent().getAction());
		assertEquals("Bob Baker", text(R.id.call_name_text));
		// While the call rings, Accept is the left button and Reject the right one, and both are
		// shown.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.call_bottom_btn_left).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.call_bottom_btn_right).getVisibility());

		screen.findViewById(R.id.call_bottom_btn_left).performClick();
		waitFor("alice's offer", 10000, () -> bob.data().stream().anyMatch(d -> d.contains("\"offer\"")));
		String alice = RemoteUser.value(bob.event("ZWRTC_P2P_ON_MESSAGE", "NEW_SUBSCRIBER"), "subID");
		String offer = new JSONObject(bob.data().stream().filter(d -> d.contains("\"offer\"")).findFirst().get()).getString("sdp");
		// bob answers with an SDP that StandInServer.answerFor builds from the caller's offer,
		// addressed to the subscriber id he got from NEW_SUBSCRIBER in his room.
		bob.send("bobralsanex", alice, new JSONObject().put("type", "answer").put("sdp", StandInServer.answerFor(offer)).toString());

		waitFor("connected", 10000, () -> "Connected".equals(text(R.id.call_status_text)));
		// After the answer, the caller sends bob a message with a candidates key.
		waitFor("alice's candidates", 10000, () -> bob.data().stream().anyMatch(d -> d.contains("\"candidates\"")));
		// Accept sends acceptcall exactly once.
		assertEquals(1, sent("comm=acceptcall").size());
	}

	@Test
	public void candidatesGatheredWhileTheMainThreadIsBusyStillGoOut() {
		screen.findViewById(R.id.call_bottom_btn_left).performClick();
		// The wait ends as soon as the local description is set, so candidate gathering is still
		// under way when the test blocks the main thread.
		waitFor("alice's offer set", 10000, () -> CallTest.field("pc") != null
				&& ((PeerConnection) CallTest.field("pc")).getLocalDescription() != null);
		sleep(1000); // the engine completes its gathering before the main thread takes the candidates
		waitFor("alice's candidates", 10000, () -> bob.data().stream().anyMatch(d -> d.contains("\"candidates\"")));
	}

	@Test
	public void callerHangingUpEndsTheCallWithItsReason() throws Exception {
		screen.findViewById(R.id.call_bottom_btn_left).performClick();
		waitFor("alice in bob's room", 10000, () -> bob.event("ZWRTC_P2P_ON_MESSAGE", "NEW_SUBSCRIBER") != null);
		// bob ends the call with a POST, and the caller's screen shows the reason before it
		// closes.
		bob.request("POST", "endcall");
		waitFor("the screen closes", 10000, () -> screen.isFinishing());
		assertEquals("Call Ended: Remote Hung Up", text(R.id.call_status_text));
	}

	@Test
	public void rejectEndsTheCallAndTellsTheCaller() {
		screen.findViewById(R.id.call_bottom_btn_right).performClick();
		waitFor("bob hears the reject", 10000, () -> bob.event("REMOTE_REJECT", null) != null);
		waitFor("the screen closes", 10000, () -> screen.isFinishing());
		// Reject sends rejectcall exactly once, and bob receives REMOTE_REJECT.
		assertEquals(1, sent("comm=rejectcall").size());
	}
}
