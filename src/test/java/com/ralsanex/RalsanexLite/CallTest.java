/*
 * Places calls from the Login screen and follows them on the call screen. The calls are video and
 * voice calls to room VS1 over the MCU, a call to a user that the RemoteUser bob accepts or
 * rejects, and server redirects that move the media to P2P room42 and back. bob logs in and
 * answers over HTTP, and his offers are built here as SDP strings sent to the caller's subscriber
 * id. Progress is read from the status text, the server's request log, the number of answers bob
 * receives, and frame counters on CallManager's renderers, which the test reaches through
 * reflection.
 */
package com.ralsanex.RalsanexLite;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import com.obrinex.sdk.core.CallManager;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.webrtc.PeerConnection;
import org.webrtc.VideoRendererGui;
import org.webrtc.VideoRendererGui.YuvImageRenderer;

import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * alice's calls on the call screen: to room VS1 from the Login screen, to bob, played
 * over HTTP, who meets her in her P2P room, and media switched by the server between the MCU and a
 * P2P room that bob joins, with his screen share.
 */
public class CallTest extends AppTestBase {

	/**
	 * Set by callVS1 and callBob and read by status(). It stays null until one of them runs.
	 */
	private CallUIManager screen;
	private RemoteUser bob;

	@After
	public void bobLeaves() {
		if (bob != null)
			bob.stop();
	}

	private LoginActivity callVS1(int button) throws Exception {
		LoginActivity login = logIn("alice@example.com", "alice");
		login.findViewById(button).performClick();
		// The click only asks for CallUIManager. followStarted builds it, because Robolectric does
		// not start activities by itself.
		screen = (CallUIManager) followStarted();
		waitFor("connected to the MCU", 10000, () -> "Connected".equals(status()));
		return login;
	}

	private String status() {
		return ((TextView) screen.findViewById(R.id.call_status_text)).getText().toString();
	}

	/** The full-screen ("remoteRendererCallback") or small ("remoteRendererCallback2") remote renderer. */
	private static YuvImageRenderer renderer(String name) {
		return (YuvImageRenderer) field(name);
	}

	/** A field of the CallManager, such as a renderer or the peer connection "pc". */
	static Object field(String name) {
		// A missing or renamed field becomes an AssertionError, an unchecked exception, so the
		// helper can be used inside waitFor's BooleanSupplier lambdas.
		try {
			Field f = CallManager.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(CallManager.getInstance());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void videoCallConnectsAndEndReturnsToTheLoginScreen() throws Exception {
		LoginActivity login = callVS1(R.id.main_call_video_button);
		// Exactly one PLACE_CALL: the click places the call once.
		assertEquals(1, sent("event=\"PLACE_CALL\"").size());
		YuvImageRenderer full = renderer("remoteRendererCallback");
		// The full-screen renderer covers the area from 0,0 to 100,100.
		assertArrayEquals(new int[] { 0, 0, 100, 100 }, VideoRendererGui.layoutOf(full));
		// Each new stream shown on this renderer adds one to framesRendered, and the later tests
		// count on this up to 4: the MCU stream, bob, a share or the MCU again.
		waitFor("the MCU stream on the full screen", 10000, () -> full.framesRendered() == 1);

		// Muting disables the first audio track of the local stream and reports the change to the
		// server as ZenDevice#setMic with mic off.
		screen.findViewById(R.id.call_mute_btn).performClick();
		assertEquals("Unmute", ((TextView) screen.findViewById(R.id.call_mute_btn)).getText().toString());
		assertFalse(CallManager.getInstance().getGlobalMediaStream().audioTracks.get(0).enabled());
		waitFor("the mic state at the server", 10000, () -> !sent("ZenDevice#setMic").isEmpty());
		assertTrue(sent("ZenDevice#setMic").get(0).contains("<mic>off</mic>"));
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The speaker state before the click is not fixed, so the test checks that it flips and
		// that the button label follows the new state.
		boolean speaker = audio.isSpeakerphoneOn();
		screen.findViewById(R.id.call_speaker_btn).performClick();
		assertNotEquals(speaker, audio.isSpeakerphoneOn());
		assertEquals(speaker ? "Speaker Off" : "Speaker On", ((TextView) screen.findViewById(R.id.call_speaker_btn)).getText().toString());

		runFor(1000); // the call goes on a while before the user ends it
		screen.findViewById(R.id.call_bottom_btn_single).performClick();
		waitFor("the call screen closes", 10000, () -> screen.isFinishing());
		// Ending the call clears the video-screen flag but leaves the Login screen underneath
		// running.
		assertFalse(CallUIManager.isVideoScreenActive());
		assertFalse(login.isFinishing());
		waitFor("endcall at the server", 10000, () -> !sent("comm=endcall").isEmpty());
	}

	@Test
	public void endingRightAfterConnectedClosesTheCall() throws Exception {
		LoginActivity login = callVS1(R.id.main_call_video_button);
		// Ending right after Connected must still close the screen and reach the server. The
		// runFor afterwards gives any late callback time to finish the Login screen, which must
		// not happen.
		screen.findViewById(R.id.call_bottom_btn_single).performClick();
		waitFor("the call screen closes", 10000, () -> screen.isFinishing());
		waitFor("endcall at the server", 10000, () -> !sent("comm=endcall").isEmpty());
		runFor(1000);
		assertFalse(login.isFinishing());
	}

	@Test
	public void voiceCallShowsTheVoiceTextAndConnects() throws Exception {
		callVS1(R.id.main_call_voice_button);
		// A voice call shows voicecalltext and sends VOICE as the call type.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.voicecalltext).getVisibility());
		assertTrue(sent("event=\"PLACE_CALL\"").get(0).contains("<type>VOICE</type>"));
	}

	/** alice, logged in on the Login screen, calls bob; gives her Login screen once bob hears the call. */
	private LoginActivity callBob() throws Exception {
		// bob logs in first so that the call can reach him.
		bob = RemoteUser.logIn("bob@example.com", "bob");
		LoginActivity login = logIn("alice@example.com", "alice");
		// the room field holds a user: the room check answers "not found" and the call goes to bob himself
		((android.widget.EditText) login.findViewById(R.id.main_callee_text)).setText("bob");
		login.findViewById(R.id.main_call_video_button).performClick();
		screen = (CallUIManager) followStarted();
		waitFor("bob's incoming call", 10000, () -> bob.event("INCOMING_CALL", null) != null);
		return login;
	}

	@Test
	public void videoCallToAUserMeetsHimInTheCallersRoom() throws Exception {
		callBob();
		// The address bob gets names the caller's own room, aliceralsanex, which he joins after
		// accepting.
		assertEquals("wrtc:aliceralsanex", RemoteUser.value(bob.event("INCOMING_CALL", null), "callerP2PAddress"));

		// acceptcall needs the callToken from the INCOMING_CALL event that bob received.
		bob.request("GET", "acceptcall&line=1&callToken=" + RemoteUser.value(bob.event("INCOMING_CALL", null), "callToken"));
		bob.join("aliceralsanex");
		waitFor("bob in alice's room", 10000, () -> bob.event("ZWRTC_P2P_ON_MESSAGE", "SUBSCRIBER_LIST") != null);
		// alice's channel opens on bob's arrival; what comes before it is only buffered while she waits for him
		waitFor("alice's channel", 10000, () -> sent("#createP2PSession").stream().anyMatch(r -> r.contains("username=alice")));
		// bob sends the offer and the caller replies with an answer, which answers() counts in
		// bob's data.
		offer("aliceralsanex", false);
		waitFor("alice's answer", 10000, () -> answers() == 1);
		waitFor("connected", 10000, () -> "Connected".equals(status()));
	}

	@Test
	public void aCallThatBobRejectsEndsWithItsReason() throws Exception {
		LoginActivity login = callBob();
		bob.request("GET", "rejectcall&callToken=" + RemoteUser.value(bob.event("INCOMING_CALL", null), "callToken"));
		// The reason appears in the status text before the screen closes.
		waitFor("the reason on the call screen", 10000, () -> "Call Ended: Remote Rejected".equals(status()));
		waitFor("the call screen closes", 10000, () -> screen.isFinishing());
		assertFalse(login.isFinishing());
	}

	/** Redirects the MCU call to P2P room42, where bob joins and offers; waits for the P2P media. */
	private void switchToP2PWithBob() throws Exception {
		redirectToRoom42WithBob();
		offer("room42", false);
		waitFor("the P2P answer", 10000, () -> answers() == 1);
		waitFor("connected in P2P", 10000, () -> "Connected".equals(status()));
		// A count of 2 means bob's stream followed the MCU stream on the full-screen renderer.
		waitFor("bob's stream on the full screen", 10000, () -> renderer("remoteRendererCallback").framesRendered() == 2);
	}

	private void redirectToRoom42WithBob() throws Exception {
		callVS1(R.id.main_call_video_button);
		bob = RemoteUser.logIn("bob@example.com", "bob");
		// false with an address moves the call to P2P room42 under command id c1. The later call
		// with true and an empty address brings it back to the MCU.
		StandInServer.get().redirect("alice", false, "wrtc:room42", "c1");
		// The caller creating a P2P session for room42 shows that she acted on the redirect.
		waitFor("alice in room42", 10000, () -> sent("#createP2PSession").stream().anyMatch(r -> r.contains("<roomID>room42</roomID>")));
		bob.join("room42");
		waitFor("bob in room42", 10000, () -> bob.event("ZWRTC_P2P_ON_MESSAGE", "SUBSCRIBER_LIST") != null);
	}

	/** bob's offer: audio and video, and with the screen share a second video section and ssStreamID. */
	private void offer(String room, boolean screenShare) throws Exception {
		// A minimal SDP with one audio and one video section, both sendrecv, whose mids are audio
		// and video.
		String sdp = "v=0\r\no=- 7 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:audio\r\n"
				+ "a=sendrecv\r\nm=video 9 UDP/TLS/RTP/SAVPF 100\r\na=mid:video\r\na=sendrecv\r\n";
		JSONObject json = new JSONObject().put("type", "offer");
		if (screenShare) {
			// The share adds a third m-line whose msid names stream ss1, and ssStreamID tells the
			// receiver which stream is the share.
			sdp += "m=video 9 UDP/TLS/RTP/SAVPF 100\r\na=mid:screen\r\na=msid:ss1 ss1v0\r\na=sendrecv\r\n";
			json.put("ssStreamID", "ss1");
		}
		// sub_0 in bob's SUBSCRIBER_LIST is the caller's subscriber id, to which the offer is
		// addressed.
		String alice = RemoteUser.value(bob.event("ZWRTC_P2P_ON_MESSAGE", "SUBSCRIBER_LIST"), "sub_0");
		bob.send(room, alice, json.put("sdp", sdp).toString());
	}

	private long answers() {
		// Counts every message bob got that contains "answer", so the total grows 1, 2, 3 across
		// renegotiations.
		return bob.data().stream().filter(d -> d.contains("\"answer\"")).count();
	}

	@Test
	public void serverRedirectSwitchesTheCallToP2PAndBack() throws Exception {
		switchToP2PWithBob();
		waitFor("the redirect's status", 10000, () -> !sent("SERVER_REDIRECT_STATUS").isEmpty());
		// The caller reports the redirect's result with the command id c1 it was given.
		assertTrue(sent("SERVER_REDIRECT_STATUS").get(0).contains("<command_id>c1</command_id>"));

		StandInServer.get().redirect("alice", true, "", "c2");
		// Going back to the MCU places a new call, so PLACE_CALL now appears twice.
		waitFor("a second offer to the MCU", 10000, () -> sent("event=\"PLACE_CALL\"").size() == 2);
		waitFor("connected to the MCU again", 10000, () -> "Connected".equals(status()));
		YuvImageRenderer full = renderer("remoteRendererCallback");
		// The third stream on the full screen: MCU, bob, then the MCU again.
		waitFor("the MCU stream on the full screen", 10000, () -> full.framesRendered() == 3);
	}

	@Test
	public void aCandidateAheadOfTheOfferWaitsForItInTheSecondPeerConnection() throws Exception {
		redirectToRoom42WithBob();
		String alice = RemoteUser.value(bob.event("ZWRTC_P2P_ON_MESSAGE", "SUBSCRIBER_LIST"), "sub_0");
		// This candidate arrives before any offer, so there is no remote description yet to attach
		// it to.
		bob.send("room42", alice, new JSONObject().put("type", "candidate").put("id", "audio").put("label", 0)
				.put("candidate", "candidate:1 1 UDP 2122260223 127.0.0.1 50999 typ host").toString());
		offer("room42", false);
		waitFor("bob's offer set", 10000, () -> pc() != null && pc().getRemoteDescription() != null);
		// Right after the offer is set, the early candidate is still held back. It is applied by
		// the time the answer goes out.
		assertTrue(pc().remoteCandidates().isEmpty());
		waitFor("the P2P answer", 10000, () -> answers() == 1);
		assertFalse(pc().remoteCandidates().isEmpty());
	}

	private static PeerConnection pc() {
		return (PeerConnection) field("pc");
	}

	@Test
	public void screenShareTakesTheFullScreenAndItsEndGivesItBack() throws Exception {
		switchToP2PWithBob();
		YuvImageRenderer full = renderer("remoteRendererCallback");
		YuvImageRenderer small = renderer("remoteRendererCallback2");

		offer("room42", true);
		waitFor("the share's answer", 10000, () -> answers() == 2);
		// The share takes the full renderer as its third stream. bob's main stream moves to the
		// small renderer, whose first frame this is, placed at 70,5 with a size of 20 by 20.
		waitFor("the share on the full screen", 10000, () -> full.framesRendered() == 3);
		assertEquals(1, small.framesRendered());
		assertArrayEquals(new int[] { 70, 5, 20, 20 }, VideoRendererGui.layoutOf(small));
		// bob waits until alice has settled on her answer before he renegotiates again
		runFor(1000);

		// An offer without the share ends it: the main stream returns to the full renderer as its
		// fourth stream, and the small renderer shrinks to 1 by 1.
		offer("room42", false);
		waitFor("the main stream back on the full screen", 10000, () -> full.framesRendered() == 4);
		assertArrayEquals(new int[] { 0, 0, 1, 1 }, VideoRendererGui.layoutOf(small));
		waitFor("the last answer", 10000, () -> answers() == 3);
	}
}
