/*
 * Drives the sign-in screen for the call SDK: it fills the fields from saved settings, logs in or
 * out on a background thread under a 20-second progress dialog, and places a video or voice call
 * into a room. onCreate prepares contexts, settings, themed backgrounds and the one-time notice,
 * then hands off to handleC2cTrigger, which switches the layout between the plain login form and a
 * registered-user view driven by C2C user params. doLogin, doLogout and the SDK broadcasts meet in
 * the receivers: a successful LOGIN_RESULT either calls makeCall straight away or switches the
 * screen to logged-in mode and registers the logout, incoming-call and connection-error receivers.
 * A connection error reporting EXPIRED logs out and then logs back in through the expired flag.
 */
package com.ralsanex.RalsanexLite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obrinex.sdk.configuration.ConfigManager;
import com.obrinex.sdk.configuration.InvalidSettingsException;
import com.obrinex.sdk.configuration.SettingItemNames;
import com.obrinex.sdk.configuration.UserConstants;
import com.obrinex.sdk.core.CallManager;
import com.obrinex.sdk.core.ConnectionManager;
import com.obrinex.sdk.core.EventManager;
import com.obrinex.sdk.core.Logger;
import com.obrinex.sdk.core.Utility;
import com.obrinex.sdk.core.Zebra;
import com.obrinex.sdk.core.ObrinexStateHandler;

public class LoginActivity extends Activity {

    static boolean isCallEnded = false;

    private EditText mCallerText, mCallerPassText, mCalleeText, mClsText;
    private Button mLoginButton, mCallVideoButton, mCallVoiceButton, mClearDetailsButton;
    /**
     * Shared by doLogin and doLogout and by their timers and the login and logout receivers; each
     * new request replaces it, so only the most recent dialog is dismissed.
     */
    private ProgressDialog dialog = null;
    CallManager mCM = null;
    ConfigManager settings = null;
    private final static String ACTIVITY_TITLE = "Login";
    /**
     * Both timers run for DIALOG_TIMEOUT * 1000 = 20000 ms, ticking once a second with empty
     * ticks, so only onFinish matters.
     */
    private final static int DIALOG_TIMEOUT = 20;   //In seconds.
    /**
     * Static and left at -1 until onCreate builds the layout; the getters below return -1 if that
     * has not happened yet.
     */
    private static int screenWidth = -1, screenHeight = -1;
    /**
     * Cancelled by the login and logout receivers when a result arrives; if it finishes first, it
     * dismisses the dialog and shows "Request Timed Out".
     */
    private CountDownTimer dialogTimeoutTimer = null;
    /**
     * Settings key for the room last used from the call buttons in onCallClick; the login receiver
     * puts it back into the room field.
     */
    private static final String DESTINATION_STRING_HOME = "destination_home";
    /**
     * Settings key for the room last used in the login-then-call path of makeCall; onCreate and
     * the logout receiver restore the field from it, with "0" shown as empty.
     */
    private static final String DESTINATION_STRING_LOGIN = "destination_login";
    /**
     * Set by the connection-error receiver before doLogout; the logout receiver clears it and
     * starts doLogin, so an expired session logs out and back in.
     */
    private boolean expired = false;

    /**
     * Built in onCreate from an intent that opens CallUIManager with the INCOMING action, and kept
     * in a static field.
     */
    public static PendingIntent pendingIntent = null;
    /**
     * Static theme drawables created once per onCreate through the static getters below; each
     * getter reads colours through ConnectionManager's activity context.
     */
    public static GradientDrawable
            gdHeaderColorNotRounded = null,
            gdHeaderColor = null,
            gdColorNotRounded = null,
            gdColor = null,
            gdWhite = null,
            gdColorPressed = null,
            gdWhitePressed = null;

    /**
     * Static, so it survives across instances of this activity. Each Enter Room in onLoginClick
     * sets or clears it, and the login receiver clears it after makeCall.
     */
    private static boolean doCall = false;
    private LinearLayout topbar;

    /**
     * Held so onPause can dismiss the one-time notice once the "alertDialogueShown" setting has
     * been written.
     */
    private AlertDialog c2cAlert = null;
    /**
     * Set just before the call screen starts so onPause keeps the C2C params; onResume sets it
     * back to false.
     */
    private boolean isPlacingCall = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // requestFeature must run before setContentView, which happens further down in the else
        // branch, or Android throws.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        Logger.modifyLogging(true);   // set this to true to turn on debug messages from the SDK
        Logger.debug("MainActivity: onCreate");

        // When the call screen is already active, this instance starts it and builds no layout, so
        // settings and every view field stay null; onPause and onResume check settings for that
        // reason.
        if (CallUIManager.isVideoScreenActive()) {

            Logger.debug("MainActivity: CallUIManager is active so launching it");
            Intent callUIIntent = new Intent(this, CallUIManager.class);
            startActivity(callUIIntent);

        } else {
            setContentView(R.layout.main_login);

            //Initialize context
            ConnectionManager.setActivityContext(this);
            ConnectionManager.setGlobalContext(this);
            ConnectionManager.setCurrentContext(this);


            /*Setting java defaults for first time install*/
            ConfigManager.initSettings(this);
            settings = ConfigManager.getInstance();
            // Defaults are written only on the first install; a failure is printed and startup
            // goes on with whatever settings exist.
            if (ConfigManager.isFirstInstall(this)) {
                try {
                    settings.createDefaultSettings();
                } catch (InvalidSettingsException e) {
                    e.printStackTrace();
                }
            }

            // Only extra-large screens swap the top image for the logo drawable; other sizes keep
            // the layout's image.
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                    == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                ((ImageView)findViewById(R.id.top_loginscreen)).setImageResource(R.drawable.logo);
            }

            mCallerText = (EditText) findViewById(R.id.main_caller_text);
            mCallerPassText = (EditText) findViewById(R.id.main_caller_pass_text);
            mClsText = (EditText) findViewById(R.id.main_cls_text);
            mLoginButton = (Button) findViewById(R.id.main_login_button);
            mClearDetailsButton = (Button) findViewById(R.id.main_clear_details_button);
            mCalleeText = (EditText) findViewById(R.id.main_callee_text);
            mCallVideoButton = (Button) findViewById(R.id.main_call_video_button);
            mCallVoiceButton = (Button) findViewById(R.id.main_call_voice_button);
            topbar = (LinearLayout) findViewById(R.id.login_topbar);


            // Set the fields to the last used values from the ones saved
            mCallerText.setText(settings.get(SettingItemNames.settings_username.toString()).toString());
            mCallerPassText.setText(settings.get(SettingItemNames.settings_password.toString()).toString());
            // A stored destination of "0" counts as unset and leaves the room field empty.
            mCalleeText.setText(settings.get(DESTINATION_STRING_LOGIN).toString().equals("0") ? "" : settings.get(DESTINATION_STRING_LOGIN).toString());
            // Overwrites the cls and service name on every creation, so the cls check below reads
            // the value that was just set from the resources.
            ConfigManager.getInstance().set(SettingItemNames.settings_cls.toString(), getString(R.string.default_cls));
            ConfigManager.getInstance().set(SettingItemNames.settings_servicename.toString(), getString(R.string.servicename));
            if ((settings.get(SettingItemNames.settings_cls.toString()).toString().contains("@") || settings.get(SettingItemNames.settings_cls.toString()).toString().contains(".com"))) {
                mClsText.setText(settings.get(SettingItemNames.settings_cls.toString()).toString());
            } else {
                mClsText.setText(getString(R.string.default_cls));
            }
            // Stores whatever the cls field now shows, so the setting and the field match before
            // any login.
            settings.set(SettingItemNames.settings_cls.toString(), mClsText.getText().toString());

            settings.set(SettingItemNames.settings_servicename.toString(), getString(R.string.servicename));


            // Measured only in this branch; when the call screen was active, the static size stays
            // at its earlier value or -1.
            Display display = getWindowManager().getDefaultDisplay();
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();

            mCM = CallManager.getInstance();

            Intent intent = new Intent(this, CallUIManager.class);
            intent.setAction("com.obrinex.sdk.CallUIManager.INCOMING");
            // Created with request code 0 and the flags value 2, and kept in the static field for
            // later use.
            pendingIntent = PendingIntent.getActivity(this, 0, intent, 2);

            // These calls must follow the ConnectionManager.setActivityContext call above, because
            // each getter reads its colour strings through that context.
            gdHeaderColorNotRounded = getHeaderColorThemeBackgroundNoRadius();
            gdHeaderColor = getHeaderColorThemeBackground();
            gdColorNotRounded = getColorThemeBackgroundNoRadius();
            gdColor = getColorThemeBackground();
            gdWhite = getWhiteThemeBackground();
            gdColorPressed = getColorThemeBackgroundPressed();
            gdWhitePressed = getWhiteThemeBackgroundPressed();


            mLoginButton.setBackgroundDrawable(gdColor);
            mClearDetailsButton.setBackgroundDrawable(gdColor);
            mCallVideoButton.setBackgroundDrawable(getColorThemeBackgroundMediaBtn());
            mCallVoiceButton.setBackgroundDrawable(getColorThemeBackgroundMediaBtn());
            topbar.setBackgroundDrawable(gdHeaderColorNotRounded);


            // Runs after all view fields are found, since it writes to the room, login and
            // clear-details views.
            handleC2cTrigger();
            // Shows the join notice only until "alertDialogueShown" becomes "true"; it is set
            // right after show(), so the notice appears once per install of the settings.
            String alertDialogueShown = settings.get("alertDialogueShown").toString();
            if (alertDialogueShown == null || !alertDialogueShown.equals("true")) {
                c2cAlert = new AlertDialog.Builder(this)
                        .setTitle("")
                        .setMessage("To connect to the meeting, please go back to your mobile internet browser and click the Join button")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
                settings.set("alertDialogueShown", "true");
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug("Login screen onPause Called ................"+isPlacingCall);
        // A screen created while the call screen was active has no layout or settings to update.
        if (settings == null)
            return;
        if (!isPlacingCall) {
            // Leaving the screen without placing a call clears the C2C login flag and code, and
            // handleC2cTrigger then falls back to the plain login layout.
            ConfigManager.getInstance().setUserParam("isC2cLogin", "false");
            ConfigManager.getInstance().setUserParam("loginCode", "");
            handleC2cTrigger();
        }
        // Dismisses the notice if it was shown by this instance; the flag is always "true" by now
        // when c2cAlert is non-null.
        String alertDialogueShown = settings.get("alertDialogueShown").toString();
        if(alertDialogueShown != null && alertDialogueShown.equals("true") && c2cAlert != null) {
            c2cAlert.dismiss();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared on each return so a later onPause without a call again resets the C2C params.
        isPlacingCall = false;
        Logger.debug("MainActivity: onResume()");
        if (CallUIManager.isVideoScreenActive()) {
            Logger.debug("MainActivity: CallUIManager is active so launching it");
            Intent callUIIntent = new Intent(this, CallUIManager.class);
            startActivity(callUIIntent);
        } else {
            // Re-applies the C2C layout when C2C parameters arrived while the screen was not
            // visible, unless the screen was created while the call screen was active (no layout).
            String c2cLogin = ConfigManager.getInstance().getUserParam("isC2cLogin").toString();
            if (c2cLogin != null && "true".equals(c2cLogin) && settings != null) {
                handleC2cTrigger();
            }
        }
    }

    /**
     * Switches between three layouts: no C2C login, which shows the email and cls boxes and hides
     * the name; a matching domain, which checks a logout flag and then the login code; and a
     * different domain, which loads the C2C domain into the cls field and clears the credentials.
     * "Registered" views hide the email box, show the real name from loginName, and show the
     * clear-details button.
     */
    public void handleC2cTrigger() {
        String c2cLogin = ConfigManager.getInstance().getUserParam("isC2cLogin").toString();
        Logger.info("handleC2cTrigger : c2cLogin = "+c2cLogin);
        if (c2cLogin != null && "true".equals(c2cLogin)) {
            String uname = settings.get(SettingItemNames.settings_username.toString()).toString();
            String cls = settings.get(SettingItemNames.settings_cls.toString()).toString();
            String domain = cls;
            if (domain.indexOf("http") == 0) {
                domain = domain.substring(domain.indexOf("://") + 3);
            }
            String uDomain = ConfigManager.getInstance().getUserParam("loginDomain").toString();
            String tempDomain = uDomain;
            if (tempDomain != null && tempDomain.indexOf("http") == 0) {
                tempDomain = tempDomain.substring(tempDomain.indexOf("://") + 3);
            }
            String code = ConfigManager.getInstance().getUserParam("loginCode").toString();
            String name = ConfigManager.getInstance().getUserParam("loginName").toString();
            // A code of "0" is treated as no code, like an empty value.
            if (code != null && code.equals("0"))
                code = null;
            Logger.info("domain  = " + domain + " : " + tempDomain + " - " + uname);
            String profileID = ConfigManager.getInstance().getUserParam("profileVID").toString();
            // A profileVID starting with "event" puts the rest into the room field: "event42"
            // becomes "42", since "event" is 5 characters.
            if (profileID != null && profileID.indexOf("event") == 0) {
                String roomId = profileID.substring(5);
                mCalleeText.setText(roomId);
            }
            TextView mRealNameView = (TextView) findViewById(R.id.userRealName);
            // Same host as the saved cls: a prior logout re-enables the email and password fields;
            // otherwise a usable code shows the registered view and is saved under "code".
            if (domain.equals(tempDomain)) {
                String didLogout = ConfigManager.getInstance().getUserParam("didLogout").toString();
                Logger.debug(" --------------------- didLogout " + didLogout);
                if (didLogout != null && didLogout.equals("true")) {
                    mCallerText.setEnabled(true);
                    mCallerPassText.setEnabled(true);
                    findViewById(R.id.reg_con_mail).setVisibility(View.VISIBLE);
                    findViewById(R.id.login_cls_box_ll).setVisibility(View.VISIBLE);
                    findViewById(R.id.reg_con_name).setVisibility(View.GONE);
                    mRealNameView.setText("");
                    mClearDetailsButton.setVisibility(View.GONE);
                } else if (code != null && !code.equals("") && !code.equals("null") && !code.equals("0")) {
                    //show registered user
                    settings.set("code", ConfigManager.getInstance().getUserParam("loginCode").toString());
                    findViewById(R.id.reg_con_mail).setVisibility(View.GONE);
                    findViewById(R.id.login_cls_box_ll).setVisibility(View.VISIBLE);
                    findViewById(R.id.reg_con_name).setVisibility(View.VISIBLE);
                    mRealNameView.setText(" " + name);
                    mClearDetailsButton.setVisibility(View.VISIBLE);
                }else {
                    findViewById(R.id.reg_con_mail).setVisibility(View.VISIBLE);
                    findViewById(R.id.login_cls_box_ll).setVisibility(View.VISIBLE);
                    findViewById(R.id.reg_con_name).setVisibility(View.GONE);
                    mRealNameView.setText("");
                    mClearDetailsButton.setVisibility(View.GONE);
                }
            } else {
                // Different host: the cls field takes loginDomain exactly as given, scheme
                // included, and the saved email and password are cleared from the fields.
                mClsText.setText(uDomain);
                mCallerText.setText("");
                mCallerPassText.setText("");
                mRealNameView.setText("");
                if (code != null && !code.equals("") && !code.equals("null")) {
                    settings.set("code", code);
                    mRealNameView.setText(" " + name);
                    mClearDetailsButton.setVisibility(View.VISIBLE);
                    findViewById(R.id.reg_con_mail).setVisibility(View.GONE);
                    findViewById(R.id.login_cls_box_ll).setVisibility(View.VISIBLE);
                    findViewById(R.id.reg_con_name).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.reg_con_mail).setVisibility(View.VISIBLE);
                    findViewById(R.id.login_cls_box_ll).setVisibility(View.VISIBLE);
                    findViewById(R.id.reg_con_name).setVisibility(View.GONE);
                    mClearDetailsButton.setVisibility(View.GONE);
                }
            }
        } else {
            // Not a C2C login: the plain login form is shown with no name and no clear-details
            // button.
            findViewById(R.id.reg_con_mail).setVisibility(View.VISIBLE);
            findViewById(R.id.login_cls_box_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.reg_con_name).setVisibility(View.GONE);
            mClearDetailsButton.setVisibility(View.GONE);
        }
    }

    /**
     * Event handler for the login button. This button will function as a Login button when
     * the user is not logged in, and when user is logged in, it will serve as a Logout button.
     *
     * @param v the clicked view
     */
    public void onLoginClick(View v) {
        // Saves the typed email, password and cls before anything else, with an empty cls replaced
        // by default_cls, so a later doLogin reads them from settings.
        Logger.debug("onLOginClick: txtCLS: " + mClsText.getText().toString());
        settings.set(SettingItemNames.settings_username.toString(), mCallerText.getText().toString());
        settings.set(SettingItemNames.settings_password.toString(), mCallerPassText.getText().toString());
        settings.set(SettingItemNames.settings_cls.toString(), mClsText.getText().toString().equals("") ? getString(R.string.default_cls) : mClsText.getText().toString());
        Logger.debug("onLOginClick: " + settings.get(SettingItemNames.settings_cls.toString()));
        mClsText.setText(settings.get(SettingItemNames.settings_cls.toString()).toString());
        if (false == Utility.isNetworkConnectionAvailable(this)) {
            Logger.debug("No Network Connectivity");
            Toast.makeText(this, "No Network Connectivity\nPlease check your Wifi or 3G connection", Toast.LENGTH_LONG).show();
        } else {
            String code = ConfigManager.getInstance().getUserParam("loginCode").toString();
            // Treats "", "0" and "null" as no code; with no code, email and password are required,
            // while a C2C code lets login go ahead with empty fields.
            if (code != null && ("".equals(code) || "0".equals(code)) || "null".equals(code)) {
                code = null;
            }
            if (code == null) {
                if (mCallerText.getText().length() == 0 || mCallerText.getText().toString().equals("0")) {
                    Toast.makeText(v.getContext(), "Email field is empty. Please enter your email address.", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mCallerPassText.getText().length() == 0 || mCallerPassText.getText().toString().equals("0")) {
                    Toast.makeText(v.getContext(), "Password field is blank. Please enter your password", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // The button text picks the action: "Enter Room" logs in, and the login receiver
            // changes it to "Log Out", which makes the next click log out.
            if (mLoginButton.getText().toString().contains("Enter Room")) {
                // An earlier Enter Room with a room whose login failed leaves doCall set.
                doCall = false;
                if (!mCalleeText.getText().toString().equals("")) {
                    doCall = true;
                }
                doLogin();
            } else {
                doLogout();
            }
        }
    }

    /**
     * Drops the C2C login state and redraws, which brings back the plain email and password form.
     */
    public void onClearDetailsClick(View v) {
        ConfigManager.getInstance().setUserParam("isC2cLogin", "false");
        ConfigManager.getInstance().setUserParam("loginCode", "");
        handleC2cTrigger();
    }

    /**
     * Opens the progress dialog and registers mLoginResultReceiver before the login thread starts,
     * so a quick LOGIN_RESULT is not missed.
     */
    public void doLogin() {

        dialog = new ProgressDialog(this);
        dialog = ProgressDialog.show(this, "Please Wait", "Logging In...");
        EventManager.addListener(this, mLoginResultReceiver, "LOGIN_RESULT");
        // loginToServer runs off the UI thread with the cls from settings and the current field
        // text; its outcome comes back only as the LOGIN_RESULT broadcast.
        new Thread(new Runnable() {
            public void run() {
                ConnectionManager.loginToServer(ConfigManager.getInstance().getCommonParam(SettingItemNames.settings_cls).toString(),
                        mCallerText.getText().toString(), mCallerPassText.getText().toString(),
                        LoginActivity.this, false, false);

            }
        }).start();

        // Times out after 20 seconds; the receiver cancels it when a result arrives, so "Request
        // Timed Out" appears only if none came.
        dialogTimeoutTimer = new CountDownTimer((DIALOG_TIMEOUT * 1000), 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                if (dialogTimeoutTimer != null && dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                Toast.makeText(LoginActivity.this, "Request Timed Out", Toast.LENGTH_SHORT).show();
            }
        }.start();
    }


    /**
     * Shows the "Logging Out..." dialog and starts a 20-second timer; the outcome arrives through
     * mLogoutResultReceiver, which the login receiver registered on success.
     */
    public void doLogout() {

        dialog = new ProgressDialog(this);
        dialog = ProgressDialog.show(this, "Please Wait", "Logging Out...");

        // The worker thread only posts back to the UI thread, so both logout calls run on the main
        // thread.
        new Thread(new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mCM.logout();
                        ConnectionManager.logout();
                    }
                });
            }
        }).start();

        dialogTimeoutTimer = new CountDownTimer((DIALOG_TIMEOUT * 1000), 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                if (dialogTimeoutTimer != null && dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                Toast.makeText(LoginActivity.this, "Request Timed Out", Toast.LENGTH_SHORT).show();
            }
        }.start();
    }

    /**
     * Called by the login receiver with true after a login requested with a room; it spins until
     * the SDK reports started, then places the call to the typed room or to a non-empty
     * room_destination.
     */
    public void makeCall(boolean disconnectAtCallEnd) {
        // Wait until the SDK has started
        while (!ObrinexStateHandler.getInstance().isStarted());
        String destination = mCalleeText.getText().toString();
        if (!destination.equals("")) {
            // Saved under the login key, so onCreate and the logout receiver can restore this
            // room.
            settings.set(DESTINATION_STRING_LOGIN, mCalleeText.getText().toString());
            boolean checkValidRoomResult = mCM.checkIfValidRoom(destination);
            // Defaults to video; only an "isVoiceCall" user param of "true" turns it into voice.
            int callType = UserConstants.VIDEO_CALL;
            if (checkValidRoomResult) {
                if (ConfigManager.getInstance().getUserParam("isVoiceCall").toString().equals("true"))
                    callType = UserConstants.VOICE_CALL;
                // A non-empty room_destination replaces the typed room as the call target; an unset
                // one reads as "0".
                if (!ConfigManager.getInstance().getUserParam("room_destination").toString().equals("") && !ConfigManager.getInstance().getUserParam("room_destination").toString().equals("0")) {
                    destination = ConfigManager.getInstance().getUserParam("room_destination").toString();
                }
                // The three room params are cleared on both branches so they do not leak into the
                // next call check.
                ConfigManager.getInstance().setUserParam("isVoiceCall", "");
                ConfigManager.getInstance().setUserParam("room_destination", "");
                ConfigManager.getInstance().setUserParam("check_room_error_msg", "");

                mCM.placeCall(callType, destination, disconnectAtCallEnd);

                // Must be set before startActivity, so the onPause that follows keeps the C2C
                // params.
                isPlacingCall = true;

                Intent callIntent = new Intent(this, CallUIManager.class);
                startActivity(callIntent);
            } else {
                // The toast shows check_room_error_msg, and the param is cleared afterwards.
                Toast.makeText(this, ConfigManager.getInstance().getUserParam("check_room_error_msg").toString(), Toast.LENGTH_LONG).show();
                ConfigManager.getInstance().setUserParam("isVoiceCall", "");
                ConfigManager.getInstance().setUserParam("room_destination", "");
                ConfigManager.getInstance().setUserParam("check_room_error_msg", "");
            }
        }
    }

    /**
     * Handles LOGIN_RESULT: a missing result array or another action gives "Network Error"; a
     * first element without error_code="0" gives "Login Failed"; otherwise the receiver
     * unregisters itself and calls makeCall or switches to logged-in mode.
     */
    private BroadcastReceiver mLoginResultReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            Logger.info("--------Intent in login screen recieved---------");
            Logger.info("intent.getAction() 1: " + intent.getAction());
            if (intent.getAction().equals("LOGIN_RESULT")) {
                if (dialogTimeoutTimer != null)
                    dialogTimeoutTimer.cancel();
                //
                // parse login response
                //
                Bundle b = intent.getExtras();
                // The array is read twice; the first null check already covers a missing result,
                // so the second null test below does not run with a null array.
                if (b.getStringArray("LOGIN_RESULT") == null) {
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                    Logger.info("intent.getAction() 2: " + intent.getAction());
                    Toast.makeText(context, "Network Error", Toast.LENGTH_SHORT).show();
                } else {
                    String[] loginUrlResponse = b.getStringArray("LOGIN_RESULT");
                    if (loginUrlResponse == null) {
                        if (dialog != null && dialog.isShowing())
                            dialog.dismiss();
                        Toast.makeText(context, "Network Error", Toast.LENGTH_SHORT).show();
                    } else if (!loginUrlResponse[0].contains("error_code=\"0\"")) {
                        if (dialog != null && dialog.isShowing())
                            dialog.dismiss();
                        Toast.makeText(context, "Login Failed", Toast.LENGTH_SHORT).show();

                    } else if (loginUrlResponse[0].contains("error_code=\"0\"")) {
                        // Only a successful login unregisters this receiver.
                        EventManager.removeListener(LoginActivity.this, mLoginResultReceiver);
                        Logger.info("---------mLoginResultReceiver unregistered");

                        if (dialog != null && dialog.isShowing())
                            dialog.dismiss();
                        Toast.makeText(LoginActivity.this, "Successful Login!", Toast.LENGTH_SHORT).show();
                        // doCall is cleared after makeCall, so the next login without a room
                        // enters logged-in mode.
                        if (doCall) {
                            makeCall(true);
                            doCall = false;
                        } else {
                            // Logged-in mode: disables the credential fields, hides the email and
                            // cls boxes, and shows the room field and both call buttons.
                            settings.set("isLoggedIn", "true");
                            mLoginButton.setText("Log Out");
                            mCalleeText.setVisibility(View.VISIBLE);
                            mCallVideoButton.setVisibility(View.VISIBLE);
                            mCallVoiceButton.setVisibility(View.VISIBLE);
                            mCallerText.setEnabled(false);
                            mCallerPassText.setEnabled(false);
                            findViewById(R.id.reg_con_mail).setVisibility(View.GONE);
                            findViewById(R.id.login_cls_box_ll).setVisibility(View.GONE);
                            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) findViewById(R.id.reg_con_mail1).getLayoutParams();
                            // Adds 40 to the top margin; the logout receiver subtracts 40, so the
                            // spacing stays right only while each login is matched by one logout.
                            p.topMargin += 40;
                            findViewById(R.id.reg_con_mail1).setLayoutParams(p);

                            findViewById(R.id.main_callee_text).setBackgroundResource(R.drawable.roundededitbox);
                            // Restores the room last used from the call buttons, unless it is
                            // empty or "0".
                            if (!settings.get(DESTINATION_STRING_HOME).toString().equals("") && !settings.get(DESTINATION_STRING_HOME).toString().equals("0"))
                                mCalleeText.setText(settings.get(DESTINATION_STRING_HOME).toString());
                            // These three receivers are registered only here and removed together
                            // by the logout receiver.
                            EventManager.addListener(LoginActivity.this, mCONNECTION_ERROR_STATUS_RECEIVER, "CONNECTION_ERROR");
                            EventManager.addListener(LoginActivity.this, mACTION_INCOMING_ResultReceiver, "ACTION_INCOMING_RESULT");
                            EventManager.addListener(LoginActivity.this, mLogoutResultReceiver, "LOGOUT_RESULT");
                        }
                    }
                }
            } else {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                Logger.info("intent.getAction() 3: " + intent.getAction());
                Toast.makeText(context, "Network Error", Toast.LENGTH_SHORT).show();
            }
        }

    };

    /**
     * Handles LOGOUT_RESULT: it stops the timer and dialog, marks the user logged out, restores
     * the login form, unregisters the three session receivers, redraws the C2C layout, and starts
     * doLogin again after an expiry.
     */
    private BroadcastReceiver mLogoutResultReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent responseIntent) {
            if (dialogTimeoutTimer != null)
                dialogTimeoutTimer.cancel();
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
            settings.set("isLoggedIn", "false");

            String c2cLogin = ConfigManager.getInstance().getUserParam("isC2cLogin").toString();
            Logger.info("Login : c2cLogin = "+c2cLogin);
            // The logout toast and field unlock are skipped during a C2C login; the fields are
            // re-enabled below anyway.
            if (c2cLogin == null || !"true".equals(c2cLogin)) {
                Toast.makeText(LoginActivity.this, "Successful Logout!", Toast.LENGTH_SHORT).show();
                mCallerText.setEnabled(true);
                mCallerPassText.setEnabled(true);
                findViewById(R.id.reg_con_mail).setVisibility(View.VISIBLE);
                findViewById(R.id.login_cls_box_ll).setVisibility(View.VISIBLE);
            }

            mLoginButton.setText("Enter Room");

            mCallVideoButton.setVisibility(View.GONE);
            mCallVoiceButton.setVisibility(View.GONE);
            mCallerText.setEnabled(true);
            mCallerPassText.setEnabled(true);
            // Restores the login-path room, with a stored "0" shown as an empty field.
            mCalleeText.setText(settings.get(DESTINATION_STRING_LOGIN).toString().equals("0") ? "" : settings.get(DESTINATION_STRING_LOGIN).toString());
            findViewById(R.id.reg_con_mail).setVisibility(View.VISIBLE);
            findViewById(R.id.login_cls_box_ll).setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) findViewById(R.id.reg_con_mail1).getLayoutParams();
            // Reverses the +40 margin added by the login receiver.
            p.topMargin -= 40;
            findViewById(R.id.reg_con_mail1).setLayoutParams(p);

            findViewById(R.id.main_callee_text).setBackgroundResource(R.drawable.roundededitboxwhitebottom);

            // This receiver unregisters itself, so a second LOGOUT_RESULT is not handled until the
            // next successful login registers it again.
            EventManager.removeListener(LoginActivity.this, mACTION_INCOMING_ResultReceiver);
            EventManager.removeListener(LoginActivity.this, mLogoutResultReceiver);
            EventManager.removeListener(LoginActivity.this, mCONNECTION_ERROR_STATUS_RECEIVER);

            // Called after the generic reset so the C2C state can hide the email box again or fill
            // in the registered name.
            handleC2cTrigger();
            // Clears expired first, so the doLogin it starts cannot repeat this re-login.
            if (expired) {
                expired = false;
                doLogin();
            }
        }

    };

    /**
     * Click handler for both call buttons: it needs network, waits until the SDK is started,
     * validates the room, and places a call without disconnect-at-end.
     */
    public void onCallClick(View v) {
        Logger.info("onCallClick = " + v.getId());


        if (false == Utility.isNetworkConnectionAvailable(this)) {
            Logger.debug("No Network Connectivity");
            Toast.makeText(this, "No Network Connectivity\nPlease check your Wifi or 3G connection", Toast.LENGTH_LONG).show();
        } else {
            // Wait until the SDK has started
            while (!ObrinexStateHandler.getInstance().isStarted());
            int callType;
            String destination = mCalleeText.getText().toString();
            // An empty room becomes "VS1" in both the field and the destination before it is saved
            // and checked.
            if (destination.equals("")) {
                mCalleeText.setText("VS1");
                destination = "VS1";
            }
            // Saved under the home key, which the login receiver reads back to fill the room
            // field.
            settings.set(DESTINATION_STRING_HOME, mCalleeText.getText().toString());

            boolean checkValidRoomResult = mCM.checkIfValidRoom(destination);

            callType = UserConstants.VIDEO_CALL;

            // The voice button requests a voice call; any other caller of onCallClick requests video.
            if (v.getId() == R.id.main_call_voice_button)
                callType = UserConstants.VOICE_CALL;

            if (checkValidRoomResult) {
                // After the room check, an "isVoiceCall" of "true" forces voice even when the
                // video button was pressed.
                if (ConfigManager.getInstance().getUserParam("isVoiceCall").toString().equals("true"))
                    callType = UserConstants.VOICE_CALL;
                if (!ConfigManager.getInstance().getUserParam("room_destination").toString().equals("") && !ConfigManager.getInstance().getUserParam("room_destination").toString().equals("0")) {
                    destination = ConfigManager.getInstance().getUserParam("room_destination").toString();
                }
                ConfigManager.getInstance().setUserParam("isVoiceCall", "");
                ConfigManager.getInstance().setUserParam("room_destination", "");
                ConfigManager.getInstance().setUserParam("check_room_error_msg", "");


                // Unlike makeCall, this passes false for the third argument plus an empty string.
                mCM.placeCall(callType, destination, false, "");

                isPlacingCall = true;

                Intent callIntent = new Intent(this, CallUIManager.class);
                startActivity(callIntent);
            } else {
                Toast.makeText(this, ConfigManager.getInstance().getUserParam("check_room_error_msg").toString(), Toast.LENGTH_LONG).show();
                ConfigManager.getInstance().setUserParam("isVoiceCall", "");
                ConfigManager.getInstance().setUserParam("room_destination", "");
                ConfigManager.getInstance().setUserParam("check_room_error_msg", "");
            }
        }

    }

    /**
     * Handles ACTION_INCOMING_RESULT, registered only while logged in, and opens CallUIManager
     * with the INCOMINGGUI action and an incomingCallModel.
     */
    private BroadcastReceiver mACTION_INCOMING_ResultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info("Incoming Call...");

            // The extra must be a Zebra; contactname, contactaddress and type are read from its
            // event key values.
            Zebra mZebraIncoming = (Zebra) intent.getExtras().getSerializable("ACTION_INCOMING_RESULT");
            String mContactAddress = mZebraIncoming.getZEventKeyValue("contactaddress");
            String mContactName = mZebraIncoming.getZEventKeyValue("contactname");
            String mIncomingtype = mZebraIncoming.getZEventKeyValue("type");
            int callType;
            // Any type other than "video" (case-insensitive) is a voice call.
            if (mIncomingtype.equalsIgnoreCase("video"))
                callType = UserConstants.VIDEO_CALL;
            else
                callType = UserConstants.VOICE_CALL;
            incomingCallModel model = new incomingCallModel(mContactName, mContactAddress, callType);
            Intent incomingIntent = new Intent(LoginActivity.this, CallUIManager.class);
            incomingIntent.setAction("com.obrinex.sdk.CallUIManager.INCOMINGGUI");
            incomingIntent.putExtra("incomingCallmodel", model);
            startActivity(incomingIntent);
        }
    };


	/*
     * Receiver function to retrieve Connection error message from SDK.
	 */

    private BroadcastReceiver mCONNECTION_ERROR_STATUS_RECEIVER = new BroadcastReceiver() {

        // Handles CONNECTION_ERROR, which is registered only while logged in.
        @Override
        public void onReceive(Context mContext, Intent intent) {
            String[] connectionErrorResponse;
            if (intent.getAction().equals("CONNECTION_ERROR")) {
                Logger.debug("--------Intent in LoginActivity for connection error recieved---------");
                Bundle mRecvBundle = intent.getExtras();
                connectionErrorResponse = mRecvBundle.getStringArray("CONNECTION_ERROR");

                // Acts only on an array of exactly 5 strings whose index 3 is "EXPIRED"; any other
                // error is ignored here.
                if (connectionErrorResponse != null && connectionErrorResponse.length == 5) {
                    // Marks the session expired before logging out, so the logout receiver starts
                    // a new login.
                    if (connectionErrorResponse[3].equals("EXPIRED")) {
                        expired = true;
                        doLogout();
                    }
                }
            }
        }

    };


    /**
     * Returns the screenWidth.
     */
    public static int getScreenWidth() {
        return screenWidth;
    }

    /**
     * Returns the screenHeight.
     */
    public static int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Builds an opaque, square-cornered header gradient from the two header colour strings. Each
     * string is prefixed with "FF" and parsed in base 16 as a long, then cast to int, keeping the
     * ARGB bits. For example, "336699" gives 0xFF336699 = 4281558681, which becomes the int
     * -13408615; Integer.parseInt would throw on values this large.
     */
    public static GradientDrawable getHeaderColorThemeBackgroundNoRadius() {
        long startColor = Long.parseLong("FF" + ConnectionManager.getActivityContext().getString(R.string.HEADER_DARK_COLOR), 16);
        long endColor = Long.parseLong("FF" + ConnectionManager.getActivityContext().getString(R.string.HEADER_LIGHT_COLOR), 16);

        // BOTTOM_TOP runs the gradient from the dark colour at the bottom to the light one at the
        // top.
        GradientDrawable gd = new GradientDrawable(Orientation.BOTTOM_TOP, new int[]{(int) startColor, (int) endColor});
        gd.setCornerRadius(0f);

        return gd;
    }

    /**
     * Same header gradient as the unrounded version, but with a corner radius of 2.
     */
    public static GradientDrawable getHeaderColorThemeBackground() {
        long startColor = Long.parseLong("FF" + ConnectionManager.getActivityContext().getString(R.string.HEADER_DARK_COLOR), 16);
        long endColor = Long.parseLong("FF" + ConnectionManager.getActivityContext().getString(R.string.HEADER_LIGHT_COLOR), 16);

        GradientDrawable gd = new GradientDrawable(Orientation.BOTTOM_TOP, new int[]{(int) startColor, (int) endColor});
        gd.setCornerRadius(2f);

        return gd;
    }

    /**
     * Theme gradient from DARK_COLOR at the bottom to LIGHT_COLOR at the top, with square corners;
     * the colours are parsed as in the header getters.
     */
    public static GradientDrawable getColorThemeBackgroundNoRadius() {
        long startColor = Long.parseLong("FF" + ConnectionManager.getActivityContext().getString(R.string.DARK_COLOR), 16);
        long endColor = Long.parseLong("FF" + ConnectionManager.getActivityContext().getString(R.string.LIGHT_COLOR), 16);

        GradientDrawable gd = new GradientDrawable(Orientation.BOTTOM_TOP, new int[]{(int) startColor, (int) endColor});
        gd.setCornerRadius(0f);

        return gd;
    }

    /**
     * Same theme gradient with a corner radius of 2; onCreate uses it for the login and
     * clear-details buttons.
     */
    public static GradientDrawable getColorThemeBackground() {
        long startColor = Long.parseLong("FF" + ConnectionManager.getActivityContext().getString(R.string.DARK_COLOR), 16);
        long endColor = Long.parseLong("FF" + ConnectionManager.getActivityContext().getString(R.string.LIGHT_COLOR), 16);

        GradientDrawable gd = new GradientDrawable(Orientation.BOTTOM_TOP, new int[]{(int) startColor, (int) endColor});
        gd.setCornerRadius(2f);

        return gd;
    }

    /**
     * Gradient for the two call buttons, built from the media-button colour strings with a corner
     * radius of 2; onCreate creates a separate instance for each button.
     */
    public static GradientDrawable getColorThemeBackgroundMediaBtn() {
        long startColor = Long.parseLong("FF" + ConnectionManager.getActivityContext().getString(R.string.MEDIA_BTN_DARK_COLOR), 16);
        long endColor = Long.parseLong("FF" + ConnectionManager.getActivityContext().getString(R.string.MEDIA_BTN_LIGHT_COLOR), 16);

        GradientDrawable gd = new GradientDrawable(Orientation.BOTTOM_TOP, new int[]{(int) startColor, (int) endColor});
        gd.setCornerRadius(2f);

        return gd;
    }

    /**
     * Uses fixed colours instead of resources and runs TOP_BOTTOM, so the first colour sits at the
     * top.
     */
    public static GradientDrawable getWhiteThemeBackground() {
        long startColor = Long.parseLong("FFF2F5F6", 16);
        long endColor = Long.parseLong("FFC8D7DC", 16);

        GradientDrawable gd = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{(int) startColor, (int) endColor});
        gd.setCornerRadius(2f);

        return gd;
    }


    /**
     * Both ends use LIGHT_COLOR, so the pressed background is a single flat colour.
     */
    public static GradientDrawable getColorThemeBackgroundPressed() {
        long startColor = Long.parseLong("FF" + ConnectionManager.getActivityContext().getString(R.string.LIGHT_COLOR), 16);
        long endColor = Long.parseLong("FF" + ConnectionManager.getActivityContext().getString(R.string.LIGHT_COLOR), 16);

        GradientDrawable gd = new GradientDrawable(Orientation.BOTTOM_TOP, new int[]{(int) startColor, (int) endColor});
        gd.setCornerRadius(2f);

        return gd;
    }

    /**
     * Both ends use the same fixed colour, giving a flat pressed background.
     */
    public static GradientDrawable getWhiteThemeBackgroundPressed() {
        long startColor = Long.parseLong("FFF2F5F6", 16);
        long endColor = Long.parseLong("FFF2F5F6", 16);

        GradientDrawable gd = new GradientDrawable(Orientation.BOTTOM_TOP, new int[]{(int) startColor, (int) endColor});
        gd.setCornerRadius(2f);

        return gd;
    }

}
