package com.ralsanex.RalsanexLite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obrinex.sdk.configuration.ConfigManager;
import com.obrinex.sdk.configuration.SettingItemNames;
import com.obrinex.sdk.configuration.UserConstants;
import com.obrinex.sdk.core.CallManager;
import com.obrinex.sdk.core.ConnectionManager;
import com.obrinex.sdk.core.EventManager;
import com.obrinex.sdk.core.Logger;
import com.obrinex.sdk.core.Zebra;

/**
 * Main activity of the calling sample application. 
 */
public class DeveloperActivity extends Activity {

	private static final String ACTIVITY_TITLE = "Developer API";

	// User account hardcoded only for test purposes
	private static final String DESTINATION = "VS1";
	private static final String DEVELOPER_ACCOUNT = "home";

	private static final String USER_SESSION = "NA8928823";

	//Communications strings
	private static String LOGIN_NETWORK_ERROR = "Network Error";
	private static String LOGIN_FAILED_ERROR  = "Authorisation Failed";
	private static String LOGIN_SUCCESS = "Authorisation Successful";
	private static String DETAILS_NOT_SET = "Developer API details not set";
	private static String BTN_TEXT_CONNECT_AND_CALL = "Connect & Call";
	private static String BTN_TEXT_CALL = "Call";

	// variable to store the button state
	// doCall is true if "connect and call" button is clicked , false otherwise
	private static boolean doCall = false;

	//object to display progress pop up on screen 
	private ProgressDialog dialog = null;

	// call manager instance , used to make calls through SDK
	CallManager mCM = null;

	/**
	 * Broadcast receiver for "LOGIN_RESULT" registered with EventManager.
	 * This is invoked after the login attempt is executed by SDK and result received from SIP Server.
	 * 
	 */
	private BroadcastReceiver mLoginResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {			
			if (intent.getAction().equals("LOGIN_RESULT")) {
				Bundle extras = intent.getExtras();
				
				//Value returned is null, possibly due to network issue
				if(extras.getStringArray("LOGIN_RESULT") == null) {
					if(dialog != null && dialog.isShowing())
						dialog.dismiss();

					Toast.makeText(context, LOGIN_NETWORK_ERROR, Toast.LENGTH_SHORT).show();
				} else { 
					String[] loginUrlResponse = extras.getStringArray("LOGIN_RESULT");
					//Value returned is null, possibly due to network issue
					if(loginUrlResponse == null) {
						if(dialog != null && dialog.isShowing())
							dialog.dismiss();

						Toast.makeText(context, LOGIN_NETWORK_ERROR, Toast.LENGTH_SHORT).show();					
  
					} else if(Zebra.getError(loginUrlResponse[0]) != 0) {
						// Login failed , then show error message.
						if(dialog != null && dialog.isShowing())
							dialog.dismiss();
						
						Toast.makeText(context, LOGIN_FAILED_ERROR, Toast.LENGTH_SHORT).show();
					} else if(Zebra.getError(loginUrlResponse[0]) == 0) {	
						// Login is successful 
						if(dialog != null && dialog.isShowing())
							dialog.dismiss();

						Toast.makeText(DeveloperActivity.this, LOGIN_SUCCESS, Toast.LENGTH_SHORT).show();

						// if doCall is set make the call to the destination
						if(doCall) {
							// Passing true asks the SDK to disconnect when this call ends, so a
							// "Connect & Call" session lasts only as long as its call. The flag is
							// cleared after the call is placed, and Connect clears it too, so a later
							// login through "Connect" alone does not place a call.
							makeCall(true);
							doCall = false;
						}

						// update the UI buttons and text's to show just "call" button and "Call" text
						findViewById(R.id.developer_call_button).setVisibility(View.VISIBLE);
						findViewById(R.id.developer_disconnect_button).setVisibility(View.VISIBLE);
						findViewById(R.id.developer_connect_button).setVisibility(View.GONE);
						findViewById(R.id.developer_login_button).setVisibility(View.GONE);
						((Button)findViewById(R.id.developer_connect_call_button)).setText(BTN_TEXT_CALL);
						((TextView)findViewById(R.id.developer_place_and_receive_call_text)).setText(getString(R.string.place_and_receive_call_text_after_login));
						((TextView)findViewById(R.id.developer_login_screen_text)).setText(getString(R.string.login_screen_text_after_login));
						// Register for Connection error event
						EventManager.addListener(DeveloperActivity.this, mCONNECTION_ERROR_STATUS_RECEIVER, "CONNECTION_ERROR");
					}
				}
			} else {

				//Value returned is null, possibly due to network issue
				if(dialog != null && dialog.isShowing())
					dialog.dismiss();

				Toast.makeText(context, LOGIN_NETWORK_ERROR, Toast.LENGTH_SHORT).show();					
 			}
			// since we have received the event result , remove the event from registered listener list.
			EventManager.removeListener(DeveloperActivity.this, mLoginResultReceiver);			
		}
	};

	/**
	 * Broadcast receiver for logout results.
	 * This receiver resets the UI to initial default values.
	 */
	private BroadcastReceiver mLogoutResultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.info("ZSSTATE resetUI *********** mLogoutResultReceiver");

			resetUI();
		}
	};

	/**
	 * Broadcast receiver for "CONNECTION_STATUS_CHANGED_RESULT" registered with EventManager.
	 * This broadcast receiver is registered when the activity is created , this listens to changes to connection status.
	 * Events are broadcasted whenever the connection status changes. when the connection status changes to 
	 * "DISCONNECTED" the UI is updated automatically to reflect the latest status.
	 */
	private BroadcastReceiver mStateChanged = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			Logger.info("ZSSTATE resetUI *********** mStateChanged State =  : "+ extras.get("CONNECTION_STATUS_CHANGED_RESULT") );

			// The null check comes first because the extra may be missing. Any other status value
			// leaves the UI as it is.
			if(extras.get("CONNECTION_STATUS_CHANGED_RESULT") != null  && extras.get("CONNECTION_STATUS_CHANGED_RESULT").equals("DISCONNECTED")) {
				Logger.info("ZSSTATE resetUI *********** mStateChanged : "+extras.get("CONNECTION_STATUS_CHANGED_RESULT"));
				resetUI();
			}
		}
	};

	/**
	 * This Broadcast receiver is registered when login is successfully done. This listens to the connection error event and update the UI appropriately.
	 * onReceive is called whenever a "CONNECTION_ERROR" event is broadcasted. Only when expiry occur , the call and the disconnect buttons are hidden 
	 * and the UI display "Connect & Call" and "Connect" buttons
	 */
	private BroadcastReceiver mCONNECTION_ERROR_STATUS_RECEIVER = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {			
			if(intent.getAction().equals("CONNECTION_ERROR")) {
				Logger.debug("--------Intent in DeveloperActivity for connection error recieved---------");

				// This is null when the extra is absent; the check below guards against that
				// before the length and index checks.
				String connectionErrorResponse[] = intent.getExtras().getStringArray("CONNECTION_ERROR");

				if(connectionErrorResponse != null){
					// [3] contains the event result: only EXPIRED needs to be processed, rest of the event should be ignored
					if((connectionErrorResponse.length ==5) && (connectionErrorResponse[3].equals("EXPIRED"))) {
						// The view argument is not read, so null is accepted. This stops polling
						// and resets the UI, and resetUI also unregisters this receiver until the
						// next successful login.
						onDisconnectClick(null);
					}
				}
			}
		}
	};


	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Toggle system logger to TRUE (extra verbose) or FALSE (stripped down)
		Logger.modifyLogging(true);
		setContentView(R.layout.main_activity_vbdial);		

		setTitle(ACTIVITY_TITLE);

		// Perform initial configuration of Config Manager.
		ConfigManager.getInstance().performInitialConfiguration(this, DEVELOPER_ACCOUNT);

		// Get the Call Manager Object instance
		mCM = CallManager.getInstance();	

		//Example used for setting a CLS value, would be loaded and stored at runtime perhaps after a system login/API call.
		ConfigManager.getInstance().set(SettingItemNames.settings_cls.toString(), getString(R.string.default_cls));

		// Set the service name
		ConfigManager.getInstance().set(SettingItemNames.settings_servicename.toString(), getString(R.string.servicename));

		// This listener stays registered for the whole life of the activity and is removed only in
		// onDestroy. The login and connection-error listeners are added and removed per session.
		EventManager.addListener(DeveloperActivity.this, mStateChanged, "CONNECTION_STATUS_CHANGED_RESULT");
	}

	/**
	 * onDestroy is used here to unregister broadcast receivers registered using EventManager.
	 */
	@Override
	public void onDestroy() {
		// Remove the Listeners registered with EventManager
		EventManager.removeListener(this, mStateChanged);
		EventManager.removeListener(this, mLoginResultReceiver);
		EventManager.removeListener(this, mCONNECTION_ERROR_STATUS_RECEIVER);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * This function is given a handler that is called when the Connect & Call button is pressed.
	 * If not yet connected, the function performs a login and then a call, else
	 * only call is placed to the set destination.
	 * @param v View.
	 */

	public void onConnectCallClick(View v) {
		// Connect & Call needs both a destination and an account. The button's label acts as the
		// connected flag: it is set to "Call" after a successful login and back to "Connect &
		// Call" in resetUI.
		if(DESTINATION.equals("") || DEVELOPER_ACCOUNT.equals("")) {
			Toast.makeText(this, DETAILS_NOT_SET, Toast.LENGTH_LONG).show();
		}
		else if(((Button)findViewById(R.id.developer_connect_call_button)).getText().equals(BTN_TEXT_CONNECT_AND_CALL)) {
			//Login
			EventManager.addListener(this, mLoginResultReceiver, "LOGIN_RESULT"); 

			//Set doCall so the call is placed once the login succeeds.
			doCall = true;
			// doCall is set before doLogin starts the login thread, so the login result handler
			// always sees it.
			doLogin();
		}
		else {
			//place the call
			makeCall(false);
		}
	}

	/**
	 * This function is given a handler that is called when the Connect button is pressed.
	 * This performs the Login operation.
	 * @param v View.
	 */
	public void onConnectClick(View v) {
		// Connect only logs in, so it checks the session name rather than the destination.
		if(USER_SESSION.equals("") || DEVELOPER_ACCOUNT.equals("")) {
			Toast.makeText(this, DETAILS_NOT_SET, Toast.LENGTH_LONG).show();
		}
		else {
			//Login
			EventManager.addListener(this, mLoginResultReceiver, "LOGIN_RESULT"); 
			// A "Connect & Call" whose login failed leaves doCall set; a plain Connect places no call.
			doCall = false;
			doLogin();
		}
	}

	/**
	 * This function is given a handler that is called when the call button is pressed. 
	 * This function calls the make call function to make a call to the pre-configured destination party.
	 * @param v
	 */
	public void onCallClick(View v) {
		if(DESTINATION.equals("")) {
			Toast.makeText(this, DETAILS_NOT_SET, Toast.LENGTH_LONG).show();
		}
		else {
			//place the call
			makeCall(false);
		}
	}

	/**
	 * This function is given a handler that is called when the disconnect is pressed . 
	 * This function stops the polling thread and resets the UI.
	 * @param v
	 */
	public void onDisconnectClick(View v) {
		// stop the polling thread
		ConnectionManager.stopPollingThread();
		//Reset the UI
		resetUI();
	}

	/**
	 * This function is given a handler that is called when the Login screen button is clicked. 
	 * This function simply moves to the next screen where the user can enter login details manually
	 * @param v
	 */
	public void onLoginClick(View v) {

		Intent useLoginIntent = new Intent(this, LoginActivity.class);

		// Start activity
		startActivity(useLoginIntent);
	}

	/**
	 * This function invokes the login to the sip server thru ConnectionManager.
	 */
	public void doLogin() 
	{
		dialog = new ProgressDialog(this);

		// show the progress dialog to the user
		dialog = ProgressDialog.show(
				DeveloperActivity.this, "Please Wait", "Logging In...");
		
		// This is set on the UI thread before the worker thread starts, so the login below always
		// uses USER_SESSION.
		ConnectionManager.setDyanmicUsername(USER_SESSION);

		// Login to the SIP server using ConnectionManager instance. 
		// This is done another thread to prevent blocking UI thread.
		new Thread( new Runnable()
		{
			// The login runs off the UI thread and its outcome arrives only as a LOGIN_RESULT
			// broadcast. The CLS it reads is the value stored in onCreate, so that setting must be
			// made before any login.
			public void run()
			{
				//Log into the SIP server for using telephony services
				ConnectionManager.loginToServer
				(ConfigManager.getInstance().getCommonParam(SettingItemNames.settings_cls).toString(),
						"", "", DeveloperActivity.this, false,true);
			}
		}).start();
	}

	/**
	 * This function invokes the logout function thru ConnectionManager.
	 */
	public void doLogout()
	{
		dialog  = new ProgressDialog(this);
		dialog = ProgressDialog.show(DeveloperActivity.this,
				"Please Wait", "Logging Out...");

		new Thread( new Runnable() {
			public void run() 
			{
				runOnUiThread(new Runnable() {
					public void run() {
						ConnectionManager.logout();
					}
				});
			}
		}).start();
	}

	/**
	 * This function places a call to pre configured destination number thru CallManager.
	 * @param disconnectAtCallEnd disconnectAtCallEnd flag.
	 */
	public void makeCall(boolean disconnectAtCallEnd)
	{
		// Destination is checked again here because the login result handler calls this directly,
		// bypassing the click handlers' checks.
		if(DESTINATION.equals("")) {
			Toast.makeText(this, DETAILS_NOT_SET, Toast.LENGTH_LONG).show();
		}
		else {
			//Places the call to the configured destination
			mCM.placeCall(UserConstants.VIDEO_CALL, DESTINATION, disconnectAtCallEnd);

			// Navigate to the CallUIManager screen, which will listen for call state changed response.
			Intent callIntent = new Intent(DeveloperActivity.this, CallUIManager.class);
			// The call screen opens only after placeCall is issued, and it follows the call state
			// from there.
			startActivity(callIntent);
		}
	}

	/**
	 * This function resets the UI to the defaults,after call and logout.
	 */
	private void resetUI() 
	{
		// Any dialog left by doLogin or doLogout is dismissed, whether or not it is still showing.
		if (dialog != null)
			dialog.dismiss();
	
		// update the UI buttons and text's to hide the call and disconnect buttons 
		// Show the connect call and connect button
		findViewById(R.id.developer_call_button).setVisibility(View.GONE);
		findViewById(R.id.developer_disconnect_button).setVisibility(View.GONE);
		findViewById(R.id.developer_connect_button).setVisibility(View.VISIBLE);
		findViewById(R.id.developer_login_button).setVisibility(View.VISIBLE);
		((Button)findViewById(R.id.developer_connect_call_button)).setText(BTN_TEXT_CONNECT_AND_CALL);
		((TextView)findViewById(R.id.developer_place_and_receive_call_text)).setText(getString(R.string.place_and_receive_call_text));
		((TextView)findViewById(R.id.developer_login_screen_text)).setText(getString(R.string.login_screen_text));

		// Remove the event from registered listener list
		EventManager.removeListener(this, mLogoutResultReceiver);
		// Both removals run on every reset, including one triggered by a DISCONNECTED status or an
		// expiry. The connection-error listener returns only after the next successful login.
		EventManager.removeListener(this, mCONNECTION_ERROR_STATUS_RECEIVER);			

	}

	public static void main(String[] args) {
	}

}
