/*
 * Registers a single collecting receiver with EventManager and dispatches events either by code or
 * by zebra name. Before asserting, each test idles the main looper, because delivery has finished
 * only once that looper has run. Together the tests check that an event is routed to the matching
 * result action with its payload, that the "ZEBRA:" prefix is optional, that a fail code reaches
 * only fail listeners, and that a removed listener hears nothing.
 */
package com.obrinex.sdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App-local events by code and by "ZEBRA:" name. */
@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final List<Intent> heard = new ArrayList<Intent>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			heard.add(intent);
		}
	};

	@Test
	public void aCodesPayloadReachesTheListenerUnderItsAction() {
		EventManager.addListener(app, receiver, EventDispatcher.MCUDISCONNECT_RESULT);
		// Dispatching the MCUDISCONNECT code reaches MCUDISCONNECT_RESULT listeners, with the
		// array under that key. The LOGIN dispatch is not heard, which is why the count is 1.
		EventManager.dispatchEvent(EventDispatcher.MCUDISCONNECT, new String[] { "alice", "ralsanex", "S1", "MCU_DISCONNECT", "8" }, app);
		EventManager.dispatchEvent(EventDispatcher.LOGIN, new String[] { "other" }, app);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, heard.size());
		assertArrayEquals(new String[] { "alice", "ralsanex", "S1", "MCU_DISCONNECT", "8" },
				heard.get(0).getStringArrayExtra(EventDispatcher.MCUDISCONNECT_RESULT));
	}

	@Test
	public void aZebraNamesZebraReachesTheListenerWithOrWithoutThePrefix() {
		EventManager.addListener(app, receiver, EventDispatcher.PLACE_CALL_RESPONSE_RESULT);
		Zebra z = new Zebra("alice", "ralsanex", "PLACE_CALL_RESPONSE");
		z.setZEventKeyValue("sdp", "answer");
		// The name with and without "ZEBRA:" maps to the same result action, so both intents
		// arrive and each carries the zebra.
		EventManager.dispatchEvent2("PLACE_CALL_RESPONSE", z, app);
		EventManager.dispatchEvent2("ZEBRA:PLACE_CALL_RESPONSE", z, app);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, heard.size());
		for (Intent i : heard)
			assertEquals("answer", ((Zebra) i.getSerializableExtra(EventDispatcher.PLACE_CALL_RESPONSE_RESULT)).getZEventKeyValue("sdp"));
	}

	@Test
	public void aFailedWakeIsHeardAsAFailureOnly() {
		EventManager.addListener(app, receiver, EventDispatcher.ZENONWAKE_SUCCESS_RESULT);
		// With only the success action registered, a fail dispatch is not heard. Once the fail
		// action is added it is, even with a null payload.
		EventManager.dispatchEvent(EventDispatcher.ZENONWAKE_FAIL, null, app);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(heard.isEmpty());
		EventManager.addListener(app, receiver, EventDispatcher.ZENONWAKE_FAIL_RESULT);
		EventManager.dispatchEvent(EventDispatcher.ZENONWAKE_FAIL, null, app);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(EventDispatcher.ZENONWAKE_FAIL_RESULT, heard.get(0).getAction());
	}

	@Test
	public void aRemovedListenerHearsNothing() {
		EventManager.addListener(app, receiver, EventDispatcher.LOGIN_RESULT);
		// Removed before the dispatch, so the LOGIN event finds no receiver.
		EventManager.removeListener(app, receiver);
		EventManager.dispatchEvent(EventDispatcher.LOGIN, new String[] { "x" }, app);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(heard.isEmpty());
	}
}
