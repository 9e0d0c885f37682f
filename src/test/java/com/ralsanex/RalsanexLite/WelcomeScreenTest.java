/*
 * Checks the splash screen's scaled image and its 3 s hand-off to LoginActivity, then how a link
 * that opens WelcomeScreen sets up the Login screen. openLink launches WelcomeScreen with an
 * ACTION_VIEW intent, runs the clock past the delay and follows the started activity. Most checks
 * read the static WelcomeScreen.c2cLaunchOptions, which keeps its value across openLink calls
 * within a test. Some tests first log in and out and wait for the poll thread to end, so the link
 * meets a finished session. Others open it while logged in, or with a scheme the app does not
 * take.
 */
package com.ralsanex.RalsanexLite;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrinex.sdk.configuration.ConfigManager;
import com.obrinex.sdk.core.ConnectionManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash screen and the app opened from a link. */
public class WelcomeScreenTest extends AppTestBase {

	/**
	 * The name's %20 must arrive as a space, and domain=localhost points the login at the local
	 * server.
	 */
	private static final String C2C_LINK = "ralsanexlite://join?code=C2C4711&name=Carol%20Cooper&domain=localhost";

	/** Opens the app from a link and follows it to the Login screen 3 s later. */
	private LoginActivity openLink(String link) throws Exception {
		launch(WelcomeScreen.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		// 3100 ms is just past the delay that the first test brackets between 2.5 s and 3.5 s.
		runFor(3100);
		return (LoginActivity) followStarted();
	}

	private static void assertC2CMode(LoginActivity login) {
		// The expected text starts with a space before the name from the link.
		assertEquals(" Carol Cooper", ((TextView) login.findViewById(R.id.userRealName)).getText().toString());
		// In C2C mode the name row and the clear-details button are shown and the mail row is
		// hidden. linkWithAnotherSchemeChangesNothing checks the opposite.
		assertEquals(View.VISIBLE, login.findViewById(R.id.reg_con_name).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.reg_con_mail).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.main_clear_details_button).getVisibility());
	}

	@Test
	public void splashShowsTheScaledImageThenOpensLoginAfterThreeSeconds() throws Exception {
		WelcomeScreen welcome = launch(WelcomeScreen.class, null);

		Bitmap shown = ((BitmapDrawable) ((ImageView) welcome.findViewById(R.id.welcome_image)).getDrawable()).getBitmap();
		// The bitmap is scaled to exactly the display's width and height.
		assertEquals(welcome.getWindowManager().getDefaultDisplay().getWidth(), shown.getWidth());
		assertEquals(welcome.getWindowManager().getDefaultDisplay().getHeight(), shown.getHeight());

		runFor(2500);
		// Nothing is started at 2.5 s, but by 3.5 s the splash is finishing and LoginActivity is
		// started.
		assertNull(shadowOf(app).peekNextStartedActivity());
		runFor(1000);
		assertTrue(welcome.isFinishing());
		Activity next = followStarted();
		assertTrue(next instanceof LoginActivity);
		assertEquals("Enter Room", ((android.widget.Button) next.findViewById(R.id.main_login_button)).getText().toString());
	}

	@Test
	public void codeLinkPutsLoginInC2CModeAndEnterRoomLogsInWithTheCode() throws Exception {
		LoginActivity login = openLink(C2C_LINK);
		assertC2CMode(login);
		// Each key=value pair is followed by "&", with the name already decoded, in the order
		// code, name, domain.
		assertEquals("code=C2C4711&name=Carol Cooper&domain=localhost&", WelcomeScreen.c2cLaunchOptions);

		login.findViewById(R.id.main_login_button).performClick();
		waitFor("Successful Login!", 15000, () -> "Successful Login!".equals(lastToast()));
		// The login made with the code gives the username "carol". getDyanmicUsername is spelled
		// as the SDK has it.
		assertEquals("carol", ConnectionManager.getDyanmicUsername());
		// The link's code is sent as a <code> element inside the Gateway#login request.
		assertTrue(sent("Gateway#login").get(0).contains("<code>C2C4711</code>"));
	}

	@Test
	public void codeLinkAfterAnEndedSessionStillGivesC2CMode() throws Exception {
		// a session that has ended leaves its stopped poll thread behind: WelcomeScreen's other branch
		LoginActivity first = logIn("alice@example.com", "alice");
		first.findViewById(R.id.main_login_button).performClick();
		waitFor("Successful Logout!", 10000, () -> "Successful Logout!".equals(lastToast()));
		// Continues only once the handler's thread has ended, so the link is opened with that
		// thread present but no longer alive.
		waitFor("polling to stop", 5000, () -> !ConnectionManager.getObrinexStateHandler().isAlive());

		assertC2CMode(openLink(C2C_LINK));
		// Still one Gateway#logout, the test's own. A link in this state sends no second logout,
		// unlike linkWhileLoggedInLogsOutFirst.
		assertEquals(1, sent("Gateway#logout").size());
	}

	@Test
	public void linksAfterAnEndedSessionKeepTheirProfileDestinationAndToken() throws Exception {
		LoginActivity first = logIn("alice@example.com", "alice");
		first.findViewById(R.id.main_login_button).performClick();
		waitFor("Successful Logout!", 10000, () -> "Successful Logout!".equals(lastToast()));
		waitFor("polling to stop", 5000, () -> !ConnectionManager.getObrinexStateHandler().isAlive());

		LoginActivity login = openLink(C2C_LINK + "&profile=event77");
		// With profile=event77 in the link, the callee field shows "77" and the options start with
		// profileVID=event77.
		assertEquals("77", ((TextView) login.findViewById(R.id.main_callee_text)).getText().toString());
		assertEquals("profileVID=event77&code=C2C4711&name=Carol Cooper&domain=localhost&", WelcomeScreen.c2cLaunchOptions);
		// Cleared because the static keeps the previous link's options, which the next assertion
		// would otherwise still see.
		WelcomeScreen.c2cLaunchOptions = "";
		openLink("http://localhost/join?destination=VS1&callToken=T42");
		// destination is stored as caller_id and callToken is kept. autodial is not in the link,
		// so it appears as the text "null".
		assertEquals("caller_id=VS1&callToken=T42&autodial=null&", WelcomeScreen.c2cLaunchOptions);
	}

	@Test
	public void linkWithDestinationAndCallTokenLandsInTheLaunchOptions() throws Exception {
		// the default CLS is an http address, so web links are taken too
		openLink("http://localhost/join?destination=VS1&callToken=T42");
		assertEquals("caller_id=VS1&callToken=T42&autodial=null&", WelcomeScreen.c2cLaunchOptions);
		// The user param is an object, so its toString is compared with "true".
		assertEquals("true", ConfigManager.getInstance().getUserParam("isC2cLogin").toString());
	}

	@Test
	public void linkWhileLoggedInLogsOutFirst() throws Exception {
		logIn("alice@example.com", "alice");
		assertTrue(sent("Gateway#logout").isEmpty());

		launch(WelcomeScreen.class, new Intent(Intent.ACTION_VIEW, Uri.parse(C2C_LINK)));
		// No runFor before this: the logout has to come from the link alone, while the user is
		// still logged in.
		waitFor("logout at the server", 5000, () -> sent("Gateway#logout").size() == 1);
		waitFor("polling to stop", 5000, () -> !ConnectionManager.getObrinexStateHandler().isAlive());
	}

	@Test
	public void linkWithAnotherSchemeChangesNothing() throws Exception {
		// Same path and parameters as the accepted links, but the otherapp scheme leaves every
		// value unchanged.
		LoginActivity login = openLink("otherapp://join?code=C2C4711&name=Carol%20Cooper&domain=localhost&destination=VS1");
		assertEquals("", WelcomeScreen.c2cLaunchOptions);
		assertNotEquals("true", ConfigManager.getInstance().getUserParam("isC2cLogin").toString());
		assertEquals(View.VISIBLE, login.findViewById(R.id.reg_con_mail).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.main_clear_details_button).getVisibility());
	}
}
