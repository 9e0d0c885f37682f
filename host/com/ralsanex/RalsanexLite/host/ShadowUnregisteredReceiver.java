package com.ralsanex.RalsanexLite.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import static org.robolectric.Shadows.shadowOf;

/**
 * Part of the host (set in robolectric.properties): a broadcast on its way to a receiver that is
 * unregistered before it arrives is dropped, as Android drops it (unregisterReceiver forgets the
 * receiver's dispatcher); Robolectric alone would still deliver it.
 */
@Implements(BroadcastReceiver.class)
public class ShadowUnregisteredReceiver extends ShadowBroadcastReceiver {

	@RealObject
	private BroadcastReceiver realReceiver;

	@Override
	public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
		for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (wrapper.getBroadcastReceiver() == realReceiver) {
				super.onReceive(context, intent, abort);
				return;
			}
		}
	}
}
