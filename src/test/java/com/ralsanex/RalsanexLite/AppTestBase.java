/*
 * Base class for the app tests. Before each test it starts StandInServer, clears its request log,
 * grants permissions and wipes the SDK's static fields. After each test it lets pending work
 * finish, stops the poller and wipes the statics again. Subclasses drive screens with launch,
 * followStarted and logIn, move time with runFor or waitFor, and read what the server received
 * through sent. The main looper only advances when these helpers drive it, while SDK worker
 * threads run in real time, so every wait mixes looper steps with real sleeps.
 */
package com.ralsanex.RalsanexLite;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.obrinex.sdk.core.CallManager;
import com.obrinex.sdk.core.ConnectionManager;
import com.obrinex.sdk.core.Utility;
import com.obrinex.sdk.core.Zebra;
import com.obrinex.sdk.configuration.ConfigManager;
import com.obrinex.sdk.core.ObrinexStateHandler;
import com.obrinex.sdk.webrtc.AppRTCClient;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric against the stand-in server, as a user drives it: the SDK's static
 * state is put back between tests, the manifest's permissions are granted, and time moves on the
 * main looper while the SDK's own threads talk to the server for real.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected Application app;

	@Before
	public void startHost() throws Exception {
		// reset clears the request log that sent() reads, so counts such as sent(...).size() == 1
		// only see this test's requests.
		StandInServer.start();
		StandInServer.get().reset();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
				"android.permission.READ_PHONE_STATE", "android.permission.CAMERA", "android.permission.RECORD_AUDIO",
				"android.permission.MODIFY_AUDIO_SETTINGS", "android.permission.SEND_SMS");
		// The reset also runs before each test, so a test starts clean even when the previous
		// teardown threw before its own reset.
		resetStatics();
	}

	@After
	public void stopSession() throws Exception {
		// what the test set going finishes within the test, not in the next one
		runFor(1000);
		// The handler is read before stopping, so the join below still has the thread if stopping
		// or the reset clears the static.
		ObrinexStateHandler poller = ConnectionManager.getObrinexStateHandler();
		ConnectionManager.stopPollingThread();
		// its last dispatch (DISCONNECTED) must happen while this test's app still exists
		if (poller != null)
			poller.join(3000);
		resetStatics();
	}

	/** The SDK keeps its session in statics, which outlive a test in the same sandbox. */
	private static void resetStatics() throws Exception {
		set(ObrinexStateHandler.class, "instance", null);
		set(ConnectionManager.class, "obrinexStateHandler", null);
		// Session strings and objects in ConnectionManager go back to null and its flags to false.
		// A field name that no longer exists makes every test fail with NoSuchFieldException.
		for (String name : new String[] { "sessionId", "dynamicUsername", "pollServer", "lastPollServer", "zebra_incoming", "callIdString", "smsReceiverContext" })
			set(ConnectionManager.class, name, null);
		for (String name : new String[] { "clsLocated", "isp2p", "is_sng_login", "logout_status" })
			set(ConnectionManager.class, name, false);
		set(CallManager.class, "cm", null);
		set(CallManager.class, "isP2P", true);
		set(CallManager.class, "callType", -1);
		set(CallManager.class, "isSRInProgress", false);
		set(Zebra.class, "gRemoteP2PAddress", null);
		set(ConfigManager.class, "instance", null);
		set(ConfigManager.class, "firstInstallPreference", null);
		set(AppRTCClient.class, "instance", null);
		set(LoginActivity.class, "doCall", false);
		set(CallUIManager.class, "videoScreenActive", false);
		// This field is public, so it is assigned directly, without reflection.
		WelcomeScreen.c2cLaunchOptions = "";
	}

	/**
	 * getDeclaredField finds only fields declared in cls itself, and set with a null receiver
	 * works only on static fields. Primitive fields take boxed values, so false and -1 are unboxed
	 * when assigned.
	 */
	private static void set(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Lets the main looper run for the given time while the SDK's threads work in real time. */
	protected static void runFor(long millis) {
		// Each 50 ms step of looper time comes with 10 ms of real sleep, so runFor(1000) advances
		// the looper 1000 ms in 20 steps and gives worker threads about 200 ms of real time.
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			sleep(10);
		}
	}

	/**
	 * Runs the main looper until the condition holds, failing after the given time. The condition
	 * is checked after every task, so an activity that a task starts is built, as Android would,
	 * before the tasks that come after it.
	 */
	protected static void waitFor(String what, long millis, BooleanSupplier condition) {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// t counts looper time, not real time. The assertion fails on the round where t reaches
		// millis, so a limit of 10000 allows 200 clock advances.
		for (long t = 0; ; t += 50) {
			// the condition is asked once a check, as asking may take the activity it waits for
			boolean met;
			// Queued tasks run one at a time until the condition holds or the queue is empty. If
			// the condition is already true, the method returns without running any task.
			while (!(met = condition.getAsBoolean()) && !main.isIdle())
				main.runOneTask();
			if (met)
				return;
			assertTrue("timed out waiting for " + what, t < millis);
			// The clock moves only once the queue is idle, which releases delayed tasks, and the
			// real sleep gives SDK threads time to post their results.
			ShadowSystemClock.advanceBy(Duration.ofMillis(50));
			sleep(25);
		}
	}

	protected static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag, so the wait does not swallow an interruption.
			Thread.currentThread().interrupt();
		}
	}

	protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
		if (intent == null)
			intent = new Intent();
		intent.setClass(app, cls);
		// setup runs create, start, postCreate, resume and visible, so the returned activity is
		// already on screen.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Starts, as Android would, the next activity that the app asked for; null when there is none. */
	protected Activity followStarted() throws Exception {
		// getNextStartedActivity removes the intent from Robolectric's queue, so each started
		// activity is followed at most once. peekNextStartedActivity leaves it there.
		Intent next = shadowOf(app).getNextStartedActivity();
		// An intent with no component, such as an implicit one, is not followed.
		if (next == null || next.getComponent() == null)
			return null;
		// The class comes from the intent's component, and the activity is built with that same
		// intent, so it gets the action and extras the app sent.
		Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	protected static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Opens the Login screen and logs in there with Enter Room, as a user does. */
	protected LoginActivity logIn(String email, String password) {
		LoginActivity login = launch(LoginActivity.class, null);
		((android.widget.EditText) login.findViewById(R.id.main_caller_text)).setText(email);
		((android.widget.EditText) login.findViewById(R.id.main_caller_pass_text)).setText(password);
		login.findViewById(R.id.main_login_button).performClick();
		// Only the toast marks success. A login that fails ends in an assertion error after 15 s
		// of looper time.
		waitFor("Successful Login!", 15000, () -> "Successful Login!".equals(lastToast()));
		return login;
	}

	/** The top margin of the Login screen's room box, which a login raises by 40 and a logout lowers again. */
	protected static int roomBoxMargin(LoginActivity login) {
		// The cast holds only while reg_con_mail1 sits inside a LinearLayout.
		return ((android.widget.LinearLayout.LayoutParams) login.findViewById(R.id.reg_con_mail1).getLayoutParams()).topMargin;
	}

	/** The requests the stand-in server got so far, URL-decoded, that contain the text. */
	protected static List<String> sent(String text) {
		List<String> out = new ArrayList<String>();
		for (String r : StandInServer.get().requests()) {
			try {
				// Decoding lets callers search for plain text such as event="PLACE_CALL". A line
				// that fails to decode, for example one with a stray percent sign, is searched
				// raw.
				r = URLDecoder.decode(r, "UTF-8");
			} catch (Exception e) {
				// keep the raw line
			}
			if (r.contains(text))
				out.add(r);
		}
		return out;
	}

	protected static void clearStoredZip() {
		Utility.deleteZipFile();
	}
}
