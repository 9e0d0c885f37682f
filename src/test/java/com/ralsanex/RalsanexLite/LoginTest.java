package com.ralsanex.RalsanexLite;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obrinex.sdk.core.ObrinexStateHandler;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTestBase {

	@Test
	public void rightPasswordLogsInAndStartsPolling() throws Exception {
		LoginActivity login = launch(LoginActivity.class, null);
		((EditText) login.findViewById(R.id.main_caller_text)).setText("alice@example.com");
		((EditText) login.findViewById(R.id.main_caller_pass_text)).setText("alice");
		Button enter = (Button) login.findViewById(R.id.main_login_button);
		enter.performClick();

		waitFor("login result", 15000, () -> "Successful Login!".equals(lastToast()));
		assertEquals("Log Out", enter.getText().toString());
		assertEquals(View.VISIBLE, login.findViewById(R.id.main_call_video_button).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.main_call_voice_button).getVisibility());
		assertTrue(ObrinexStateHandler.getInstance().isStarted());
	}
}
