/*
 * Turns SDK events into Android broadcasts that only this app's own package receives, and
 * registers or unregisters the receivers that listen for them. There are two dispatch paths. The
 * static string-keyed one forces a single "ZEBRA:" prefix onto the code and attaches a
 * serializable Zebra. The instance int-keyed one maps each numeric code to an action string and
 * attaches a String[], a single String or nothing, depending on the case. In every case the
 * payload is stored under an extras key equal to the action string. A listener added with
 * _addListener for that same action string gets it from the bundle using the type its case puts
 * there.
 */
package com.obrinex.sdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

/**
 * Holds only constants and stateless methods, so instances carry no state. The static dispatch can
 * be called without an instance, while the int dispatch and listener methods are protected and
 * need an instance reached from a subclass or from this package.
 */
public class EventDispatcher {
    /**
     * Each string constant is used twice: as the broadcast action and as the extras key for that
     * action's payload. A receiver must use the constant itself, not its name, because some values
     * differ from their names. For example, CLIENT_LOAD_WEBPAGE_RESULT holds
     * "CLIENT_LOAD_WEB_PAGE_RESULT", and several values carry a "ZEBRA:" prefix.
     */
    public static final String ZEBRA_CONTACTS_UPDATE = "ZEBRA_CONTACTS_UPDATE";
    public static final String ZEBRA_RECV = "ZEBRA_RECV";
    public static final String CONNECTION_MADE_RESULT = "CONNECTION_MADE_RESULT";
    public static final String ZENONWAKE_SUCCESS_RESULT = "ZENONWAKE_SUCCESS_RESULT";
    public static final String ZENONWAKE_FAIL_RESULT = "ZENONWAKE_FAIL_RESULT";
    public static final String REGISTRATION_LOGIN_RESULT = "REGISTRATION_LOGIN_RESULT";
    public static final String LOGOUT_RESULT = "LOGOUT_RESULT";
    public static final String ANONYMOUS_LOGIN_RESULT = "ANONYMOUS_LOGIN_RESULT";
    public static final String MLS_RESULT = "MLS_RESULT";
    public static final String MCUDISCONNECT_RESULT = "MCUDISCONNECT_RESULT";
    public static final String SERVER_REDIRECT_RESULT = "SERVER_REDIRECT_RESULT";
    public static final String LOGIN_RESULT = "LOGIN_RESULT";
    /**
     * These "ZEBRA:"-prefixed values have the same form the static _dispatchEvent produces. So a
     * receiver for this action can get broadcasts from both paths: a Zebra serializable from the
     * string path, or a String[] from the int path, under the same key.
     */
    public static final String ZWRTC_ZS_ON_OPEN_RESULT = "ZEBRA:ZWRTC_ZS_ON_OPEN";
    public static final String ZWRTC_ZS_ON_MESSAGE_RESULT = "ZEBRA:ZWRTC_ZS_ON_MESSAGE";
    public static final String ZWRTC_ZS_ON_CLOSE_RESULT = "ZEBRA:ZWRTC_ZS_ON_CLOSE";
    public static final String CALL_EVENT_SEND_OFFER_RESULT = "CALL_EVENT_SEND_OFFER_RESULT";
    public static final String CALL_EVENT_PROCESS_ANSWER_RESULT = "CALL_EVENT_PROCESS_ANSWER_RESULT";
    public static final String CALL_EVENT_MULTI_ALTERNATIVE_STREAM_RESULT = "CALL_EVENT_MULTI_ALTERNATIVE_STREAM_RESULT";
    /**
     * Prefixed like the ZWRTC actions. A static dispatch with "PLACE_CALL_RESPONSE" or
     * "ZEBRA:PLACE_CALL_RESPONSE" and the int case PLACE_CALL_RESPONSE therefore share this one
     * action string.
     */
    public static final String PLACE_CALL_RESPONSE_RESULT = "ZEBRA:PLACE_CALL_RESPONSE";
    public static final String ZWRTC_P2P_ON_OPEN_RESULT = "ZEBRA:ZWRTC_P2P_ON_OPEN";
    public static final String ZWRTC_P2P_ON_MESSAGE_RESULT = "ZEBRA:ZWRTC_P2P_ON_MESSAGE";
    public static final String ZWRTC_P2P_ON_CLOSE_RESULT = "ZEBRA:ZWRTC_P2P_ON_CLOSE";
    public static final String CHAT_RESULT = "CHAT_RESULT";
    public static final String SHOW_DTMF_RESULT = "SHOW_DTMF_RESULT";

    /**
     * Actions used only by the int-keyed dispatch. Receivers register for these exact strings
     * through _addListener.
     */
    public static final String ACTION_OUTGOING_RESULT = "ACTION_OUTGOING_RESULT";
    public static final String ACTION_INCOMING_RESULT = "ACTION_INCOMING_RESULT";
    public static final String CALL_DISCONNECT_RESULT = "CALL_DISCONNECT_RESULT";
    public static final String CALL_ESTABLISHED_RESULT = "CALL_ESTABLISHED_RESULT";
    public static final String START_OUTBOUND_RINGING_RESULT = "START_OUTBOUND_RINGING_RESULT";
    public static final String STOP_OUTBOUND_RINGING_RESULT = "STOP_OUTBOUND_RINGING_RESULT";
    public static final String REMOTE_CAMERA_ORIENTATION_CHANGED_RESULT = "REMOTE_CAMERA_ORIENTATION_CHANGED_RESULT";
    public static final String JSON_CONTACTS_UPDATE = "JSON_CONTACTS_UPDATE";
    public static final String JSON_FR_UPDATE = "JSON_FR_UPDATE";
    public static final String SHOW_MINIRV_RESULT = "SHOW_MINIRV_RESULT";
    public static final String MAINSCREENDISCONNECT_RESULT = "MAINSCREENDISCONNECT_RESULT";
    public static final String CONNECTION_ERROR = "CONNECTION_ERROR";
    public static final String CLIENT_LOAD_WEBPAGE_RESULT = "CLIENT_LOAD_WEB_PAGE_RESULT";
    public static final String CLIENT_CLOSE_WEBPAGE_RESULT = "CLIENT_CLOSE_WEB_PAGE_RESULT";
    public static final String CONNECTION_STATUS_CHANGED_RESULT = "CONNECTION_STATUS_CHANGED_RESULT";
    public static final String CALL_CONFERENCE_INPROGRESS_RESULT = "CALL_CONFERENCE_INPROGRESS_RESULT";
    public static final String NAB_UPLOAD_RESULT = "NAB_UPLOAD_RESULT";
    public static final String SETUP_CALLING_OK_RESULT = "SETUP_CALLING_OK_RESULT";
    public static final String SMS_INVITE_UPDATE_RESULT = "SMS_INVITE_UPDATE_RESULT";
    public static final String MINOR_UPGRADE_AVAILABLE_RESULT = "MINOR_UPGRADE_AVAILABLE_RESULT";
    public static final String MCU_MIC_OVERRIDE_RESULT = "MCU_MIC_OVERRIDE_RESULT";
    public static final String SETUP_CALLING_CANCEL_RESULT = "SETUP_CALLING_CANCEL_RESULT";
    public static final String SEND_SMS_RESULT = "SEND_SMS_RESULT";
    public static final String ACTION_APP_TO_FOREGROUND_RESULT = "ACTION_APP_TO_FOREGROUND_RESULT";
    public static final String CALL_TYPE_CHANGED_RESULT = "CALL_TYPE_CHANGED_RESULT";
    public static final String HANGUP_CALL_RESULT = "HANGUP_CALL_RESULT";

    /**
     * Numeric event codes for the instance _dispatchEvent switch. The declaration order is not
     * numeric, but together the values cover 301 through 350 with no gaps or repeats. A new code
     * must also be unique, because two switch labels with the same value fail to compile.
     */
    public static final int LOGIN = 301;
    public static final int CONNECTION_LOST = 302;
    public static final int ZEBRA_RECEIVED = 303;
    public static final int ZENONWAKE_SUCCESS = 304;
    public static final int ZENONWAKE_FAIL = 305;
    public static final int ANONYMOUS_LOGIN = 306;
    /**
     * CALL_DISCONNECT is 323 even though it sits among the 30x codes; its place in the list does
     * not affect dispatch.
     */
    public static final int CALL_DISCONNECT = 323;
    public static final int LOGOUT = 307;
    public static final int CONNECTION_MADE = 308;
    public static final int CONTACTS_UPDATE = 309;
    public static final int REGISTRATION_LOGIN = 310;
    public static final int CONTACT_PROP_UPDATE = 311;
    public static final int MCUDISCONNECT = 312;
    public static final int SERVER_REDIRECT = 313;
    public static final int MULTI_LINE_STATE = 314;
    public static final int FR_UPDATE = 319;
    public static final int CLIENT_LOAD_WEB_PAGE = 315;
    public static final int CLIENT_CLOSE_WEB_PAGE = 316;
    public static final int TEXTMESSAGE = 317;
    public static final int SENDSMS = 318;
    public static final int SHOW_DTMF = 320;
    public static final int ACTION_OUTGOING = 321;
    public static final int CONNECTION_STATUS_CHANGED = 330;
    public static final int ACTION_INCOMING = 322;
    public static final int CALL_ESTABLISHED = 324;
    public static final int START_OUTBOUND_RINGING = 325;
    public static final int STOP_OUTBOUND_RINGING = 326;
    public static final int REMOTE_CAMERA_ORIENTATION_CHANGED = 327;
    public static final int SHOW_MINIRV = 328;
    public static final int MAINSCREENDISCONNECT = 329;
    public static final int CALL_CONFERENCE_INPROGRESS = 331;
    public static final int NAB_UPLOAD = 332;
    public static final int SETUP_CALLING_OK = 333;
    public static final int SETUP_CALLING_CANCEL  = 334;
    public static final int SMS_INVITE_UPDATE = 335;
    public static final int MCU_MIC_OVERRIDE = 336;
    public static final int MINOR_UPGRADE_AVAILABLE = 337;
    public static final int ACTION_APP_TO_FOREGROUND = 338;
    public static final int CALL_TYPE_CHANGED = 339;

    /**
     * Codes 340 to 350 cover the socket, peer-to-peer and call-negotiation events. Their result
     * actions are defined among the string constants above.
     */
    public static final int ZWRTC_ZS_ON_OPEN = 340;
    public static final int ZWRTC_ZS_ON_MESSAGE = 341;
    public static final int ZWRTC_ZS_ON_CLOSE = 342;
    public static final int CALL_EVENT_SEND_OFFER = 343;
    public static final int CALL_EVENT_PROCESS_ANSWER = 344;
    public static final int CALL_EVENT_MULTI_ALTERNATIVE_STREAM = 345;
    public static final int ZWRTC_P2P_ON_OPEN = 346;
    public static final int ZWRTC_P2P_ON_MESSAGE = 347;
    public static final int ZWRTC_P2P_ON_CLOSE = 348;

    public static final int HANGUP_CALL = 349;
    public static final int PLACE_CALL_RESPONSE = 350;

    /**
     * Broadcasts data as a serializable Zebra under an action built from eventCode. The Zebra cast
     * in the log line runs first, so non-Zebra data throws ClassCastException before anything is
     * sent. A null data passes the cast and is logged as "null". A null eventCode throws at the
     * contains check.
     */
    public static void _dispatchEvent(String eventCode, Object data, Context context) {
        Logger.info("------inside _dispatchEvent-----"
                + eventCode + " data is \n" + (Zebra) data);

        // Strips any prefix so the re-prefixing below never doubles it.
        // "ZEBRA:PLACE_CALL_RESPONSE" splits into ["ZEBRA", "PLACE_CALL_RESPONSE"] and keeps the
        // second part, so it ends up the same as passing "PLACE_CALL_RESPONSE" directly. Only the
        // piece after the first colon survives: "ZEBRA:A:B" keeps "A". Because contains is used,
        // "X ZEBRA:Y" also reduces to "Y".
        if (eventCode.contains("ZEBRA:")) {
            String[] code = eventCode.split(":");
            eventCode = code[1];
        }

        // The broadcast action always carries exactly one "ZEBRA:" prefix
        eventCode = "ZEBRA:" + eventCode;

        Intent intent_login = new Intent();
        intent_login.setAction(eventCode);
        Bundle bundle_login = new Bundle();
        // The extras key is the final prefixed action, so the receiver reads
        // getSerializable("ZEBRA:" + code) from the intent it was given.
        bundle_login.putSerializable(eventCode, (Zebra) data);
        intent_login.putExtras(bundle_login);
        Logger.info("Context: " + context);
        sendAppBroadcast(context, intent_login);

    }

    /**
     * Every broadcast in this class goes out through here. Setting the package limits delivery to
     * receivers inside this app, even when another app registers for the same action string. The
     * context must be non-null, since its package name is read before sending.
     */
    private static void sendAppBroadcast(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Maps an int code to one broadcast. The switch has no default case, so a code with no
     * matching case sends nothing and raises no error. Each case casts data to the type it
     * expects, so data of the wrong type throws ClassCastException before that case's broadcast is
     * sent. Cases that attach nothing ignore data entirely.
     */
    protected void _dispatchEvent(int eventCode, Object data, Context context) {
        Logger.info("------inside _dispatchEvent-----" + eventCode + " context is "
                + context);
        switch (eventCode) {
            // Receivers read the payload with getStringArray(LOGIN_RESULT). A null data is stored
            // as a null array, not skipped.
            case LOGIN:
                Logger.info("-----Login----");
                Intent intent_login = new Intent();
                intent_login.setAction(LOGIN_RESULT);
                Bundle bundle_login = new Bundle();
                String[] payload = (String[]) data;
                bundle_login.putStringArray(LOGIN_RESULT, payload);
                intent_login.putExtras(bundle_login);
                Logger.info("Context: " + context);
                sendAppBroadcast(context, intent_login);
                break;

            // The code's name and the action differ: a lost connection is announced under
            // CONNECTION_ERROR, so listeners must register for that action, not one named after
            // CONNECTION_LOST.
            case CONNECTION_LOST:
                Logger.info("-->>-----inside ZSresponse case-----");

                Intent intent_zs = new Intent();
                intent_zs.setAction(CONNECTION_ERROR);
                Bundle bundle_zs = new Bundle();

                bundle_zs.putStringArray(CONNECTION_ERROR,
                        (String[]) data);
                intent_zs.putExtras(bundle_zs);
                Logger.info("-----broadcasting zsresponse_result----");
                sendAppBroadcast(context, intent_zs);
                break;

            case ZEBRA_RECEIVED: {
                // obrinex_counter is only read for the log message; this case does not change it.
                Logger.info("-----inside ZEBRARECEIVED case and zenoncounter is------"
                        + ObrinexStateHandler.obrinex_counter);
                Intent intent_zebra = new Intent();
                intent_zebra.setAction(ZEBRA_RECV);
                Bundle bundle_zebra = new Bundle();

                bundle_zebra.putStringArray(ZEBRA_RECV, (String[]) data);
                intent_zebra.putExtras(bundle_zebra);
                Logger.info("-----broadcasting zsresponse_result----");
                sendAppBroadcast(context, intent_zebra);
                break;
            }

            // Unlike most cases, this payload is a single String, so receivers must use getString.
            // getStringArray on this key would give null.
            case ZENONWAKE_SUCCESS: {
                Logger.info("-->>---inside ZENONWAKE_SUCCESS------");
                Intent intent_ZWS = new Intent();
                intent_ZWS.setAction(ZENONWAKE_SUCCESS_RESULT);
                Bundle bundle_ZWS = new Bundle();
                String payload_ZWS = (String) data;
                bundle_ZWS.putString(ZENONWAKE_SUCCESS_RESULT, payload_ZWS);
                intent_ZWS.putExtras(bundle_ZWS);
                Logger.info("-----broadcasting ZENONWAKE_SUCCESS----");
                sendAppBroadcast(context, intent_ZWS);
                break;
            }

            // Carries no extras; the event itself is the signal, and any data passed in is
            // ignored.
            case ZENONWAKE_FAIL: {
                Logger.info("-->>---inside ZENONWAKE_FAIL------");
                Intent intent_ZWF = new Intent();
                intent_ZWF.setAction(ZENONWAKE_FAIL_RESULT);
                sendAppBroadcast(context, intent_ZWF);
                break;
            }

            case ANONYMOUS_LOGIN: {
                Intent intent_anonymous_login = new Intent();
                intent_anonymous_login.setAction(ANONYMOUS_LOGIN_RESULT);
                Bundle bundle_anonymous_login = new Bundle();
                String[] payload_anonymous_login = (String[]) data;
                bundle_anonymous_login.putStringArray(
                        ANONYMOUS_LOGIN_RESULT, payload_anonymous_login);
                intent_anonymous_login.putExtras(bundle_anonymous_login);
                sendAppBroadcast(context, intent_anonymous_login);
                break;
            }

            // Both codes fall through to one bare broadcast with no extras. Receivers cannot tell
            // a full contacts update from a property update, and need to reload whatever contact
            // state they show.
            case CONTACTS_UPDATE:
            case CONTACT_PROP_UPDATE:
                Logger.debug("Inside CONTACTS_UPDATE case for final dispatch");
                Intent intent_contacts_update = new Intent();
                intent_contacts_update.setAction(JSON_CONTACTS_UPDATE);
                sendAppBroadcast(context, intent_contacts_update);
                break;

            // Same String[] pattern as LOGIN: cast, store under the action key, send.
            case REGISTRATION_LOGIN: {
                Intent intent_registration_login = new Intent();
                intent_registration_login.setAction(REGISTRATION_LOGIN_RESULT);
                Bundle bundle_registration_login = new Bundle();
                String[] payload_registration_login = (String[]) data;
                bundle_registration_login.putStringArray(
                        REGISTRATION_LOGIN_RESULT, payload_registration_login);
                intent_registration_login.putExtras(bundle_registration_login);
                sendAppBroadcast(context, intent_registration_login);
                break;
            }

            // MCU disconnect details travel as a String[] under MCUDISCONNECT_RESULT.
            case MCUDISCONNECT: {
                Intent intent_mcudisconnect = new Intent();
                intent_mcudisconnect.setAction(MCUDISCONNECT_RESULT);
                Bundle bundle_mcudisconnect = new Bundle();
                String[] payload_mcudisconnect = (String[]) data;
                bundle_mcudisconnect
                        .putStringArray(MCUDISCONNECT_RESULT, payload_mcudisconnect);
                intent_mcudisconnect.putExtras(bundle_mcudisconnect);
                sendAppBroadcast(context, intent_mcudisconnect);
                break;
            }
            case SERVER_REDIRECT: {
                Intent intent_serverredirect = new Intent();
                intent_serverredirect.setAction(SERVER_REDIRECT_RESULT);
                Bundle bundle_serverredirect = new Bundle();
                String[] payload_serverredirect = (String[]) data;
                bundle_serverredirect
                        .putStringArray(SERVER_REDIRECT_RESULT, payload_serverredirect);
                intent_serverredirect.putExtras(bundle_serverredirect);
                sendAppBroadcast(context, intent_serverredirect);
                break;
            }
            case LOGOUT: {
                Intent intent_logout = new Intent();
                intent_logout.setAction(LOGOUT_RESULT);
                Bundle bundle_logout = new Bundle();
                String[] payload_logout = (String[]) data;
                bundle_logout.putStringArray(LOGOUT_RESULT, payload_logout);
                intent_logout.putExtras(bundle_logout);
                sendAppBroadcast(context, intent_logout);
                break;
            }
            case CONNECTION_MADE: {
                Logger.info("Inside CONNECTION_MADE case");
                Intent intent_connection_made = new Intent();
                intent_connection_made.setAction(CONNECTION_MADE_RESULT);
                Bundle bundle_connection_made = new Bundle();
                String[] payload_connection_made = (String[]) data;
                bundle_connection_made.putStringArray(CONNECTION_MADE_RESULT,
                        payload_connection_made);
                intent_connection_made.putExtras(bundle_connection_made);
                sendAppBroadcast(context, intent_connection_made);
                break;
            }
            // MULTI_LINE_STATE maps to the shorter action MLS_RESULT, which receivers must
            // register for.
            case MULTI_LINE_STATE: {
                Intent intent_mls = new Intent();
                intent_mls.setAction(MLS_RESULT);
                Bundle bundle_mls = new Bundle();
                String[] payload_mls = (String[]) data;
                bundle_mls.putStringArray(MLS_RESULT, payload_mls);
                intent_mls.putExtras(bundle_mls);
                sendAppBroadcast(context, intent_mls);
                break;

            }

            case CLIENT_LOAD_WEB_PAGE: {
                Intent intent_clientLoadWebPage = new Intent();
                intent_clientLoadWebPage.setAction(CLIENT_LOAD_WEBPAGE_RESULT);
                Bundle bundle_clientLoadWebPage = new Bundle();
                String[] payload_clientLoadWebPage = (String[]) data;
                bundle_clientLoadWebPage
                        .putStringArray(CLIENT_LOAD_WEBPAGE_RESULT, payload_clientLoadWebPage);
                intent_clientLoadWebPage.putExtras(bundle_clientLoadWebPage);
                sendAppBroadcast(context, intent_clientLoadWebPage);
                break;
            }

            case CLIENT_CLOSE_WEB_PAGE: {
                Intent intent_clientCloseWebPage = new Intent();
                intent_clientCloseWebPage.setAction(CLIENT_CLOSE_WEBPAGE_RESULT);
                Bundle bundle_clientCloseWebPage = new Bundle();
                String[] payload_clientCloseWebPage = (String[]) data;
                bundle_clientCloseWebPage
                        .putStringArray(CLIENT_CLOSE_WEBPAGE_RESULT, payload_clientCloseWebPage);
                intent_clientCloseWebPage.putExtras(bundle_clientCloseWebPage);
                sendAppBroadcast(context, intent_clientCloseWebPage);
                break;
            }

            // Text messages are announced under CHAT_RESULT, not under an action named after
            // TEXTMESSAGE.
            case TEXTMESSAGE: {
                Intent intent_chatMessage = new Intent();
                intent_chatMessage.setAction(CHAT_RESULT);
                Bundle bundle_chatMessage = new Bundle();
                String[] payload_chatMessage = (String[]) data;
                bundle_chatMessage.putStringArray(CHAT_RESULT,
                        payload_chatMessage);
                intent_chatMessage.putExtras(bundle_chatMessage);
                sendAppBroadcast(context, intent_chatMessage);
                break;
            }

            case SENDSMS: {
                Intent intent_sendsmsMessage = new Intent();
                intent_sendsmsMessage.setAction(SEND_SMS_RESULT);
                Bundle bundle_sendsmsMessage = new Bundle();
                String[] payload_sendsmsMessage = (String[]) data;
                bundle_sendsmsMessage.putStringArray(SEND_SMS_RESULT,
                        payload_sendsmsMessage);
                intent_sendsmsMessage.putExtras(bundle_sendsmsMessage);
                sendAppBroadcast(context, intent_sendsmsMessage);
                break;
            }

            // Like the contacts case, a bare notification. Receivers get no data and must fetch
            // the current state themselves.
            case FR_UPDATE: {

                Logger.debug("Inside FR_UPDATE case for final dispatch");
                Intent intent_fr_update = new Intent();
                intent_fr_update.setAction(JSON_FR_UPDATE);
                sendAppBroadcast(context, intent_fr_update);
                break;
            }

            case SHOW_DTMF: {
                Intent intent_showdtmf = new Intent();
                intent_showdtmf.setAction(SHOW_DTMF_RESULT);
                Bundle bundle_showdtmf = new Bundle();
                String[] payload_showdtmf = (String[]) data;
                bundle_showdtmf.putStringArray(SHOW_DTMF_RESULT,
                        payload_showdtmf);
                intent_showdtmf.putExtras(bundle_showdtmf);
                sendAppBroadcast(context, intent_showdtmf);
                break;
            }

            // Uses putExtra on the intent instead of building a Bundle. The result is the same: a
            // String[] under ACTION_OUTGOING_RESULT, readable with getStringArrayExtra or
            // getExtras().getStringArray.
            case ACTION_OUTGOING:
                Intent intent_outgoingMediaMessage = new Intent();
                intent_outgoingMediaMessage.setAction(ACTION_OUTGOING_RESULT);
                intent_outgoingMediaMessage.putExtra(ACTION_OUTGOING_RESULT, (String[])data);
                sendAppBroadcast(context, intent_outgoingMediaMessage);
                break;
            // The only int case that attaches a Zebra object, so receivers must use
            // getSerializable here. FLAG_ACTIVITY_NEW_TASK only matters when an intent starts an
            // activity; on this broadcast it simply travels in the intent's flags.
            case ACTION_INCOMING:

                Intent intent_incomingMediaMessage = new Intent();
                intent_incomingMediaMessage.setAction(ACTION_INCOMING_RESULT);
                Bundle bundle_incomingMediaMessage = new Bundle();
                Zebra payload1 = (Zebra) data;
                bundle_incomingMediaMessage.putSerializable(ACTION_INCOMING_RESULT, payload1);
                intent_incomingMediaMessage.putExtras(bundle_incomingMediaMessage);
                intent_incomingMediaMessage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sendAppBroadcast(context, intent_incomingMediaMessage);
                break;

            case CALL_DISCONNECT:
                Intent intent_callDisconnectMessage = new Intent();
                intent_callDisconnectMessage.setAction(CALL_DISCONNECT_RESULT);
                Bundle bundle_callDisconnectMessage = new Bundle();
                String[] payload_callDisconnectMessage = (String[]) data;
                bundle_callDisconnectMessage.putStringArray(
                        CALL_DISCONNECT_RESULT, payload_callDisconnectMessage);
                intent_callDisconnectMessage.putExtras(bundle_callDisconnectMessage);
                sendAppBroadcast(context, intent_callDisconnectMessage);
                break;

            // Call-state cases from here to REMOTE_CAMERA_ORIENTATION_CHANGED send no extras; data
            // is ignored.
            case CALL_ESTABLISHED:
                Intent intent_callAnsweredMessage = new Intent();
                intent_callAnsweredMessage.setAction(CALL_ESTABLISHED_RESULT);

                sendAppBroadcast(context, intent_callAnsweredMessage);
                break;

            case START_OUTBOUND_RINGING:
                Intent intent_start_outbound_ringing = new Intent();
                intent_start_outbound_ringing.setAction(START_OUTBOUND_RINGING_RESULT);
                sendAppBroadcast(context, intent_start_outbound_ringing);
                break;

            case STOP_OUTBOUND_RINGING:
                Intent intent_stop_outbound_ringing = new Intent();
                intent_stop_outbound_ringing.setAction(STOP_OUTBOUND_RINGING_RESULT);
                sendAppBroadcast(context, intent_stop_outbound_ringing);
                break;

            case REMOTE_CAMERA_ORIENTATION_CHANGED:
                Intent intent_remote_orientation_changed = new Intent();
                intent_remote_orientation_changed
                        .setAction(REMOTE_CAMERA_ORIENTATION_CHANGED_RESULT);
                sendAppBroadcast(context, intent_remote_orientation_changed);
                break;

            // The cast in the debug log runs before the payload cast. A non-String data therefore
            // fails at the log line, and nothing is broadcast.
            case SHOW_MINIRV:
                Logger.debug("Inside SHOW_MINIRV case");
                Logger.debug("(String)data: " + (String) data);
                Intent intent_showminirv = new Intent();
                intent_showminirv.setAction(SHOW_MINIRV_RESULT);
                Bundle bundle_showminirv = new Bundle();
                String payload_showminirv = (String) data;
                bundle_showminirv.putString(SHOW_MINIRV_RESULT, payload_showminirv);
                intent_showminirv.putExtras(bundle_showminirv);
                sendAppBroadcast(context, intent_showminirv);
                break;

            // Single-String payload, read with getString(MAINSCREENDISCONNECT_RESULT).
            case MAINSCREENDISCONNECT:
                Logger.debug("Inside MAINSCREENDISCONNECT case");
                Logger.debug("(String)data: " + (String) data);
                Intent intent_mainscreendisconnect = new Intent();
                intent_mainscreendisconnect
                        .setAction(MAINSCREENDISCONNECT_RESULT);
                Bundle bundle_mainscreendisconnect = new Bundle();
                String payload_mainscreendisconnect = (String) data;
                bundle_mainscreendisconnect.putString(MAINSCREENDISCONNECT_RESULT,
                        payload_mainscreendisconnect);
                intent_mainscreendisconnect.putExtras(bundle_mainscreendisconnect);
                sendAppBroadcast(context, intent_mainscreendisconnect);
                break;

            // Single-String payload carrying the new call type, read with
            // getString(CALL_TYPE_CHANGED_RESULT).
            case CALL_TYPE_CHANGED:
                Logger.debug("Inside CALL_TYPE_CHANGED case");
                Logger.debug("(String)data: " + (String) data);
                Intent intent_calltypechanged = new Intent();
                intent_calltypechanged.setAction(CALL_TYPE_CHANGED_RESULT);
                Bundle bundle_calltypechanged = new Bundle();
                String payload_calltypechanged = (String) data;
                bundle_calltypechanged.putString(CALL_TYPE_CHANGED_RESULT, payload_calltypechanged);
                intent_calltypechanged.putExtras(bundle_calltypechanged);
                sendAppBroadcast(context, intent_calltypechanged);
                break;

            // Unlike the cases above, data is logged through string concatenation rather than a
            // cast. A wrong type is printed first and only then fails at the String cast.
            case CONNECTION_STATUS_CHANGED:
                Logger.debug("ZSSTATE Inside CONNECTION_STATUS_CHANGED case " + data);
                Intent intent_connectionchange = new Intent();
                intent_connectionchange.setAction(CONNECTION_STATUS_CHANGED_RESULT);
                Bundle bundle_connectionchange = new Bundle();
                String payload_connectionchange = (String) data;
                bundle_connectionchange.putString(CONNECTION_STATUS_CHANGED_RESULT, payload_connectionchange);
                intent_connectionchange.putExtras(bundle_connectionchange);
                sendAppBroadcast(context, intent_connectionchange);
                break;

            // The cases from here through MINOR_UPGRADE_AVAILABLE all carry a String[] under their
            // own action key.
            case CALL_CONFERENCE_INPROGRESS: {
                Intent intent_callConferenceInProgressMessage = new Intent();
                intent_callConferenceInProgressMessage.setAction(CALL_CONFERENCE_INPROGRESS_RESULT);
                Bundle bundle_callConferenceInProgressMessage = new Bundle();
                String[] payload_callConferenceInProgressMessage = (String[]) data;
                bundle_callConferenceInProgressMessage.putStringArray(
                        CALL_CONFERENCE_INPROGRESS_RESULT, payload_callConferenceInProgressMessage);
                intent_callConferenceInProgressMessage.putExtras(bundle_callConferenceInProgressMessage);
                sendAppBroadcast(context, intent_callConferenceInProgressMessage);
                break;
            }

            case NAB_UPLOAD: {
                Intent intent_nabUpload = new Intent();
                intent_nabUpload.setAction(NAB_UPLOAD_RESULT);
                Bundle bundle_nabUpload = new Bundle();
                String[] payload_nabUpload = (String[]) data;
                bundle_nabUpload.putStringArray(NAB_UPLOAD_RESULT, payload_nabUpload);
                intent_nabUpload.putExtras(bundle_nabUpload);
                sendAppBroadcast(context, intent_nabUpload);
                break;
            }

            case SMS_INVITE_UPDATE: {
                Intent intent_smsInviteUpdate = new Intent();
                intent_smsInviteUpdate.setAction(SMS_INVITE_UPDATE_RESULT);
                Bundle bundle_smsInviteUpdate = new Bundle();
                String[] payload_smsInviteUpdate = (String[]) data;
                bundle_smsInviteUpdate.putStringArray(SMS_INVITE_UPDATE_RESULT, payload_smsInviteUpdate);
                intent_smsInviteUpdate.putExtras(bundle_smsInviteUpdate);
                sendAppBroadcast(context, intent_smsInviteUpdate);
                break;
            }

            case MCU_MIC_OVERRIDE: {
                Intent intent_mcumicoverride = new Intent();
                intent_mcumicoverride.setAction(MCU_MIC_OVERRIDE_RESULT);
                Bundle bundle_mcumicoverride = new Bundle();
                String[] payload_mcumicoverride = (String[]) data;
                bundle_mcumicoverride.putStringArray(MCU_MIC_OVERRIDE_RESULT, payload_mcumicoverride);
                intent_mcumicoverride.putExtras(bundle_mcumicoverride);
                sendAppBroadcast(context, intent_mcumicoverride);
                break;
            }

            case MINOR_UPGRADE_AVAILABLE: {
                Intent intent_minor_upgrade_available = new Intent();
                intent_minor_upgrade_available.setAction(MINOR_UPGRADE_AVAILABLE_RESULT);
                Bundle bundle_minor_upgrade_available = new Bundle();
                String[] payload_minor_upgrade_available = (String[]) data;
                bundle_minor_upgrade_available.putStringArray(MINOR_UPGRADE_AVAILABLE_RESULT, payload_minor_upgrade_available);
                intent_minor_upgrade_available.putExtras(bundle_minor_upgrade_available);
                sendAppBroadcast(context, intent_minor_upgrade_available);
                break;
            }

            // The three cases from here to SETUP_CALLING_CANCEL are signal-only broadcasts with no
            // extras.
            case ACTION_APP_TO_FOREGROUND: {
                Intent intent_actionAppToForegroundMessage = new Intent();
                intent_actionAppToForegroundMessage.setAction(ACTION_APP_TO_FOREGROUND_RESULT);
                sendAppBroadcast(context, intent_actionAppToForegroundMessage);
                break;
            }

            case SETUP_CALLING_OK: {
                Intent intent_setupCallingOKMessage = new Intent();
                intent_setupCallingOKMessage.setAction(SETUP_CALLING_OK_RESULT);
                sendAppBroadcast(context, intent_setupCallingOKMessage);
                break;
            }

            case SETUP_CALLING_CANCEL: {
                Intent intent_setupCallingCancelMessage = new Intent();
                intent_setupCallingCancelMessage.setAction(SETUP_CALLING_CANCEL_RESULT);
                sendAppBroadcast(context, intent_setupCallingCancelMessage);
                break;
            }

            // The action here is prefixed with "ZEBRA:", so it coincides with what the static path
            // builds for "ZWRTC_ZS_ON_OPEN". This path stores a String[], while the static one
            // stores a Zebra. Receivers on this action must check which type they got.
            case ZWRTC_ZS_ON_OPEN: {
                Intent intent_zwrtc_zs_onOpen = new Intent();
                intent_zwrtc_zs_onOpen.setAction(ZWRTC_ZS_ON_OPEN_RESULT);
                Bundle bundle_zwrtc_zs_onOpen = new Bundle();
                String[] payload_zwrtc_zs_onOpen = (String[]) data;
                bundle_zwrtc_zs_onOpen.putStringArray(ZWRTC_ZS_ON_OPEN_RESULT, payload_zwrtc_zs_onOpen);
                intent_zwrtc_zs_onOpen.putExtras(bundle_zwrtc_zs_onOpen);
                sendAppBroadcast(context, intent_zwrtc_zs_onOpen);
                break;
            }

            // Same shared prefixed action as the open case. The socket message content arrives as
            // a String[].
            case ZWRTC_ZS_ON_MESSAGE: {
                Intent intent_zwrtc_zs_onMessage = new Intent();
                intent_zwrtc_zs_onMessage.setAction(ZWRTC_ZS_ON_MESSAGE_RESULT);
                Bundle bundle_zwrtc_zs_onMessage = new Bundle();
                String[] payload_zwrtc_zs_onMessage = (String[]) data;
                bundle_zwrtc_zs_onMessage.putStringArray(ZWRTC_ZS_ON_MESSAGE_RESULT, payload_zwrtc_zs_onMessage);
                intent_zwrtc_zs_onMessage.putExtras(bundle_zwrtc_zs_onMessage);
                sendAppBroadcast(context, intent_zwrtc_zs_onMessage);
                break;
            }

            case ZWRTC_ZS_ON_CLOSE: {
                Intent intent_zwrtc_zs_onClose = new Intent();
                intent_zwrtc_zs_onClose.setAction(ZWRTC_ZS_ON_CLOSE_RESULT);
                Bundle bundle_zwrtc_zs_onClose = new Bundle();
                String[] payload_zwrtc_zs_onClose = (String[]) data;
                bundle_zwrtc_zs_onClose.putStringArray(ZWRTC_ZS_ON_CLOSE_RESULT, payload_zwrtc_zs_onClose);
                intent_zwrtc_zs_onClose.putExtras(bundle_zwrtc_zs_onClose);
                sendAppBroadcast(context, intent_zwrtc_zs_onClose);
                break;
            }

            // This action has no "ZEBRA:" prefix, unlike its ZWRTC neighbours, so only this int
            // path produces it.
            case CALL_EVENT_MULTI_ALTERNATIVE_STREAM: {
                Intent intent_multi_alternative_stream = new Intent();
                intent_multi_alternative_stream.setAction(CALL_EVENT_MULTI_ALTERNATIVE_STREAM_RESULT);
                Bundle bundle_multi_alternative_stream = new Bundle();
                String[] payload_multi_alternative_stream = (String[]) data;
                bundle_multi_alternative_stream.putStringArray(CALL_EVENT_MULTI_ALTERNATIVE_STREAM_RESULT, payload_multi_alternative_stream);
                intent_multi_alternative_stream.putExtras(bundle_multi_alternative_stream);
                sendAppBroadcast(context, intent_multi_alternative_stream);
                break;
            }

            // Peer-to-peer counterparts of the socket cases. Their prefixed actions are shared
            // with the static path in the same way.
            case ZWRTC_P2P_ON_OPEN: {
                Intent intent_zwrtc_p2p_onOpen = new Intent();
                intent_zwrtc_p2p_onOpen.setAction(ZWRTC_P2P_ON_OPEN_RESULT);
                Bundle bundle_zwrtc_p2p_onOpen = new Bundle();
                String[] payload_zwrtc_p2p_onOpen = (String[]) data;
                bundle_zwrtc_p2p_onOpen.putStringArray(ZWRTC_P2P_ON_OPEN_RESULT, payload_zwrtc_p2p_onOpen);
                intent_zwrtc_p2p_onOpen.putExtras(bundle_zwrtc_p2p_onOpen);
                sendAppBroadcast(context, intent_zwrtc_p2p_onOpen);
                break;
            }

            case ZWRTC_P2P_ON_MESSAGE: {
                Intent intent_zwrtc_p2p_onMessage = new Intent();
                intent_zwrtc_p2p_onMessage.setAction(ZWRTC_P2P_ON_MESSAGE_RESULT);
                Bundle bundle_zwrtc_p2p_onMessage = new Bundle();
                String[] payload_zwrtc_p2p_onMessage = (String[]) data;
                bundle_zwrtc_p2p_onMessage.putStringArray(ZWRTC_P2P_ON_MESSAGE_RESULT, payload_zwrtc_p2p_onMessage);
                intent_zwrtc_p2p_onMessage.putExtras(bundle_zwrtc_p2p_onMessage);
                sendAppBroadcast(context, intent_zwrtc_p2p_onMessage);
                break;
            }

            case ZWRTC_P2P_ON_CLOSE: {
                Intent intent_zwrtc_p2p_onClose = new Intent();
                intent_zwrtc_p2p_onClose.setAction(ZWRTC_P2P_ON_CLOSE_RESULT);
                Bundle bundle_zwrtc_p2p_onClose = new Bundle();
                String[] payload_zwrtc_p2p_onClose = (String[]) data;
                bundle_zwrtc_p2p_onClose.putStringArray(ZWRTC_P2P_ON_CLOSE_RESULT, payload_zwrtc_p2p_onClose);
                intent_zwrtc_p2p_onClose.putExtras(bundle_zwrtc_p2p_onClose);
                sendAppBroadcast(context, intent_zwrtc_p2p_onClose);
                break;
            }

            // Shares its prefixed action with the static path, so PLACE_CALL_RESPONSE_RESULT
            // receivers may see a String[] from here or a Zebra from there.
            case PLACE_CALL_RESPONSE: {
                Intent intent_pcr = new Intent();
                intent_pcr.setAction(PLACE_CALL_RESPONSE_RESULT);
                Bundle bundle_pcr = new Bundle();
                String[] payload_pcr = (String[]) data;
                bundle_pcr.putStringArray(PLACE_CALL_RESPONSE_RESULT, payload_pcr);
                intent_pcr.putExtras(bundle_pcr);
                sendAppBroadcast(context, intent_pcr);
                break;
            }

            // The log lines on both sides of the send mark when the hangup broadcast was handed
            // off. sendBroadcast returns without waiting for receivers to run.
            case HANGUP_CALL: {
                Logger.debug("EventDispatcher: Sending Hangup Call");
                Intent intent_hangupCallMessage = new Intent();
                intent_hangupCallMessage.setAction(HANGUP_CALL_RESULT);
                Bundle bundle_hangupCallMessage = new Bundle();
                String[] payload_hangupCallMessage = (String[]) data;
                bundle_hangupCallMessage.putStringArray(HANGUP_CALL_RESULT, payload_hangupCallMessage);
                intent_hangupCallMessage.putExtras(bundle_hangupCallMessage);
                sendAppBroadcast(context, intent_hangupCallMessage);
                Logger.debug("EventDispatcher: Sending Hangup Call finished");
                break;
            }
        }
    }

    /**
     * Registers the receiver for exactly one action string. To hear several events, call this once
     * per action. Without a handler argument, onReceive runs on the main thread, so receivers must
     * keep their work short.
     */
    protected void _addListener(Context context, BroadcastReceiver receiver,
                                String intentFilter) {
        Logger.info("-->>>context used in register recceiver is" + context.toString());
        Logger.info("-->>>ADDLISTENER WAS CALLED AND A RECIEVER WAS REGISTERED for "+intentFilter + " "+receiver);
        // RECEIVER_NOT_EXPORTED exists only from API 33, so the flag-taking overload is used only
        // there. The flag keeps other apps' broadcasts of the same action from reaching the
        // receiver, which matches the package limit set when sending.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, new IntentFilter(intentFilter), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver,	new IntentFilter(intentFilter));
        }
    }

    /**
     * The context must be the one the receiver was registered with. Otherwise, and when the
     * receiver was never registered or was already removed, unregisterReceiver throws. The catch
     * swallows that, so the call returns silently and a receiver registered elsewhere stays
     * registered. The log line reads receiver.toString() outside the try, so a null receiver
     * throws there.
     */
    protected void _removeListener(Context context, BroadcastReceiver receiver) {
        Logger.info("-->>>context used in unregister recceiver is" + context.toString());
        Logger.info("-->>>REMOVELISTENER WAS CALLED AND A RECIEVER WAS UNREGISTERED for " + receiver.toString());
        try {
            context.unregisterReceiver(receiver);
        } catch (Exception e) {

        }
    }
}
