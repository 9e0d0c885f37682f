/*
 * Runs the screen for one call, driven by button clicks and SDK call-state events. onCreate reads
 * the intent action to decide between an incoming and an outgoing call, then fills in the caller
 * name and call type, adds the video view and picks the button set. It then wires the clicks and
 * registers both receivers, and only after that starts the media engine. The click handlers and
 * mCallStateReceiver share the flags isIncoming, isAccepted and isEnding, which keep the status
 * text right and make sure endCall is sent at most once. The static videoScreenActive flag is true
 * from onCreate until finish or onDestroy.
 */
package com.ralsanex.RalsanexLite;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obrinex.sdk.configuration.UserConstants;
import com.obrinex.sdk.core.CallManager;
import com.obrinex.sdk.core.ConnectionManager;
import com.obrinex.sdk.core.EventManager;
import com.obrinex.sdk.core.Logger;
import com.obrinex.sdk.core.Zebra;
import com.obrinex.sdk.view.ObrinexVideoStreamsView;

/**
 * The call screen. It is opened with no action for an outgoing call, and with
 * "com.obrinex.sdk.CallUIManager.INCOMINGGUI" (extra "incomingCallmodel") or
 * "com.obrinex.sdk.CallUIManager.INCOMING" (caller read from the incoming zebra) for an incoming
 * call. It follows the call through the SDK events and closes on REMOVE_CALL_SCREEN_EVENT.
 */
public class CallUIManager extends Activity {

	private static final String ACTION_INCOMING = "com.obrinex.sdk.CallUIManager.INCOMING";
	private static final String ACTION_INCOMING_GUI = "com.obrinex.sdk.CallUIManager.INCOMINGGUI";

	/**
	 * Static, so it is shared by every instance of this screen and can be read through
	 * isVideoScreenActive without one.
	 */
	private static boolean videoScreenActive = false;

	private TextView mNameText, mStatusText;
	private Button mAcceptButton, mRejectButton, mEndButton, mMuteButton, mSpeakerButton;
	private ObrinexVideoStreamsView mVideoView = null;
	private AudioManager mAudioManager = null;

	/**
	 * Only onCreate sets this flag, and it is never cleared afterwards.
	 */
	private boolean isIncoming = false;
	private boolean isAccepted = false;
	/**
	 * Starts false, which is why onCreate labels the button "Mute". onMuteClick toggles it.
	 */
	private boolean isMuted = false;
	// Set once the call is being ended from this screen, so endCall is not repeated.
	private boolean isEnding = false;

	/**
	 * True from onCreate until the screen finishes, so the Login screen hands over to it.
	 */
	public static boolean isVideoScreenActive() {
		return videoScreenActive;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug("CallUIManager: onCreate");
		videoScreenActive = true;
		setContentView(R.layout.call);

		mNameText = (TextView) findViewById(R.id.call_name_text);
		mStatusText = (TextView) findViewById(R.id.call_status_text);
		mAcceptButton = (Button) findViewById(R.id.call_bottom_btn_left);
		mRejectButton = (Button) findViewById(R.id.call_bottom_btn_right);
		mEndButton = (Button) findViewById(R.id.call_bottom_btn_single);
		mMuteButton = (Button) findViewById(R.id.call_mute_btn);
		mSpeakerButton = (Button) findViewById(R.id.call_speaker_btn);
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// Starts from the SDK's current call type. Either incoming action replaces it, but only
		// when a model or zebra is actually present.
		int callType = CallManager.getCallType();
		String action = getIntent().getAction();
		if (ACTION_INCOMING_GUI.equals(action)) {
			isIncoming = true;
			// When the model is null, the name keeps its layout text and the call type stays as
			// CallManager reported it.
			incomingCallModel model = (incomingCallModel) getIntent().getSerializableExtra("incomingCallmodel");
			if (model != null) {
				mNameText.setText(model.getName() != null ? model.getName() : "");
				callType = model.getCallType();
			}
		} else if (ACTION_INCOMING.equals(action)) {
			isIncoming = true;
			Zebra z = ConnectionManager.getIncomingCallZebra();
			if (z != null) {
				String name = z.getZEventKeyValue("contactname");
				mNameText.setText(name != null ? name : "");
				String type = z.getZEventKeyValue("type");
				// For example, a "type" of "Video" or "video" gives VIDEO_CALL, while a missing
				// "type" or any other value gives VOICE_CALL.
				callType = (type != null && type.equalsIgnoreCase("video")) ? UserConstants.VIDEO_CALL : UserConstants.VOICE_CALL;
			}
		}

		// The view is always handed to the media engine; a voice call hides it behind the voice text.
		mVideoView = new ObrinexVideoStreamsView(this);
		((FrameLayout) findViewById(R.id.call_mainFrameLayout)).addView(mVideoView);
		// Any call type other than VOICE_CALL leaves the video view visible.
		if (callType == UserConstants.VOICE_CALL) {
			mVideoView.setVisibility(View.GONE);
			findViewById(R.id.voicecalltext).setVisibility(View.VISIBLE);
		}

		if (isIncoming) {
			mStatusText.setText(callType == UserConstants.VOICE_CALL ? "Incoming Voice Call" : "Incoming Video Call");
			showIncomingButtons();
		} else {
			showInCallButtons();
		}

		mAcceptButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onAcceptClick();
			}
		});
		mRejectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onRejectClick();
			}
		});
		mEndButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onEndClick();
			}
		});
		mMuteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onMuteClick();
			}
		});
		mSpeakerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSpeakerClick();
			}
		});
		// The speaker label is read from AudioManager rather than assumed, because the
		// speakerphone may already be on when the screen opens.
		mMuteButton.setText("Mute");
		updateSpeakerText();

		// The listeners go in before initializeMediaEngine, which dispatches ACTION_OUTGOING_RESULT.
		EventManager.addListener(this, mCallStateReceiver, "ACTION_OUTGOING_RESULT");
		EventManager.addListener(this, mCallStateReceiver, "CALL_ESTABLISHED_RESULT");
		EventManager.addListener(this, mCallStateReceiver, "CALL_DISCONNECT_RESULT");
		// A plain broadcast from CallManager (no package set), so a plain registration.
		registerReceiver(mRemoveCallScreenReceiver, new IntentFilter("REMOVE_CALL_SCREEN_EVENT"));

		// Kept last so that the view is already attached and every listener is in place before the
		// engine starts dispatching events.
		CallManager.getInstance().initializeMediaEngine(mVideoView);
	}

	@Override
	public void finish() {
		// Cleared before the screen below resumes, so it does not open this screen again.
		videoScreenActive = false;
		super.finish();
	}

	@Override
	public void onDestroy() {
		Logger.debug("CallUIManager: onDestroy");
		// Pairs with the EventManager and registerReceiver registrations made unconditionally in
		// onCreate.
		EventManager.removeListener(this, mCallStateReceiver);
		unregisterReceiver(mRemoveCallScreenReceiver);
		// Cleared here as well, for a destruction that does not go through finish.
		videoScreenActive = false;
		super.onDestroy();
	}

	private void showIncomingButtons() {
		mAcceptButton.setVisibility(View.VISIBLE);
		mRejectButton.setVisibility(View.VISIBLE);
		mEndButton.setVisibility(View.GONE);
	}

	private void showInCallButtons() {
		mAcceptButton.setVisibility(View.GONE);
		mRejectButton.setVisibility(View.GONE);
		mEndButton.setVisibility(View.VISIBLE);
		mEndButton.setText("End Call");
	}

	private void onAcceptClick() {
		// Line "1" is used unless the incoming zebra carries a non-empty "line" value.
		String line = "1";
		Zebra z = ConnectionManager.getIncomingCallZebra();
		if (z != null && z.getZEventKeyValue("line") != null && !z.getZEventKeyValue("line").equals("")) {
			line = z.getZEventKeyValue("line");
		}
		Logger.info("CallUIManager: accepting incoming call on line " + line);
		isAccepted = true;
		CallManager.getInstance().acceptIncomingCall(line, LoginActivity.pendingIntent);
		showInCallButtons();
		mStatusText.setText("Connecting...");
	}

	private void onRejectClick() {
		Logger.info("CallUIManager: rejecting incoming call");
		// Setting isEnding stops a later CALL_DISCONNECT_RESULT from calling endCall on top of
		// rejectCall. Disabling both buttons blocks a second tap.
		isEnding = true;
		mAcceptButton.setEnabled(false);
		mRejectButton.setEnabled(false);
		CallManager.getInstance().rejectCall();
	}

	private void onEndClick() {
		Logger.info("CallUIManager: ending call");
		if (!isEnding) {
			isEnding = true;
			CallManager.getInstance().endCall();
		}
	}

	private void onMuteClick() {
		// When muted is true, the server is sent "off", meaning the mic is off. When muted is
		// false, it is sent "on".
		isMuted = !isMuted;
		CallManager.getInstance().setMuteMic(isMuted);
		// sendMicStateZebra creates a Handler, so it stays on the main thread.
		ConnectionManager.sendMicStateZebra(isMuted ? "off" : "on");
		mMuteButton.setText(isMuted ? "Unmute" : "Mute");
	}

	private void onSpeakerClick() {
		// Toggles the system's current speakerphone state rather than a field, so the label always
		// follows the real state.
		mAudioManager.setSpeakerphoneOn(!mAudioManager.isSpeakerphoneOn());
		updateSpeakerText();
	}

	private void updateSpeakerText() {
		mSpeakerButton.setText(mAudioManager.isSpeakerphoneOn() ? "Speaker On" : "Speaker Off");
	}

	/**
	 * Maps a disconnect reason to the text shown: "16" camera, "9" ICE failure, anything else as given.
	 */
	private static String disconnectReason(String code) {
		// For example, "16" gives "Camera Error", "7" gives "7" and null gives "", so the status
		// never reads "null".
		if ("16".equals(code))
			return "Camera Error";
		if ("9".equals(code))
			return "Connection Error";
		return code != null ? code : "";
	}

	private BroadcastReceiver mCallStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger.debug("CallUIManager: call state " + action);
			// An outgoing call shows "Calling...", an accepted incoming call shows
			// "Connecting...", and an incoming call that has not been accepted keeps its text.
			if ("ACTION_OUTGOING_RESULT".equals(action)) {
				// An incoming call keeps its incoming text until it is accepted.
				if (!isIncoming)
					mStatusText.setText("Calling...");
				else if (isAccepted)
					mStatusText.setText("Connecting...");
			} else if ("CALL_ESTABLISHED_RESULT".equals(action)) {
				mStatusText.setText("Connected");
			} else if ("CALL_DISCONNECT_RESULT".equals(action)) {
				String[] data = intent.getStringArrayExtra("CALL_DISCONNECT_RESULT");
				// data[0] holds the reason code. A missing or empty array leaves the text as "Call
				// Ended: ".
				String reason = (data != null && data.length > 0) ? disconnectReason(data[0]) : "";
				mStatusText.setText("Call Ended: " + reason);
				// Ending the call lets the SDK clean up and send REMOVE_CALL_SCREEN_EVENT.
				if (!isEnding) {
					isEnding = true;
					CallManager.getInstance().endCall();
				}
			}
		}
	};

	/**
	 * Registered with registerReceiver in onCreate. Its finish() also clears videoScreenActive.
	 */
	private BroadcastReceiver mRemoveCallScreenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.debug("CallUIManager: REMOVE_CALL_SCREEN_EVENT, closing the call screen");
			finish();
		}
	};
}
