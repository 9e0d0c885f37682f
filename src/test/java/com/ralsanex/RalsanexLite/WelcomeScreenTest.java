package com.ralsanex.RalsanexLite;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WelcomeScreenTest extends AppTestBase {

	@Test
	public void splashShowsTheScaledImageThenOpensLoginAfterThreeSeconds() throws Exception {
		WelcomeScreen welcome = launch(WelcomeScreen.class, null);

		Bitmap shown = ((BitmapDrawable) ((ImageView) welcome.findViewById(R.id.welcome_image)).getDrawable()).getBitmap();
		assertEquals(welcome.getWindowManager().getDefaultDisplay().getWidth(), shown.getWidth());
		assertEquals(welcome.getWindowManager().getDefaultDisplay().getHeight(), shown.getHeight());

		runFor(2500);
		assertNull(shadowOf(app).peekNextStartedActivity());
		runFor(1000);
		assertTrue(welcome.isFinishing());
		Activity next = followStarted();
		assertTrue(next instanceof LoginActivity);
		assertEquals("Enter Room", ((android.widget.Button) next.findViewById(R.id.main_login_button)).getText().toString());
	}
}
