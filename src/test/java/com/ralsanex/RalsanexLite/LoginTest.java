/*
 * Tests the Login screen through its fields and buttons. It covers the checks that stop a login
 * before any request, login success, failure and timeout, the room check and call placing behind
 * the call buttons, logout, and leaving C2C mode. Each test types into the EditTexts, clicks, and
 * then reads toasts, button texts, visibility or the requests the server logged. Tests that reach
 * the call screen build it with followStarted, because Robolectric only queues started activities.
 */
package com.ralsanex.RalsanexLite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obrinex.sdk.configuration.ConfigManager;
import com.obrinex.sdk.core.ConnectionManager;
import com.obrinex.sdk.core.ObrinexStateHandler;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Login screen driven through its own buttons and fields. */
public class LoginTest extends AppTestBase {

	/**
	 * Set at the start of each test by launch or logIn. The helpers below read it.
	 */
	private LoginActivity login;

	private void type(int id, String text) {
		((EditText) login.findViewById(id)).setText(text);
	}

	private void click(int id) {
		login.findViewById(id).performClick();
	}

	private String text(int id) {
		return ((TextView) login.findViewById(id)).getText().toString();
	}

	private int visibility(int id) {
		return login.findViewById(id).getVisibility();
	}

	/** Waits until the app asks for the call screen, then opens it as Android would. */
	private void assertCallScreenStarted() throws Exception {
		// peekNextStartedActivity leaves the intent queued, so followStarted can still take it.
		waitFor("the call screen", 10000, () -> shadowOf(app).peekNextStartedActivity() != null);
		assertTrue(followStarted() instanceof CallUIManager);
	}

	/** The zebra of the placecall request the server got (waits for it). */
	private String placedCall() {
		// Returns only the first placecall, so a test that places two calls sees only the first
		// one.
		waitFor("placecall", 10000, () -> !sent("comm=placecall").isEmpty());
		return sent("comm=placecall").get(0);
	}

	@Test
	public void rightPasswordLogsInAndStartsPolling() throws Exception {
		login = logIn("alice@example.com", "alice");
		assertEquals("Log Out", text(R.id.main_login_button));
		assertEquals(View.VISIBLE, visibility(R.id.main_call_video_button));
		assertEquals(View.VISIBLE, visibility(R.id.main_call_voice_button));
		assertTrue(ObrinexStateHandler.getInstance().isStarted());
		// Polling starts with the login, and the dynamic username is alice, not the full email
		// address.
		assertEquals("alice", ConnectionManager.getDyanmicUsername());
	}

	@Test
	public void hintsShowGreyOnTheWhiteBoxes() {
		login = launch(LoginActivity.class, null);
		for (int id : new int[] { R.id.main_caller_text, R.id.main_caller_pass_text, R.id.main_cls_text, R.id.main_callee_text }) {
			int hint = ((EditText) login.findViewById(id)).getCurrentHintTextColor();
			int red = Color.red(hint), green = Color.green(hint), blue = Color.blue(hint);
			// The hint must be grey: red, green and blue equal and between 0x60 and 0xB0, so
			// 0x808080 passes and pure black or white fails. The hex colour is the failure
			// message.
			assertTrue(Integer.toHexString(hint), red == green && green == blue && red >= 0x60 && red <= 0xB0);
		}
	}

	@Test
	public void emptyEmailOrPasswordGivesItsToastAndSendsNothing() {
		login = launch(LoginActivity.class, null);
		type(R.id.main_caller_pass_text, "alice");
		click(R.id.main_login_button);
		// The email check runs first: with a password but no email, only the email toast shows.
		assertEquals("Email field is empty. Please enter your email address.", lastToast());

		type(R.id.main_caller_text, "alice@example.com");
		type(R.id.main_caller_pass_text, "");
		click(R.id.main_login_button);
		assertEquals("Password field is blank. Please enter your password", lastToast());
		runFor(500);
		// Neither validation failure reaches the server, even after half a second more.
		assertTrue(StandInServer.get().requests().isEmpty());
	}

	@Test
	public void noNetworkGivesItsToastAndSendsNothing() {
		// With a null active network, the app reports no connectivity before sending anything.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		login = launch(LoginActivity.class, null);
		type(R.id.main_caller_text, "alice@example.com");
		type(R.id.main_caller_pass_text, "alice");
		click(R.id.main_login_button);
		assertEquals("No Network Connectivity\nPlease check your Wifi or 3G connection", lastToast());
		runFor(500);
		assertTrue(StandInServer.get().requests().isEmpty());
	}

	@Test
	public void wrongPasswordGivesLoginFailedAndTheRightOneThenLogsInOnce() {
		login = launch(LoginActivity.class, null);
		type(R.id.main_caller_text, "alice@example.com");
		type(R.id.main_caller_pass_text, "bob");
		click(R.id.main_login_button);
		waitFor("Login Failed", 15000, () -> "Login Failed".equals(lastToast()));
		assertEquals("Enter Room", text(R.id.main_login_button));
		assertEquals(View.GONE, visibility(R.id.main_call_video_button));

		// After the failure, exactly one more toast may appear for the retry, so a late result
		// from the first login is not handled a second time.
		int toasts = ShadowToast.shownToastCount();
		type(R.id.main_caller_pass_text, "alice");
		click(R.id.main_login_button);
		waitFor("Successful Login!", 15000, () -> "Successful Login!".equals(lastToast()));
		runFor(500);
		assertEquals("one result, handled once", toasts + 1, ShadowToast.shownToastCount());
		// The successful login raised the room box margin to 40.
		assertEquals(40, roomBoxMargin(login));
	}

	@Test
	public void enterRoomWithoutARoomAfterAFailedOneWithARoomLogsIn() {
		login = launch(LoginActivity.class, null);
		type(R.id.main_caller_text, "alice@example.com");
		type(R.id.main_caller_pass_text, "bob");
		type(R.id.main_callee_text, "VS1");
		click(R.id.main_login_button);
		waitFor("Login Failed", 15000, () -> "Login Failed".equals(lastToast()));
		type(R.id.main_caller_pass_text, "alice");
		type(R.id.main_callee_text, "");
		// With the room field cleared after a failed login that named a room, the retry is a plain
		// login.
		click(R.id.main_login_button);
		waitFor("Successful Login!", 15000, () -> "Successful Login!".equals(lastToast()));
		assertEquals("Log Out", text(R.id.main_login_button));
	}

	@Test
	public void serverThatNeverAnswersGivesRequestTimedOutAfterTwentySeconds() throws Exception {
		// the kernel accepts the connection into the backlog; nothing ever answers it
		ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		login = launch(LoginActivity.class, null);
		type(R.id.main_caller_text, "alice@example.com");
		type(R.id.main_caller_pass_text, "alice");
		// The cls field points the login at the silent socket instead of StandInServer.
		type(R.id.main_cls_text, "http://127.0.0.1:" + silent.getLocalPort());
		click(R.id.main_login_button);
		// The timeout falls between 19 and 20.5 s of looper time: there is no timeout toast at 19
		// s, and the toast is there by 20.5 s.
		runFor(19000);
		assertNotEquals("Request Timed Out", lastToast());
		runFor(1500);
		assertEquals("Request Timed Out", lastToast());

		// closing the socket ends the hanging request; its late result is still shown
		silent.close();
		waitFor("Network Error", 10000, () -> "Network Error".equals(lastToast()));
		// After the Network Error, the button is back to Enter Room.
		assertEquals("Enter Room", text(R.id.main_login_button));
	}

	@Test
	public void roomTypedBeforeEnterRoomLogsInChecksTheRoomAndPlacesTheCall() throws Exception {
		login = launch(LoginActivity.class, null);
		type(R.id.main_caller_text, "alice@example.com");
		type(R.id.main_caller_pass_text, "alice");
		type(R.id.main_callee_text, "VS1");
		click(R.id.main_login_button);
		assertCallScreenStarted();
		assertEquals("Successful Login!", lastToast());
		// The room is checked once under its dialled name VS1, and the destination puts conf_ in
		// front of the room.
		assertEquals(1, sent("BookableZebra#checkRoom").size());
		assertTrue(sent("BookableZebra#checkRoom").get(0).contains("<dialled>VS1</dialled>"));
		assertTrue(placedCall().contains("<destination>VIDEODIAL%23conf_VS1#1</destination>"));
	}

	@Test
	public void refusedRoomShowsTheServersReasonAndPlacesNothing() {
		login = logIn("alice@example.com", "alice");
		type(R.id.main_callee_text, "R620");
		click(R.id.main_call_video_button);
		// The assertion comes right after the click with no wait, so the refusal is already shown
		// by the time performClick returns.
		assertEquals("Room is full", lastToast());
		runFor(1000);
		assertTrue(sent("comm=placecall").isEmpty());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void emptyRoomCallsVS1() throws Exception {
		login = logIn("alice@example.com", "alice");
		assertEquals("", text(R.id.main_callee_text));
		// The click fills an empty room field with VS1 before the call goes out.
		click(R.id.main_call_video_button);
		assertEquals("VS1", text(R.id.main_callee_text));
		assertCallScreenStarted();
		String call = placedCall();
		assertTrue(call, call.contains("<type>VIDEO</type>") && call.contains("VIDEODIAL%23conf_VS1#1"));
	}

	@Test
	public void loginScreenOpenedDuringACallHandsOverAndLivesOnAfterIt() throws Exception {
		login = logIn("alice@example.com", "alice");
		click(R.id.main_call_video_button);
		waitFor("the call screen", 10000, () -> shadowOf(app).peekNextStartedActivity() != null);
		Activity call = followStarted();
		// a C2C login's mode, which a Login screen re-applies when it comes back
		ConfigManager.getInstance().setUserParam("isC2cLogin", "true");
		// A second Login screen is created and paused while the call is up, then resumed after the
		// call screen closes. The test passes if that resume does not throw.
		ActivityController<LoginActivity> second = Robolectric.buildActivity(LoginActivity.class).setup().pause();
		call.findViewById(R.id.call_bottom_btn_single).performClick();
		waitFor("the call screen closes", 10000, () -> call.isFinishing());
		second.resume();
	}

	@Test
	public void voiceOnlyRoomPlacesAVoiceCallFromTheVideoButton() throws Exception {
		login = logIn("alice@example.com", "alice");
		// VOICE1 is voice-only, so even the video button places a VOICE call.
		type(R.id.main_callee_text, "VOICE1");
		click(R.id.main_call_video_button);
		assertCallScreenStarted();
		String call = placedCall();
		assertTrue(call, call.contains("<type>VOICE</type>") && call.contains("conf_VOICE1"));
	}

	@Test
	public void logOutEndsTheSessionAndReturnsToEnterRoom() {
		login = logIn("alice@example.com", "alice");
		click(R.id.main_login_button);
		waitFor("Successful Logout!", 10000, () -> "Successful Logout!".equals(lastToast()));
		assertEquals("Enter Room", text(R.id.main_login_button));
		assertEquals(View.GONE, visibility(R.id.main_call_video_button));
		assertEquals(View.VISIBLE, visibility(R.id.reg_con_mail));
		assertEquals(1, sent("Gateway#logout").size());
		// the logout names the user, so the server ends her session
		String logout = sent("Gateway#logout").get(0);
		// The user name appears both as a URL parameter and as the zebra's username attribute.
		assertTrue(logout, logout.contains("&username=alice&") && logout.contains("username=\"alice\""));
		waitFor("polling to stop", 5000, () -> !ConnectionManager.getObrinexStateHandler().isAlive());
	}

	@Test
	public void clearDetailsLeavesC2CMode() throws Exception {
		// A C2C join link opens the Welcome screen, which goes on to start the Login screen. 3.1 s
		// of looper time is enough for that.
		launch(WelcomeScreen.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse("ralsanexlite://join?code=C2C4711&name=Carol%20Cooper&domain=localhost")));
		runFor(3100);
		login = (LoginActivity) followStarted();
		assertEquals(View.VISIBLE, visibility(R.id.main_clear_details_button));

		// Clear details hides itself and the name row, and shows the email row again.
		click(R.id.main_clear_details_button);
		assertEquals(View.GONE, visibility(R.id.main_clear_details_button));
		assertEquals(View.GONE, visibility(R.id.reg_con_name));
		assertEquals(View.VISIBLE, visibility(R.id.reg_con_mail));
		// without the code, Enter Room asks for the email again
		click(R.id.main_login_button);
		assertEquals("Email field is empty. Please enter your email address.", lastToast());
	}
}
