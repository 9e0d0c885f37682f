/*
 * Runs the signaling and media of a WebRTC audio or video call, either peer to peer or through the
 * MCU, from dialing or accepting through to teardown. The public call methods mostly store call
 * data in static fields and post a code to this Handler. Its handleMessage registers event
 * receivers and sends the place-call request from a worker thread. Once initializeMediaEngine and
 * onIceServers have built the peer connection, the observer classes trade SDP and candidates,
 * mostly as JSON encoded twice in Base64 and tracked by sdpoa_state. disconnectAndExit later
 * broadcasts WEBRTC_CLEAN_EVENT, and a one-shot receiver registered beforehand turns it into end,
 * reject or P2P/MCU switch handling.
 */
package com.obrinex.sdk.core;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;

import com.obrinex.sdk.configuration.ConfigManager;
import com.obrinex.sdk.configuration.SDKConstants;
import com.obrinex.sdk.configuration.SettingItemNames;
import com.obrinex.sdk.configuration.UserConstants;
import com.obrinex.sdk.view.ObrinexRemoteViewManager;
import com.obrinex.sdk.view.ObrinexVideoRenderer;
import com.obrinex.sdk.view.ObrinexVideoStreamsView;
import com.obrinex.sdk.webrtc.AppRTCClient;
import com.obrinex.sdk.webrtc.GAEChannelClient;
import com.obrinex.sdk.webrtc.ObrinexPeerConnectionFactory;
import com.obrinex.sdk.webrtc.ObrinexVideoCapturer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * A lazily created singleton Handler. The placeCall, accept, reject and end methods post message
 * codes to cm, and handleMessage runs each step on the looper cm was built on. It also receives
 * the ICE server list from AppRTCClient through onIceServers. Much of the call state sits in
 * static fields, so every reference to the class sees the same values.
 */
public class CallManager extends Handler implements AppRTCClient.IceServersObserver {
	/**
	 * Captured once, when the singleton is built. Most receiver registrations, broadcasts and
	 * event dispatches below go through this context.
	 */
	Context context = ConnectionManager.getCurrentContext();
	ConfigManager settings = ConfigManager.getInstance();
	// CONNECTION TYPE METHOD SET UP
	String HTTP_POST = "POST";
	/**
	 * Set by INCOMING_CALL when the caller's address list has an om:S or wrtc: entry. ACCEPT_CALL
	 * reads it to choose P2P, and ProcessEndCall resets it unless a second call is ending.
	 */
	boolean foundP2PAddress = false;
	/**
	 * True when an incoming call arrives while ICE is already CONNECTED. ACCEPT_CALL then keeps
	 * the existing room connection, and ProcessEndCall and the wake-failure receiver treat the end
	 * as the second call's.
	 */
	boolean isSecondCall = false;
	/**
	 * ProcessEndCall clears it when a second call ends. The end receiver then keeps the call
	 * listeners once and sets it back to true.
	 */
	boolean isRemoveListeners = true;
	/**
	 * P2P message zebras that the before-call receiver holds while AppRTCClient is not yet a
	 * channel client. clearMessageZebras re-dispatches and empties them.
	 */
	private ArrayList<Zebra> messageZebras = new ArrayList<Zebra>();
	/**
	 * Marks a teardown that is a P2P/MCU switch rather than a real end. The switch receiver
	 * reconnects on the other path, and onAddStream clears the flag once remote media arrives
	 * again.
	 */
	public boolean notFullCallClear = false;
	/**
	 * Taken from a server-redirect zebra with mcu=false. onAddStream echoes it in the
	 * SERVER_REDIRECT_STATUS OK it sends after P2P media arrives, then empties it.
	 */
	public String command_id = "";
	/**
	 * Label of the remote stream drawn full size. onAddStream and removeScreenShare use it to find
	 * the main track in remoteRendersMap.
	 */
	private String videoStreamId = "";
	/**
	 * The ssStreamID of the last accepted remote offer, or null. A later offer or
	 * RENEGOTIATE_OFFER without one removes the share recorded here.
	 */
	private String screenShareId = null;
	/**
	 * Remote video tracks keyed by stream label. A path switch replaces it with an empty map, and
	 * so does onAddStream on the MCU path for every added stream, so only P2P calls hold more than
	 * one entry.
	 */
	private HashMap<String, VideoTrack> remoteRendersMap = new HashMap<String, VideoTrack>();
	private SDPObserver sdpObserver = null;
	/**
	 * Progress of the current offer/answer exchange. sendOfferSDP acts only in INVALID,
	 * ANSWER_RECEIVED or ANSWER_SENT, and sendAnswerSDP only in OFFER_RECEIVED. onMessage ignores
	 * a remote offer or answer while the state is OFFER_RECEIVED or ANSWER_RECEIVED.
	 */
	private enum SDPOA_STATE { SDPOA_STATE_INVALID, SDPOA_STATE_OFFER_SENT, SDPOA_STATE_ANSWER_RECEIVED, SDPOA_STATE_OFFER_RECEIVED, SDPOA_STATE_ANSWER_SENT };
	/**
	 * disconnectAndExit sets it back to INVALID. So does an offer or answer attempted while there
	 * is no peer connection.
	 */
	private SDPOA_STATE sdpoa_state = SDPOA_STATE.SDPOA_STATE_INVALID;
	private PCObserver pcObserver = null;
	private GAEChannelClient.MessageHandler gaeHandler = null;
    private AppRTCClient zrtcClient = null;
	private static boolean factoryStaticInitialized;
    private PeerConnection pc;
    /**
     * Remote ICE candidates held until onSetSuccess drains them into pc. After draining the field
     * is null, and later candidates go straight to pc. disconnectAndExit puts a fresh empty list
     * back for the next call.
     */
    private LinkedList<IceCandidate> queuedRemoteCandidates = new LinkedList<IceCandidate>();
    private VideoRenderer.Callbacks remoteRendererCallback;
    private VideoRenderer.Callbacks remoteRendererCallback2;
    private VideoRenderer.Callbacks localRendererCallback;
    private VideoRenderer remoteVideoRenderer;
    /**
     * Static so that the delayed cleanup in disconnectAndExit can dispose it. It is null when the
     * camera source could not be created.
     */
    public static VideoSource videoSource;
    /**
     * Built by initializeMediaEngine and passed to every createOffer and createAnswer. It is null
     * after deInitializeMediaEngine.
     */
    public static MediaConstraints sdpMediaConstraints;
    private long lastCandidateReceivedTime = 0;
    private CountDownTimer candidateRecvCT = null;
    /**
     * The local stream built in onIceServers. setMuteCam and setMuteMic toggle its first tracks,
     * and disconnectAndExit drops it.
     */
    private MediaStream globalMediaStream = null;
    /**
     * Id of the P2P peer from the last subscriber message. P2P offers, answers and candidate
     * batches are addressed to it.
     */
    private String p2pRemoteSubscriberId = null;
	public static String chatSessionId = "";
    private ObrinexRemoteViewManager mRemoteVideoView;
    static String remotePartyName = "";
    /**
     * Either UserConstants.VIDEO_CALL or VOICE_CALL, and -1 before any call. It decides the offer
     * constraints, whether a local video track is made, and how many candidates the MCU offer
     * waits for.
     */
    static int callType = -1;
    /**
     * When true, ProcessEndCall also disconnects from the server once, on uiThreadExecutor, and
     * then clears the flag.
     */
    private boolean _disconnectAtEnd = false;
    /**
     * Consumed by the next createPlaceCallUrl, which sends it as arg1 and sets it back to null.
     */
    private String _customSipHeader = null;
    /**
     * Bound to the looper of the thread that ran initializeMediaEngine. The observer callbacks
     * post their work here, so SDP and candidate handling run on one thread. It is null outside a
     * call.
     */
    private Handler uiThreadExecutor = null;
    private ObrinexVideoRenderer localRenderer = null;
    
    private ObrinexVideoRenderer.ObrinexVideoCallbacks localVideoCallbacks = null;
    private ObrinexVideoRenderer.ObrinexVideoCallbacks remoteVideoCallback = null;
    /**
     * Local candidates counted per media line while the MCU offer waits. disconnectAndExit sets
     * both back to zero.
     */
    private int current_batch_count_audio = 0;
    private int current_batch_count_video = 0;

    /**
     * JSON strings of local P2P candidates waiting to be sent in groups of
     * MAX_CANDIDATE_GROUP_LIMIT.
     */
    private ArrayList<String> candidateBatchArray = new ArrayList<String>();

    /**
     * Chunk size for reading HTTP replies. A read shorter than this ends each read loop.
     */
    public static final int BYTE_LENGTH = 256;
	private ObrinexPeerConnectionFactory factory;
	
	/**
	 * The single instance. The public call methods post to it, so getInstance must have run before
	 * any placeCall, accept, reject or endCall.
	 */
	static CallManager cm = null;
	/**
	 * Built by createPlaceCallUrl; ProcessEndCall rebuilds endCallURL before using it.
	 */
	static String placeCallUrl = "", endCallURL = "";
	/**
	 * placeCall resets isP2P to true every time, and INCOMING_CALL or setP2PStatus may clear it.
	 * isP2PDialed keeps the flag the caller passed.
	 */
	static boolean isP2P = true, isP2PDialed = false;
	/**
	 * The call destination: a P2P address or room id, or the MCU shadow address built in
	 * INCOMING_CALL.
	 */
	static String callURL = "";
	/**
	 * The line number handed to the zmtel accept in ACCEPT_CALL.
	 */
	private static String acceptLineNumber = "";
	/**
	 * The line part of the dialed contact, placed into the outgoing destination.
	 */
	private static String calledLineNumber = "";
	Intent intent;
	
	static PendingIntent pendingIntentOutgoing = null;

	/**
	 * Lets the redirect receiver act on one redirect at a time. updateSRStatus, called from
	 * onAddStream, clears it, and so does the end-call thread.
	 */
	private static boolean isSRInProgress = false;
	
	private static boolean isMediaResumeInProgress = false;
	private static boolean isRegistered = false;
	private static int login_retry_count = 0;
	
	/**
	 * One candidate per media line is enough before the MCU offer is sent.
	 */
	private static int MAX_OFFER_CANDIDATE_COUNT = 1;
	/**
	 * P2P candidates leave in groups of this size.
	 */
	private static int MAX_CANDIDATE_GROUP_LIMIT = 4;
	
	/**
	 * Handler's no-argument constructor binds to the calling thread's Looper. The first
	 * getInstance call must therefore come from a thread that has one, and every posted call step
	 * runs there.
	 */
	CallManager() {
		
	}
	
	/**
	 * Creates cm on first use; later calls return the same object.
	 */
	public static CallManager getInstance() {
		if (cm == null) {
			cm = new CallManager();
		}

		return cm;
	}
	
	/**
	 * Splits contacts at its last '#' into party name and line number, stores the call in static
	 * fields and posts OUTGOING_CALL; dialing continues in handleMessage. For "alice#2" the name
	 * is "alice" and the line "2". For "alice", or for "#2" whose only '#' is at index 0, the
	 * whole text is the name and the line is "1". An empty string does nothing.
	 */
	public void placeCall(final int call_type, final String contacts, String chat_session_id, String call_Id, boolean isP2P, PendingIntent pendingIntent) {
		if (contacts.length() == 0){
			return;
		}
		
		if (contacts.lastIndexOf("#") > 0){
			remotePartyName = contacts.substring(0, contacts.lastIndexOf("#"));
			calledLineNumber = contacts.substring(contacts.lastIndexOf("#") + 1);
		}
		else{
			remotePartyName = contacts;
			calledLineNumber = "1";
		}
		
		Logger.info("calledLineNumber: " + calledLineNumber);
		chatSessionId = chat_session_id;
		pendingIntentOutgoing = pendingIntent;
		callType = call_type;
		// The caller's flag survives only in isP2PDialed; createPlaceCallUrl reads isP2P, which
		// starts at true for every dial.
		isP2PDialed = isP2P;
		CallManager.isP2P = true;
		cm.sendEmptyMessage(SDKConstants.OUTGOING_CALL);
	}
	
	/**
	 * The flag is set after the message has been posted; it is read later, by ProcessEndCall.
	 */
	public void placeCall(final int call_type, final String destination, boolean disconnectAtEnd)
	{
		placeCall (call_type, destination, "", "", true, null);
		_disconnectAtEnd = disconnectAtEnd;
	}

	/**
	 * The header is read once, by the createPlaceCallUrl that the posted OUTGOING_CALL starts.
	 */
	public void placeCall(final int call_type, final String destination, boolean disconnectAtEnd, String customSipHeader)
	{
		placeCall (call_type, destination, "", "", true, null);
		_disconnectAtEnd = disconnectAtEnd;
		_customSipHeader = customSipHeader;
	}

	/**
	 * Resets the flag, so an earlier disconnect request does not carry over to this call.
	 */
	public void placeCall(final int call_type, final String destination)
	{
        placeCall (call_type, destination, "", "", true, null);
		_disconnectAtEnd = false;
	}
	
	/**
	 * Asks the server synchronously whether roomId can be dialed, so it blocks the calling thread.
	 * A missing or empty reply leaves the result true. Error code "0" and the _618 code accept the
	 * room, and the _619 to _624 codes reject it. Each coded case stores its message under
	 * check_room_error_msg. When the reply parses, its destination and voiceonly keys are saved as
	 * room_destination and isVoiceCall.
	 */
	public boolean checkIfValidRoom(String roomId){
		boolean retval = true;
        Zebra zeb = new Zebra(ConnectionManager.getDyanmicUsername() , ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString(),"com.requestec.smg.apps.zcontact.bookable.BookableZebra#checkRoom");
        zeb.setZEventKeyValue("dialled" , roomId);
        String[] sendZebraResponse = ConnectionManager.sendZebratoCLSSync(zeb);
		
		if (sendZebraResponse != null && sendZebraResponse.length > 0) {
			if (sendZebraResponse[0] != null && !sendZebraResponse[0].equals("")) {
				// If the Error code is 0 in the Zebra, then the dialled string is a valid room and can be called
				if (sendZebraResponse[0].contains("error_code=\"0\"")) {
					retval = true; 
				}
				else if(sendZebraResponse[0].contains(UserConstants.OBRINEX_CHECK_ROOM_ERROR_CODE_618)) {
					retval = true;
					ConfigManager.getInstance().setUserParam("check_room_error_msg", UserConstants.OBRINEX_CHECK_ROOM_ERROR_CODE_MSG_618);
				}
				else if(sendZebraResponse[0].contains(UserConstants.OBRINEX_CHECK_ROOM_ERROR_CODE_619)) {
					retval = false;
					ConfigManager.getInstance().setUserParam("check_room_error_msg", UserConstants.OBRINEX_CHECK_ROOM_ERROR_CODE_MSG_619);
				}
				else if(sendZebraResponse[0].contains(UserConstants.OBRINEX_CHECK_ROOM_ERROR_CODE_620)) {
					retval = false;
					ConfigManager.getInstance().setUserParam("check_room_error_msg", UserConstants.OBRINEX_CHECK_ROOM_ERROR_CODE_MSG_620);
				}
				else if(sendZebraResponse[0].contains(UserConstants.OBRINEX_CHECK_ROOM_ERROR_CODE_621)) {
					retval = false;
					ConfigManager.getInstance().setUserParam("check_room_error_msg", UserConstants.OBRINEX_CHECK_ROOM_ERROR_CODE_MSG_621);
				}
				else if(sendZebraResponse[0].contains(UserConstants.OBRINEX_CHECK_ROOM_ERROR_CODE_622)) {
					retval = false;
					ConfigManager.getInstance().setUserParam("check_room_error_msg", UserConstants.OBRINEX_CHECK_ROOM_ERROR_CODE_MSG_622);
				}
				else if(sendZebraResponse[0].contains(UserConstants.OBRINEX_CHECK_ROOM_ERROR_CODE_623)) {
					retval = false;
					ConfigManager.getInstance().setUserParam("check_room_error_msg", UserConstants.OBRINEX_CHECK_ROOM_ERROR_CODE_MSG_623);
				}
				else if(sendZebraResponse[0].contains(UserConstants.OBRINEX_CHECK_ROOM_ERROR_CODE_624)) {
					retval = false;
					ConfigManager.getInstance().setUserParam("check_room_error_msg", UserConstants.OBRINEX_CHECK_ROOM_ERROR_CODE_MSG_624);
				}
			}
			
			// The reply is parsed whatever its error code, so destination and voice-only data are
			// stored even for a rejected room.
			Zebra z = Zebra.ParseZEBRAMessage(sendZebraResponse[0]);
			Logger.debug("parsedLocateZebraResponse:\n" + (z != null ? z.toXML().toString() : null));
			
			if(z != null) {
				String destination = z.getZEventKeyValue("destination");
				String voiceonly = z.getZEventKeyValue("voiceonly");
				
				if(destination != null) {
					ConfigManager.getInstance().setUserParam("room_destination", destination);
				}
				
				// Any voiceonly value other than exactly "true", including a missing key, stores
				// "false".
				if("true".equals(voiceonly)) {
					ConfigManager.getInstance().setUserParam("isVoiceCall", "true");
				}
				else {
					ConfigManager.getInstance().setUserParam("isVoiceCall", "false");
				}
			}
			
		}
		
		return retval;
	}
	
	/**
	 * Tears the media down at once, then posts END_CALL. Its handler registers the cleanup
	 * receiver and calls disconnectAndExit again, which then finds pc already null.
	 */
	public void endCall() {
		disconnectAndExit();
		cm.sendEmptyMessage(SDKConstants.END_CALL);
	}
	
	/**
	 * Stores the line for the zmtel accept and posts ACCEPT_CALL. The accept itself runs in
	 * handleMessage.
	 */
	private void acceptCall(final String callType, String lineNumber) {
		acceptLineNumber = lineNumber;
		cm.sendEmptyMessage(SDKConstants.ACCEPT_CALL);
	}
	
	/**
	 * Only posts REJECT_CALL. The teardown and the state-handler reject happen in handleMessage
	 * and in the reject receiver.
	 */
	public void rejectCall() {
		cm.sendEmptyMessage(SDKConstants.REJECT_CALL);
	}
	
	private void callMCU() {
   }
	
	/**
	 * Runs on the looper cm was built on and branches on the message code. Blocking HTTP steps are
	 * pushed onto new threads so this looper is not held.
	 */
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);

		switch(msg.what)
		{
			//Accept incoming call
			case SDKConstants.ACCEPT_CALL:
			{
				Logger.info("-->>---INSIDE SDKConstants.INCOMING_ACCEPT");

				// Send zmtel command accept to ZCLS to unhold the call with Peer
				ObrinexStateHandler.getInstance().zmtelAcceptCall(acceptLineNumber);
				
				// If the events have a new obrinex server then we set zenonserver param to the new server
				Zebra z1 = ConnectionManager.getIncomingCallZebra();
				// A zenonserver key in the incoming-call zebra moves polling to that server before
				// the place-call thread starts. That thread's createPlaceCallUrl reads the poll
				// server.
				if(z1 != null)
				{
					String newzenonserver = z1.getZEventKeyValue("zenonserver");
					if(newzenonserver != null && !newzenonserver.equals(""))
					{
						Logger.info("New Obrinex Server is not null or blank: " + newzenonserver);
						ConnectionManager.setPollServer(newzenonserver);
						ConnectionManager.setZSSwitchStatus(true);
					}
					else
						Logger.info("New Obrinex Server is null or blank");
				}
					
				// The place-call POST blocks, so it runs off the handler thread, as for an outgoing call.
				new Thread(new Runnable() {
					public void run() {
						createPlaceCallUrl(false);
						sendPlaceCalltoZS();
					}
				}).start();
				// For a second call the existing room connection stays; only the place-call
				// request above is sent.
				if(!isSecondCall) 
				{
					ConnectionManager.dispatchEvent(EventDispatcher.ACTION_OUTGOING, null, this.context);
					// P2P needs a non-empty callURL and a recognised om:S or wrtc: entry found by
					// INCOMING_CALL. Otherwise the room is joined on the MCU path.
					if (callURL != null && !callURL.equals("") && foundP2PAddress) {
						ConnectionManager.p2pPlaced(true);
						ConfigManager.getInstance().setUserParam("roomID", callURL);
						AppRTCClient.getInstance().connectToRoom("");
					} else {
						ConnectionManager.p2pPlaced(false);
						AppRTCClient.getInstance().connectToRoom("");
					}
				}
				break;
			}
			//Reject incoming call
			case SDKConstants.REJECT_CALL:
			{
				// Registered before disconnectAndExit, because its delayed WEBRTC_CLEAN_EVENT
				// broadcast is what this receiver waits for. The receiver unregisters itself on
				// first delivery.
				context.registerReceiver(mHandleWebRTCClearedCallReject, new IntentFilter("WEBRTC_CLEAN_EVENT"));
				disconnectAndExit();
				break;
			}
			case SDKConstants.END_CALL:{
				// Same order as the reject case. Here the receiver runs the full end-call cleanup.
				context.registerReceiver(mHandleWebRTCClearedCallEnd, new IntentFilter("WEBRTC_CLEAN_EVENT"));
				disconnectAndExit();
				break;
			}
			case SDKConstants.OUTGOING_CALL:{
				Logger.info("-----INSIDE SDKConstants.OUTGOING_CALL");
				// Four receivers are registered for the outgoing call. The before-call P2P handler
				// holds early P2P messages until the channel client exists.
				EventManager.addListener(context,mMCUDISCONNECT_HANDLER, "MCUDISCONNECT_RESULT");
				EventManager.addListener(context, mZENONWAKE_FAIL_HANDLER, EventDispatcher.ZENONWAKE_FAIL_RESULT);
				EventManager.addListener(context, mSERVER_REDIRECT_HANDLER, "SERVER_REDIRECT_RESULT");
				EventManager.addListener(context, getInstance().mP2P_ON_MESSAGE_BEFORE_CALL_HANDLER, "ZEBRA:ZWRTC_P2P_ON_MESSAGE");
				// This thread runs the place-call build, the POST and the roomID update in
				// sequence, because sendPlaceCalltoZS runs its work on the calling thread.
				new Thread(new Runnable() {
					public void run() {
						createPlaceCallUrl(true);
						sendPlaceCalltoZS();
						// roomID is the text between the first and second colons of this device's
						// own P2P address. For example, "wrtc:u1svc" gives "u1svc".
						ConfigManager.getInstance().setUserParam("roomID", CallManager.getP2PAddress().split(":")[1]);
					}
				}).start();
				break;
			}
			case SDKConstants.INCOMING_CALL:
			{
				Logger.info("-----INSIDE SDKConstants.INCOMING_CALL");
				String name = "";
				String chat_session_id = "";

				Logger.info("-----Fetching LineNumber from ZComm");

				// Reads the zebra stored for the incoming call. Its keys are read directly, so it
				// must be present when INCOMING_CALL is posted.
				Zebra z = ConnectionManager.getIncomingCallZebra();
				chat_session_id = z.getZEventKeyValue("chat_session_id");
				
				String contactaddress = z.getZEventKeyValue("contactaddress");
				String contacttype = z.getZEventKeyValue("contacttype");
				String contactID = z.getZEventKeyValue("contactid");
				name = z.getZEventKeyValue("contactname");
				String avatarId = z.getZEventKeyValue("avatar_id");

				if (chat_session_id == null){
					chat_session_id = "";
				}
				
				if (name == null){
					name = "";
				}

				this.chatSessionId = chat_session_id;

				// Any type other than VIDEO, in any letter case, is taken as a voice call.
				if (z.getZEventKeyValue("type").equalsIgnoreCase("VIDEO")){
					this.callType = UserConstants.VIDEO_CALL;
				}
				else {
					this.callType = UserConstants.VOICE_CALL;
				}

				remotePartyName = name;
				Logger.info("Calltype: " + this.callType);

				//*** For WEBRTC : We need to set the CallerP2PAddress even if the Accept is not pressed
				Logger.info("getGlobalP2PAddressfromZebra: " + Zebra.getGlobalP2PAddressfromZebra());
				// A global P2P address that is already set is kept. The zebra's callerP2PAddress
				// is used only when none is set.
				if (Zebra.getGlobalP2PAddressfromZebra() == null){
					Zebra.setGlobalP2PAddressfromZebra(z.getZEventKeyValue("callerP2PAddress"));
					if (Zebra.getGlobalP2PAddressfromZebra() == null) {
						//we cannot do a P2P Call
						setP2PStatus(false);
					}
				}

				if (Zebra.getGlobalP2PAddressfromZebra() != null) {
					String addr = Zebra.getGlobalP2PAddressfromZebra();
					Logger.info("-----inside VideoScreen setting the p2p address----" + addr);
					if (!addr.equals("")) {
						// Takes the first comma-separated entry with a known prefix. "spirit:" is
						// stripped without marking P2P, "om:S" keeps the S and marks P2P, and
						// "wrtc:" is stripped and marks P2P. For "sip:x, wrtc:abc" the second
						// token gives "abc" with foundP2PAddress true. If no entry matches, the
						// last token is used as it is.
						StringTokenizer st = new StringTokenizer(addr, ",");
						while(st.hasMoreTokens()) {
							addr = st.nextToken();
							if (addr.contains("spirit")) {
								addr = addr.replace("spirit:", "");
								addr = addr.trim();
								break;
							} else if (addr.contains("om:S")) {
								addr = addr.replace("om:S", "S");
								addr = addr.trim();
								foundP2PAddress = true;
								break;
							} else if (addr.contains("wrtc:")) {
								addr = addr.replace("wrtc:", "");
								addr = addr.trim();
								foundP2PAddress = true;
								break;
							}
						}

						callURL = addr;
					}
					else{
						// An empty address falls back to the MCU: the shadow name, '@', the poll
						// server host without its port, then the MCU port. A poll server "H:8080"
						// gives "shadow@H:" followed by that port.
						callURL = getMCUShadowString() + "@" + ConnectionManager.getPollServer().split(":")[0]+":"+ConnectionManager.getMCUPort();
					}
					// A call arriving while ICE is already connected counts as a second call,
					// which ACCEPT_CALL and ProcessEndCall handle differently.
					if (pc != null && pc.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED) {
						isSecondCall = true;
					}
					Logger.info("Setting callURL: " + callURL);
					
					// With no usable destination or no recognised P2P entry, the call is marked
					// non-P2P before createPlaceCallUrl reads the flag.
					if((callURL == null || callURL.equals("")) || !foundP2PAddress){
						setP2PStatus(false);
					}
				}

				// Incoming calls register only these three receivers; the before-call P2P handler
				// is used for outgoing calls only.
				ConnectionManager.dispatchEvent(EventDispatcher.ACTION_INCOMING, z, this.context);
				EventManager.addListener(this.context,mMCUDISCONNECT_HANDLER, "MCUDISCONNECT_RESULT");
				EventManager.addListener(this.context, mZENONWAKE_FAIL_HANDLER, EventDispatcher.ZENONWAKE_FAIL_RESULT);
				EventManager.addListener(this.context, mSERVER_REDIRECT_HANDLER, "SERVER_REDIRECT_RESULT");
				break;

			}
		}
	}
	
	/**
	 * Starts a fresh renderer map and rejoins the room on the P2P path. The switch receiver calls
	 * it after a partial clear from the MCU.
	 */
	public void convertFromMCUToP2P() {
    	Logger.debug("Entering convertFromMCUToP2P");
    	remoteRendersMap = new HashMap<String, VideoTrack>();
    	ConnectionManager.p2pPlaced(true);
    	AppRTCClient.getInstance().connectToRoom("");
	}
    
    /**
     * Starts a fresh renderer map and rejoins the room on the MCU path. The switch receiver and
     * GAEHandler.onError use it.
     */
    public void convertFromP2PToMCU() {
    	Logger.debug("Entering convertFromP2PToMCU");
    	remoteRendersMap = new HashMap<String, VideoTrack>();
    	ConnectionManager.p2pPlaced(false);
    	AppRTCClient.getInstance().connectToRoom("");
	}
	
	/**
	 * Builds placeCallUrl and endCallURL from the poll server, user, service and session id, and
	 * puts an XML place-call zebra into the content parameter. Outgoing calls carry the dialed
	 * destination and chat session. Incoming ones carry the call token from the state handler
	 * instead.
	 */
	private void createPlaceCallUrl(boolean isOutgoing) {
		String userName = ConnectionManager.getDyanmicUsername();
		Logger.info("-----applicationHandler.getPollServer() is" + ConnectionManager.getPollServerWithProtocol());
		String[] serverName = ConnectionManager.getPollServer().split(":");
		String sessionId = ConnectionManager.getSessionId();
		String serverHost = serverName[0];
		placeCallUrl = ConnectionManager.getPollServerWithProtocol() + "/zmobile3/"
				+ "?username=" + userName + "&service=" + ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString()
				+"&sessionid="+ sessionId + "&comm=placecall";
		
		// Creating the zebra
		Zebra zeb = new Zebra(userName , ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString(), ConnectionManager.getZSZebraHandler() + "#placeCall");
		// Fixed capabilities sent on every call: 320x240 caller video, the listed audio and video
		// codecs, and an empty download limit.
		zeb.setZEventKeyValue("callerVideoWidth", "320");
		zeb.setZEventKeyValue("callerVideoHeight", "240");
		zeb.setZEventKeyValue("callerAudioCodecs", "opus,silk,speex,isac,g711");
		// The custom header goes out with one place call only.
		if (_customSipHeader != null) {
			zeb.setZEventKeyValue("arg1", _customSipHeader);
			_customSipHeader = null;
		}
		zeb.setZEventKeyValue("callerVideoCodecs", "VP8,H264");
		zeb.setZEventKeyValue("client", "mobilertc");
		zeb.setZEventKeyValue("callerMaxDownload", "");
		if(!isOutgoing){
			zeb.setZEventKeyValue("callToken", ObrinexStateHandler.getInstance().getCallToken());
		}
		
		if (callType == UserConstants.VIDEO_CALL){
			Logger.info("setting call type to video");
			zeb.setZEventKeyValue("type", "VIDEO");
			if(isOutgoing){
				// The name separator is sent literally as "%23", while the line number follows a
				// plain '#'; the whole XML is URL-encoded again below. For "alice" on line "2"
				// this gives "VIDEODIAL%23alice#2".
				zeb.setZEventKeyValue("destination","VIDEODIAL%23"+remotePartyName+"#"+calledLineNumber);
			}
		} else {
			Logger.info("setting call type to voice");
			zeb.setZEventKeyValue("type", "VOICE");
			if(isOutgoing){
				zeb.setZEventKeyValue("destination","VOICEDIAL%23"+remotePartyName+"#"+calledLineNumber);
			}
		}
		
		// This device's own address from getP2PAddress, sent whether or not the call is P2P.
		zeb.setZEventKeyValue("callerp2pAddress", getP2PAddress());

		if (isP2P) {
			zeb.setZEventKeyValue("isP2P", "true");
		}
		else {
			zeb.setZEventKeyValue("isP2P", "false");
		}
		
		if(isOutgoing){
			// If there is an associated chat session, send it in the zebra
			if (chatSessionId != null && !chatSessionId.equals("")){
				zeb.setZEventKeyValue("chat_session_id", chatSessionId);
			}
			else{
				zeb.setZEventKeyValue("chat_session_id", "");
			}
		}
		
		// Built here with the same session as the place call; ProcessEndCall rebuilds it later
		// from the then-current values.
		endCallURL = ConnectionManager.getPollServerWithProtocol() + "/zmobile3/"
				+ "?username=" + userName + "&service=" + ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString()
				+"&sessionid="+ sessionId + "&comm=endcall"; // generating the url for disconnecting the video call
		
		// The single-argument URLEncoder.encode is deprecated and encodes with the platform
		// default charset.
		placeCallUrl = placeCallUrl + "&content=" + URLEncoder.encode(zeb.toXML());
	}
	
	/**
	 * Replays the P2P messages held before the call, in arrival order, and empties the list.
	 */
	public void clearMessageZebras () {
		if ((messageZebras!=null) && (!messageZebras.isEmpty())) {
			// The before-call receiver is removed first; otherwise it would catch the
			// re-dispatched messages and queue them again.
			EventManager.removeListener (context, mP2P_ON_MESSAGE_BEFORE_CALL_HANDLER);
			for (int i=0; i<messageZebras.size(); i++) {
				EventManager.dispatchEvent2("ZEBRA:ZWRTC_P2P_ON_MESSAGE", messageZebras.get(i), context);
			}
			messageZebras.clear();
		}
	}

	/**
	 * POSTs placeCallUrl with an empty body, trying up to five times while no response stream
	 * comes back, and only logs the reply lines.
	 */
	private void sendPlaceCalltoZS() {
		Thread makeCall = new Thread() {
			@SuppressWarnings("deprecation")
			public void run() {
				InputStream is = null;
				StringBuilder sb = new StringBuilder();
				short readcount = 0; 
				byte[] b = new byte[BYTE_LENGTH];
				
				try {
					Logger.info("-->> placeCallUrl :: " + placeCallUrl);
					int req_count = 5; 
					
					// Retries only when httpPostConnection returns null. An IOException skips the
					// retries and goes to the catch below.
					while(req_count > 0 && is == null) {
						is = httpPostConnection(placeCallUrl, "");
	                    req_count--;
					}
					if(is != null) {
						sb = new StringBuilder();
						// Reads 256-byte chunks and stops after the first shorter read. A 600-byte
						// reply arriving in full chunks is read as 256, 256 and then 88 bytes.
						while ((readcount = (short) is.read(b)) != 0) {
							sb.append(new String(b, 0, readcount));

							if(readcount < BYTE_LENGTH)
								break;
						}
						is.close();

	
						String[] responseLines = sb.toString().split("\n"); // Split content to each
																			// line

						for (int i = 0; i < responseLines.length; i++) {
							Logger.info(i + " :: " + responseLines[i]);
						}
					}
					else{
						// After five failed attempts the incoming-call flag and the global P2P
						// address are cleared. The next INCOMING_CALL then takes the caller
						// address from its own zebra.
						Logger.info("Connection problem with server, Try again later");
						Logger.info("Got HTTP exception in placecall(callURL), ending Video Call");

						ObrinexStateHandler.getInstance().setIncomingCallStatus(false);
						if (Zebra.getGlobalP2PAddressfromZebra() != null) {
							Zebra.setGlobalP2PAddressfromZebra(null);
						}
					}

				} catch (IOException e) {
					// An I/O failure during the exchange ends the call through ProcessEndCall.
					Logger.error("Exception :" + e.getMessage());
					ProcessEndCall();
				} catch(StringIndexOutOfBoundsException e) {
					Logger.info("Index Out of bounds exception");
				}
			}
		};

		// Runs synchronously on the calling thread
		makeCall.run();
	}
		
	/**
	 * Reports the finished call with its end reason, duration and media type. The request is
	 * asynchronous, and h receives the reply.
	 */
	public void sendLogCallDataZebra(String endReason, String duration, String mediaType, Handler h) {
		Zebra logCallDataZebra = new Zebra(ConnectionManager.getDyanmicUsername(), ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString(), "com.requestec.smg.zebra.Gateway#log_call_data");
		
		// Setting the media param as p2p or rtp based on whether the callURL contains the shadowId
		if (callURL != null && callURL.contains(getMCUShadowString()+ "@")) {
			logCallDataZebra.setZEventKeyValue("media", "rtp");
		}
		else{
			logCallDataZebra.setZEventKeyValue("media", "p2p");
		}
		
		logCallDataZebra.setZEventKeyValue("bw_up", "Android");
		logCallDataZebra.setZEventKeyValue("end_reason", endReason);
		logCallDataZebra.setZEventKeyValue("duration", duration);
		logCallDataZebra.setZEventKeyValue("type", mediaType);
		logCallDataZebra.setZEventKeyValue("uid", "");
		ConnectionManager.sendZebratoCLS(logCallDataZebra, h);
	}
	
	/**
	 * Finishes a call on the server side. It disconnects from the server if _disconnectAtEnd asked
	 * for it, POSTs comm=endcall on a new thread, sends the END_CALL zebra and resets the
	 * second-call flags. It posts to uiThreadExecutor, so it must run before
	 * deInitializeMediaEngine nulls that field, as the end receiver orders it.
	 */
	private void ProcessEndCall() {
		Runnable r = new Runnable() {
			public void run() {
				
				Logger.debug("Inside ProcessEndCall : _disconnectAtEnd = " + _disconnectAtEnd);
				
				if (_disconnectAtEnd) {
					ConnectionManager.disconnectZS();
					_disconnectAtEnd = false;
				}
			}
		};
		// The disconnect runs on the executor's thread, after the work already queued there.
		uiThreadExecutor.post(r);
		
		// Rebuilt rather than reused, so the request uses the poll server and session id current
		// at the end of the call.
		endCallURL = ConnectionManager.getPollServerWithProtocol() + "/zmobile3/"
					 + "?username=" + ConnectionManager.getDyanmicUsername() + "&service=" + ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString()
					 + "&sessionid="+ ConnectionManager.getSessionId() + "&comm=endcall"; // generating the url for disconnecting the video call
		
		Thread endCall = new Thread() {
			@Override
			public void run() {
				try {
					
					// The P2P flag and the redirect guard are cleared on the worker thread, before
					// the end-call request is sent.
					ConnectionManager.p2pPlaced(false);
					
					if(isSRInProgress) {
						isSRInProgress = false;
					}

					if (endCallURL != null) {
						Logger.info("----- endCallURL " + endCallURL);
						
						byte b[] = new byte[BYTE_LENGTH];
						short readcount = 0;

						InputStream is = httpPostConnection(endCallURL, "");
						if(is != null) {
							StringBuilder sb = new StringBuilder();

								// Same short-read loop as the place call, except that a negative
								// count is never appended.
								while ((readcount = (short) is.read(b)) != 0) {
									Logger.info("----- String Size " + readcount);
									if (readcount > 0)
										sb.append(new String(b, 0, readcount));
									Logger.info("msg :: " + new String(b));

									if(readcount < BYTE_LENGTH)
										break;
								}
								is.close();
						}
						else{
							Logger.info("Connection problem with server, Try again later");
							Logger.info("Got HTTP exception in placecall(onTerminated), ending Video Call");

							ObrinexStateHandler.getInstance().setIncomingCallStatus(false);
							if (Zebra.getGlobalP2PAddressfromZebra() != null) {
								Zebra.setGlobalP2PAddressfromZebra(null);
							}
						}
					}
				} catch (IOException e) {
					Logger.info(e.getMessage());
					Logger.info("Got HTTP exception in placecall(onTerminated), ending Video Call");
				}
			}
			};
		endCall.start();			
		
		// Sending end_call zebra
		sendEndCallZebra();
		
		// A first call clears the P2P match for the next call. A second call only resets its own
		// flag, so the end receiver keeps the call listeners once.
		if(!isSecondCall) {
			foundP2PAddress = false;
		} else {
			isSecondCall = false;
			isRemoveListeners = false;
		}
	}
	/*Sends an END_CALL zebra to the MCU through the ZS.*/
	
	public void sendEndCallZebra(){
		// Takes the current call id and clears it in ConnectionManager, so a later END_CALL does
		// not reuse it. The id goes both into the POST parameters and into the zebra. creationTime
		// records the current time in milliseconds. The POST runs on its own thread through
		// sendPostZebratoZS.
		Zebra endCallZebra = new Zebra(ConnectionManager.getDyanmicUsername() , ConfigManager.getInstance().getCommonParam(SettingItemNames.settings_servicename).toString(), "END_CALL");
		String creationTime = System.currentTimeMillis() + "";
		ConfigManager.getInstance().setUserParam("creationTime", creationTime);
		String callId = ConnectionManager.getCallId();
		ConnectionManager.setCallId(null);
		endCallZebra.setZEventKeyValue("call_id", callId);
		String placeCallData = "username=" + ConnectionManager.getDyanmicUsername() + "&service=" + ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString()
				 + "&sessionid="+ ConnectionManager.getSessionId() + "&comm=sendMessageToMCU&command=zebra&event=END_CALL&call_id=" + callId;
		placeCallData += "&contents=" + URLEncoder.encode(endCallZebra.toXML());
		Logger.debug("Sending END_CALL: " + endCallZebra.toXML());
		getInstance().sendPostZebratoZS(getInstance().createZSZebraUrl(), placeCallData);
	}
	
	/**
	 * Returns at once: a short-lived thread posts ACCEPT_CALL as a video accept, and the accept
	 * itself then runs in handleMessage on cm's looper.
	 */
	public void acceptIncomingCall(final String lineNumber, PendingIntent pi){
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Logger.info("RTC case: Setting Call type to Video");
				getInstance().acceptCall("video", lineNumber);
			}
		});

		t.start();	
	}
		
	/**
	 * Opens a POST to strURL and returns its response stream, which the caller reads and closes.
	 * It returns null when the URL is malformed, the connection cannot be opened, or
	 * getInputStream fails, as it does for an HTTP error status; callers retry on null. dataStream
	 * must not be null.
	 */
	private InputStream httpPostConnection(String strURL, String dataStream) throws IOException
	{
		URL url;
		HttpURLConnection httpConnection;
		InputStream is = null;

        OutputStreamWriter writer = null;

		// Counts UTF-8 bytes, so an empty body gives zero: no Content-Length is set and nothing is
		// written.
		int contentLength = dataStream.getBytes("UTF-8").length;
        Logger.info("Sending post request (new addition)" + contentLength);
		try
		{
			url = new URL(strURL);
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setRequestMethod(HTTP_POST);
        }
		catch (MalformedURLException e1)
		{
			Logger.error("MalformedURLException while opening httpPostConnection : " + e1.getMessage());
			return is;
		}
		catch (IOException e)
		{
			Logger.error("IOException while opening httpPostConnection : " + e.getMessage());
			return is;
		}

        // Output must be enabled for a POST before the output stream is requested.
        httpConnection.setDoOutput(true);

		if (contentLength > 0) {
			httpConnection.setRequestProperty("Content-Length", Integer.toString(contentLength));
			Logger.info("size of file " + contentLength);
		}

		try
		{
			// Requesting the output stream opens the connection even for an empty body; a failure
			// here is only logged.
			httpConnection.getOutputStream();
		} catch (Exception ioe)
		{
			Logger.error("Exception in httpConnection while setting iostreams : " + ioe.getMessage());
			ioe.printStackTrace();
		}


		if (contentLength > 0 ) {
			writer = new OutputStreamWriter(httpConnection.getOutputStream());

			writer.write(dataStream);
			writer.flush();
		}

		// A failure here leaves is null, which makes the callers' retry loops try again.
		try
		{
			is = httpConnection.getInputStream();
		}
		catch (Exception ioe)
		{
			Logger.error("Exception in httpConnection while setting iostreams : " + ioe.getMessage());
			ioe.printStackTrace();
		}

		// The writer is closed only after the response stream has been obtained.
		if (writer != null)
		writer.close();
		
		return is;
	}

	public static String getP2PAddress(){
		String p2pAddress;
		if(ConfigManager.getInstance().getCommonParam(SettingItemNames.settings_medialib).toString().equals("media_lib_nonrtc")) {
			p2pAddress = "om:SHADOW_" + ConnectionManager.getDyanmicUsername() + "@";
			
			Logger.info("Entering getP2PAddress()");
			
			Logger.info("getP2PAddress(): ConnectionManager.getMediaLoginAPIName() = " + ConnectionManager.getMediaLoginAPIName());
			// A null API name adds the built-in prefix, and an empty one adds nothing.
			if(ConnectionManager.getMediaLoginAPIName() != null) {
				Logger.info("getP2PAddress(): 1");
				if(!ConnectionManager.getMediaLoginAPIName().equals("")) {
					p2pAddress = p2pAddress + ConnectionManager.getMediaLoginAPIName() + ".";
				}
			} else {
				Logger.info("getP2PAddress(): 2");
				p2pAddress= p2pAddress + "obrinex" + ".";
			}
			
			Logger.info("getP2PAddress(): ConnectionManager.getMediaDomainIsOM() = " + ConnectionManager.getMediaDomainIsOM());
			Logger.info("getP2PAddress(): ConnectionManager.getMediaDomainName() = " + ConnectionManager.getMediaDomainName());
			// If either domain setting is missing, the built-in host on port 443 is used.
			if((ConnectionManager.getMediaDomainIsOM() == null) || (ConnectionManager.getMediaDomainName() == null)) {
				Logger.info("getP2PAddress(): 8");
				p2pAddress = p2pAddress + "sip.mediaserver.example" + ":" + "443";
			} else if(ConnectionManager.getMediaDomainIsOM().equals("false")) {
				Logger.info("getP2PAddress(): 3");
				if(ConnectionManager.getMediaDomainName().contains(":")) {
					Logger.info("getP2PAddress(): 4");
					p2pAddress = p2pAddress + ConnectionManager.getMediaDomainName();
				} else {
					Logger.info("getP2PAddress(): 5");
					p2pAddress = p2pAddress + ConnectionManager.getMediaDomainName() + ":" + "443";
				}
			} else {
				// For an OM domain, an empty name uses the built-in host; otherwise any port given
				// is dropped and 443 is used.
				if(ConnectionManager.getMediaDomainName().equals("")) {
					Logger.info("getP2PAddress(): 6");
					p2pAddress = p2pAddress + "sip.mediaserver.example" + ":" + "443";
				} else {
					Logger.info("getP2PAddress(): 7");
					p2pAddress = p2pAddress + (ConnectionManager.getMediaDomainName().contains(":")?ConnectionManager.getMediaDomainName().split(":")[0]:ConnectionManager.getMediaDomainName());
					p2pAddress = p2pAddress + ":" + "443";
				}
			}
		} else {
		    p2pAddress = "wrtc:" + ConnectionManager.getDyanmicUsername() + ConfigManager.getInstance().getCommonParam(SettingItemNames.settings_servicename).toString();
		}
		
		Logger.info("getP2PAddress(): p2pAddress = " + p2pAddress);
		return p2pAddress;
	}
	
	public void setP2PStatus(boolean is_P2P){ // mark that the call is a p2p call
		isP2P = is_P2P;
	}
	
	public boolean getP2PStatus(){
		return isP2P; 
	}
	
	public void setSecondCallStatus(boolean isSecond) {
		isSecondCall = isSecond;
	}
	
	public String getCallSessionId(){
		return chatSessionId;
	}

	public void setCallSessionId(String sessId){
		chatSessionId = sessId;
	}
	
	public static int getCallType(){ 
		return callType;
	}
	
	public void setCallType(int call_type){  
		callType = call_type;
	}
	
	public void logout(){
		isRegistered = false;
	}
	
	/**
	 * Returns "shadow" when no shadow name is configured. MCU destinations and the rtp/p2p choice
	 * in sendLogCallDataZebra depend on this value.
	 */
	public String getMCUShadowString()
	{
		return (ConnectionManager.getMCUShadowName() != null && !ConnectionManager.getMCUShadowName().equals("")) ? ConnectionManager.getMCUShadowName() : "shadow"; 
	}
	
	public void setRemoteVideoSize (int w, int h) {
		remoteVideoCallback.setSize(w, h);
	}
	
	/**
	 * Hides or shows the local preview, then disables or enables the first local video track. With
	 * no local stream or no video track, as in a voice call, only the preview changes.
	 */
	public void setMuteCam(boolean toMute){
    	Logger.debug("Entering setForcedMuteCam with " + toMute);
    	if(toMute == true) {
    		ObrinexVideoStreamsView.hideLV();
    	} else {
    		ObrinexVideoStreamsView.showLV();
    	}

    	if((getInstance().getGlobalMediaStream() != null) && (getInstance().getGlobalMediaStream().videoTracks != null) && (getInstance().getGlobalMediaStream().videoTracks.size() > 0)) {
    		getInstance().getGlobalMediaStream().videoTracks.get(0).setEnabled(!toMute);
    	}
	}

	/**
	 * Only the first audio track is toggled. Before onIceServers builds the stream, or after
	 * disconnectAndExit drops it, nothing changes.
	 */
	public void setMuteMic(boolean muted){
		Logger.debug("Set the Audio track to mute = " + muted);
		if ((getInstance().getGlobalMediaStream() != null) &&  (getInstance().getGlobalMediaStream().audioTracks != null) && (getInstance().getGlobalMediaStream().audioTracks.size() > 0) ) {
			getInstance().getGlobalMediaStream().audioTracks.get(0).setEnabled(!muted);
		}
	}
	
	/**
	 * Asynchronous form of sendPlaceCalltoZS. The POST with body data runs on a started thread,
	 * with the same five attempts and short-read loop, and a null stream is only logged. An I/O
	 * error while reading calls ProcessEndCall from that worker thread.
	 */
	public void sendPostZebratoZS(final String url, final String data)
	{
		Thread makeCall = new Thread() {
			public void run() {
				InputStream is = null;
				StringBuilder sb = new StringBuilder();
				short readcnt = 0;
				byte[] b = new byte[BYTE_LENGTH];

				try {
					Logger.info("-->> sendPostZebratoZS url :: " + url);
					int req_count = 5;

					while(req_count > 0 && is == null) {
						is = httpPostConnection(url, data);
						req_count--;
					}
					if(is != null) {
						sb = new StringBuilder();
						while ((readcnt = (short) is.read(b)) != 0) {
							sb.append(new String(b, 0, readcnt));

							if(readcnt < BYTE_LENGTH)
								break;
						}

						String[] responseLines = sb.toString().split("\n"); // Split content to each
						// line

						for (int i = 0; i < responseLines.length; i++) {
							Logger.info(i + " :: " + responseLines[i]);
						}
					}
					else{
						Logger.info("Connection problem with server, Try again later");
						Logger.info("Got HTTP exception in placecall(callURL), ending Video Call");
					}

				} catch (IOException e) {
					Logger.error("Exception :" + e.getMessage());
					ProcessEndCall();
				} catch(StringIndexOutOfBoundsException e) {
					Logger.info("Index Out of bounds exception");
				}
			}
		};

		makeCall.start();
	}
	
	/**
	 * Base URL for the POST helpers; user, session and command travel in the body.
	 */
	public String createZSZebraUrl()
	{
		Logger.info("-----applicationHandler.getPollServer() is" + ConnectionManager.getPollServerWithProtocol());
		String url = ConnectionManager.getPollServerWithProtocol() + "/zmobile3/";
		return url;
	}
	
	/**
	 * Form body for createZSZebraUrl: user, service, session, the given comm and command=zebra,
	 * with the zebra's XML URL-encoded into contents. sendEndCallZebra builds the same shape by
	 * hand with extra parameters.
	 */
	public String createZSPostData(Zebra z, String comm)
	{
		String userName = ConnectionManager.getDyanmicUsername();
		Logger.info("-----applicationHandler.getPollServer() is" + ConnectionManager.getPollServerWithProtocol());
		String sessionId = ConnectionManager.getSessionId();
		// Builds the POST body carrying the zebra for the given comm
		String data = "username=" + userName + "&service=" + (ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString())
					  + "&sessionid="+ sessionId + "&comm=" + comm + "&command=zebra";
		data += "&contents=" + URLEncoder.encode(z.toXML());
		return data;
	}
	
        /**
         * GET-style URL for comm=unregister, using the current user, service and session.
         */
        public String disconnectURL(){
		String userName = ConnectionManager.getDyanmicUsername();
		String sessionId = ConnectionManager.getSessionId() ;
		String url =  ConnectionManager.getPollServerWithProtocol()  + "/zmobile3/?username=" + userName + "&service="
					  + ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString() +"&sessionid="+ sessionId + "&comm=unregister";
	    return url;
	}
        
        public String getCallUrl() {
        	return callURL;
        }

	/**
	 * Called from onAddStream once remote media arrives, which ends the redirect guard.
	 */
	public void updateSRStatus() {
		if (isSRInProgress) {
			isSRInProgress = false;
		}
	}
	
	/**
	 * Builds the media side of a call once AppRTCClient has the ICE servers: a new factory, the
	 * peer connection observed by pcObserver, and a local stream with an optional camera track and
	 * an audio track. initializeMediaEngine must run first, since zrtcClient, pcObserver, the
	 * renderer callbacks and gaeHandler come from it.
	 */
	@Override
	public void onIceServers(List<PeerConnection.IceServer> iceServers) {
	    Logger.debug("onIceServers Called");
	    factory = new ObrinexPeerConnectionFactory();
	    Logger.debug("Created PeerConnectionFactory");

	    MediaConstraints pcConstraints = zrtcClient.pcConstraints();

	    // The flag is added to the client's own constraint object before the connection is
	    // created.
	    pcConstraints.optional.add(new MediaConstraints.KeyValuePair("RtpDataChannels","true"));
	    pc = factory.pcf.createPeerConnection(iceServers, pcConstraints, pcObserver);
	    getInstance();
		createDataChannelToRegressionTestBug2302 (pc);

	    {
	      Logger.debug("Creating local video source...");
	      MediaStream localMediaStream = factory.createLocalMediaStream("ARDAMS");

	      // Without video constraints no capturer or video source is made, and the stream carries
	      // audio only.
	      if (zrtcClient.videoConstraints() != null) {
	        ObrinexVideoCapturer capturer = ObrinexVideoCapturer.getInstance();
	        // The camera is asked for 320 to 640 pixels of width at up to 20 frames per second.
	        zrtcClient.videoConstraints().optional.add(new MediaConstraints.KeyValuePair("minWidth", "320"));
	        zrtcClient.videoConstraints().optional.add(new MediaConstraints.KeyValuePair("maxWidth", "640"));
	        zrtcClient.videoConstraints().optional.add(new MediaConstraints.KeyValuePair("maxFrameRate","20"));
	        Logger.debug("zrtcClient constraints: " + zrtcClient.videoConstraints().toString());
	        videoSource = factory.createVideoSource(capturer, zrtcClient.videoConstraints());
	        // A null source means camera capture could not start. The call is reported as
	        // disconnected with error "16", and no stream is added.
	        if( videoSource == null) {
	        	//Camera capture could not be initialized
	        	//Dispatch Camera Error Event
	        	String[] errorData = {"16"};
		        ConnectionManager.dispatchEvent(EventDispatcher.CALL_DISCONNECT,errorData,context);
	        	return;
	        }
	       
	        // The source is built for voice calls too, but only video calls get a track, which is
	        // drawn in the small local preview.
	        if (callType == UserConstants.VIDEO_CALL) {
	        	VideoTrack videoTrack = factory.createVideoTrack("ARDAMSv" + 0, videoSource);
		        videoTrack.addRenderer(new VideoRenderer(localRendererCallback));
		        localMediaStream.addTrack(videoTrack);
	        }
	      }

	      localMediaStream.addTrack(factory.createAudioTrack(
	          "ObrinexAndroid" + 0,
	          factory.createAudioSource(zrtcClient.audioConstraints())));
	     
	      // Kept for the mute methods before it is handed to the connection.
	      globalMediaStream = localMediaStream;
	      pc.addStream(localMediaStream);
	      // On the MCU path the offer is started here. On the P2P path, onOpen comes later from
	      // the P2P message handler or the redirect receiver.
	      if(!ConnectionManager.isp2pPlaced()) {
	    	  gaeHandler.onOpen();
	      }
	     
	    }

	    Logger.debug("Waiting for ICE candidates...");
	}

	/**
	 * Prepares a call before AppRTCClient delivers ICE servers: the observers, a new AppRTCClient
	 * reporting to this object, the executor, the offer constraints and three renderer slots on
	 * rvm's view. callType must already be set, since it decides whether remote video is
	 * requested.
	 */
	public void initializeMediaEngine(ObrinexRemoteViewManager rvm) {
		Logger.debug("Inside initializeMediaEngine: ");
		pcObserver = new PCObserver();
		gaeHandler = new GAEHandler();
		zrtcClient = AppRTCClient.getNewInstance(gaeHandler, this);
		// Bound to the thread running this method, which all observer callbacks then post to.
		uiThreadExecutor = new Handler();
		sdpObserver = new SDPObserver();
		// Audio is always requested from the far end; video only for video calls.
		sdpMediaConstraints = new MediaConstraints();
	    sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
	    if (callType == UserConstants.VIDEO_CALL) {
	    	sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
	    }
		// PeerConnectionFactory's Android globals are set up once per process, and a failure
		// throws a RuntimeException.
		if (!factoryStaticInitialized) {
		    abortUnless(PeerConnectionFactory.initializeAndroidGlobals(ConnectionManager.getActivityContext(), true, true, VideoRendererGui.getEGLContext()),
		          "Failed to initializeAndroidGlobals");
		
		    factoryStaticInitialized = true;
		}
		
		mRemoteVideoView = rvm;
		remoteRendersMap = new HashMap<String, VideoTrack>();
	    VideoRendererGui.setView(mRemoteVideoView.getRemoteVideoView());
	   
	    // Slot sizes are percentages of the view. The main remote video fills it, a second remote
	    // stream gets a 20x20 corner at (70, 5), and the local preview 20x30 at (5, 5).
	    remoteRendererCallback = VideoRendererGui.create(
	    	0, 0, 100, 100, VideoRendererGui.ScalingType.SCALE_ASPECT_FIT);
	    remoteRendererCallback2 =  VideoRendererGui.create(
		    	70, 5, 20, 20, VideoRendererGui.ScalingType.SCALE_ASPECT_FILL);
	    localRendererCallback = VideoRendererGui.create(
		    	    5, 5, 20, 30, VideoRendererGui.ScalingType.SCALE_ASPECT_FIT);
	    
	    EventManager.dispatchEvent(EventDispatcher.ACTION_OUTGOING, null, this.context);
	    // Each call starts with the P2P flag off; a new subscriber, the accept step or a redirect
	    // turns it on.
	    ConnectionManager.p2pPlaced(false);
	}

	/**
	 * Drops the per-call objects. After this, ProcessEndCall and the observer callbacks have no
	 * executor, so the cleanup receivers call it last.
	 */
	public void deInitializeMediaEngine() {
		pcObserver = null;
		gaeHandler = null;
		mRemoteVideoView = null;
		uiThreadExecutor = null;
		sdpObserver = null;
		sdpMediaConstraints = null;
	}
	// Mangle SDP to prefer ISAC/16000 over any other audio codec.
	private String preferISAC(String sdpDescription) {
	 String[] lines = sdpDescription.split("\n");
	 int mLineIndex = -1;
	 String isac16kRtpMap = null;
	 Pattern isac16kPattern =
	     Pattern.compile("^a=rtpmap:(\\d+) ISAC/16000[\r]?$");
	 for (int i = 0;
	      (i < lines.length) && (mLineIndex == -1 || isac16kRtpMap == null);
	      ++i) {
	   if (lines[i].startsWith("m=audio ")) {
	     mLineIndex = i;
	     continue;
	   }
	   Matcher isac16kMatcher = isac16kPattern.matcher(lines[i]);
	   if (isac16kMatcher.matches()) {
	     isac16kRtpMap = isac16kMatcher.group(1);
	     continue;
	   }
	 }
	 if (mLineIndex == -1) {
	   Logger.debug("No m=audio line, so can't prefer iSAC");
	   return sdpDescription;
	 }
	 if (isac16kRtpMap == null) {
	   Logger.debug("No ISAC/16000 line, so can't prefer iSAC");
	   return sdpDescription;
	 }
	 String[] origMLineParts = lines[mLineIndex].split(" ");
	 StringBuilder newMLine = new StringBuilder();
	 int origPartIndex = 0;
	 // Format is: m=<media> <port> <proto> <fmt> ...
	 newMLine.append(origMLineParts[origPartIndex++]).append(" ");
	 newMLine.append(origMLineParts[origPartIndex++]).append(" ");
	 newMLine.append(origMLineParts[origPartIndex++]).append(" ");
	 newMLine.append(isac16kRtpMap).append(" ");
	 for (; origPartIndex < origMLineParts.length; ++origPartIndex) {
	   if (!origMLineParts[origPartIndex].equals(isac16kRtpMap)) {
	     newMLine.append(origMLineParts[origPartIndex]).append(" ");
	   }
	 }
	 lines[mLineIndex] = newMLine.toString();
	 StringBuilder newSdpDescription = new StringBuilder();
	 for (String line : lines) {
	   newSdpDescription.append(line).append("\n");
	 }
	 return newSdpDescription.toString();
	}
	
	// Mangle SDP to prefer PCMA/8000 over any other audio codec.
	private String preferPCMA(String sdpDescription) {
	 String[] lines = sdpDescription.split("\n");
	 int mLineIndex = -1;
	 String pcma8kRtpMap = null;
	 Pattern pcma8kPattern =
	     Pattern.compile("^a=rtpmap:(\\d+) PCMA/8000[\r]?$");
	 for (int i = 0;
	      (i < lines.length) && (mLineIndex == -1 || pcma8kRtpMap == null);
	      ++i) {
	   if (lines[i].startsWith("m=audio ")) {
	     mLineIndex = i;
	     continue;
	   }
	   Matcher pcma8kMatcher = pcma8kPattern.matcher(lines[i]);
	   if (pcma8kMatcher.matches()) {
		 pcma8kRtpMap = pcma8kMatcher.group(1);
	     continue;
	   }
	 }
	 if (mLineIndex == -1) {
	   Logger.debug("No m=audio line, so can't prefer iSAC");
	   return sdpDescription;
	 }
	 if (pcma8kRtpMap == null) {
	   Logger.debug("No PCMA/8000 line, so can't prefer iSAC");
	   return sdpDescription;
	 }
	 String[] origMLineParts = lines[mLineIndex].split(" ");
	 StringBuilder newMLine = new StringBuilder();
	 int origPartIndex = 0;
	 // Format is: m=<media> <port> <proto> <fmt> ...
	 newMLine.append(origMLineParts[origPartIndex++]).append(" ");
	 newMLine.append(origMLineParts[origPartIndex++]).append(" ");
	 newMLine.append(origMLineParts[origPartIndex++]).append(" ");
	 newMLine.append(pcma8kRtpMap).append(" ");
	 for (; origPartIndex < origMLineParts.length; ++origPartIndex) {
	   if (!origMLineParts[origPartIndex].equals(pcma8kRtpMap)) {
	     newMLine.append(origMLineParts[origPartIndex]).append(" ");
	   }
	 }
	 lines[mLineIndex] = newMLine.toString();
	 StringBuilder newSdpDescription = new StringBuilder();
	 for (String line : lines) {
	   newSdpDescription.append(line).append("\n");
	 }
	 Logger.debug("Modified SDP: " + newSdpDescription.toString());
	 return newSdpDescription.toString();
	}
	
	private void sendMessage(JSONObject json) {
		zrtcClient.sendMessage(json.toString());
	}
	
	// Put a |key|->|value| mapping in |json|.
    private static void jsonPut(JSONObject json, String key, Object value) {
	    // Turns the JSONException that put raises for a null key or a non-finite number into an
	    // unchecked RuntimeException.
	    try {
	      json.put(key, value);
	    } catch (JSONException e) {
	      throw new RuntimeException(e);
	    }
	  }

	  // Helper for Log.wtf() and friends.
	  private static void abortUnless(boolean condition, String msg) {
	    // Throws a RuntimeException carrying msg whenever condition is false.
	    if (!condition) {
	      throw new RuntimeException(msg);
	    }
	  }

	  public static void createDataChannelToRegressionTestBug2302(PeerConnection pc) {
	    DataChannel dc = pc.createDataChannel("dcLabel", new DataChannel.Init());
	    abortUnless("dcLabel".equals(dc.label()),	"WTF?");
	    dc.close();
	    dc.dispose();
	  }

	  private String addBandwidthAttribute(String desc) { 
		 return desc;
	  }
	  private String[] insertBandwidthLimit(ArrayList<String> sdpLines, int lineIndex) {
	     String limit;
	     if(sdpLines.get(lineIndex).contains("audio"))
	    	 limit = "50";
	     else
	     	 limit = "250";
	     String newLine = "b=AS:"+limit;
	     //Now insert the limit to the appropriate place
	     sdpLines.add(lineIndex+1, newLine);
	     String[] sdpLinesArray = new String[sdpLines.size()];
	     sdpLines.toArray(sdpLinesArray);
	     return sdpLinesArray;
	  }
	  /**
	   * Sends the local offer, Base64-encoded twice with line breaks removed; "hi" would go out as
	   * "YUdrPQ==". On the MCU path the payload is the bare SDP text, and the call then waits for
	   * ZEBRA:PLACE_CALL_RESPONSE. On the P2P path it is JSON with type, sdp, host, username and
	   * destination, addressed to remoteSubId.
	   */
	  public void sendOfferSDP (String callURL, boolean isP2P, String remoteSubId) {
		  Logger.debug("sendOfferSDP: sdpoa_state = " + sdpoa_state + " : isP2P = " + isP2P + " : remoteSubId = " + remoteSubId);
		  // No new offer goes out while one is outstanding or a remote offer awaits an answer.
		  if((sdpoa_state == SDPOA_STATE.SDPOA_STATE_INVALID) ||
		     (sdpoa_state == SDPOA_STATE.SDPOA_STATE_ANSWER_RECEIVED) ||
		     (sdpoa_state == SDPOA_STATE.SDPOA_STATE_ANSWER_SENT)) {
			  JSONObject jsonsdp = new JSONObject();
			  if (pc == null) {
				  sdpoa_state = SDPOA_STATE.SDPOA_STATE_INVALID;
			  } else {
				  SessionDescription localSDP = pc.getLocalDescription();
				  // createOffer answers through sdpObserver, so the re-read below may still find
				  // no description. Then nothing is sent and the state stays as it was, ready for
				  // a later retry.
				  if(pc.getLocalDescription() == null){
					  pc.createOffer(sdpObserver, sdpMediaConstraints); //Try to get the local description. It wont be null for the second call
					  localSDP = pc.getLocalDescription();
				  }
				  if(localSDP != null){
					  jsonPut(jsonsdp, "type", localSDP.type.canonicalForm());
				      jsonPut(jsonsdp, "sdp", localSDP.description);
				      jsonPut(jsonsdp, "host", ConnectionManager.getPollServer());
				      jsonPut(jsonsdp, "username", "SHADOW_" + ConnectionManager.getDyanmicUsername());
				      jsonPut(jsonsdp, "destination", callURL);
				      String localSDPDesc = jsonsdp.toString();
				      // The MCU receives raw SDP, which GAEHandler.onMessage expects back in its
				      // non-JSON answer path.
				      if(isP2P == false)
				    	  localSDPDesc = localSDP.description;
				      Logger.debug("Sending SDP string: \n" + localSDPDesc);
				      byte[] stringArray;
				    	try {
				    		stringArray = localSDPDesc.getBytes("UTF-8");
				    	} catch (Exception ignored) {
				    		stringArray = localSDPDesc.getBytes();
				    	}
				    	Logger.debug("Sending SDP: \n" + stringArray);
				    	String B64EncodedSDP = Base64.encodeToString(stringArray, Base64.DEFAULT).replaceAll("\n", "");
				    	try {
				    		stringArray = B64EncodedSDP.getBytes("UTF-8");
				    	} catch (Exception ignored) {
				    		stringArray = B64EncodedSDP.getBytes();
				    	}
				    	String doubleB64EncodedSDP = Base64.encodeToString(stringArray,  Base64.DEFAULT);
				    	if(!isP2P) {
				    		EventManager.addListener(context, mPLACE_CALL_RESPONSE_HANDLER, "ZEBRA:PLACE_CALL_RESPONSE");
				    		zrtcClient.sendOfferSDPToZS(doubleB64EncodedSDP.replaceAll("\n", ""));
				    	} else {
				    		zrtcClient.sendOfferSDPToP2P(doubleB64EncodedSDP.replaceAll("\n", ""), remoteSubId);
				    	}
				    	// OFFER_SENT is reached only when a local description existed and was
				    	// sent.
				    	sdpoa_state = SDPOA_STATE.SDPOA_STATE_OFFER_SENT;
				  }
			  }
		  }
	  }
	  
	  /**
	   * Acts only after a remote offer, in OFFER_RECEIVED. The answer is always wrapped in JSON
	   * and Base64-encoded twice, like a P2P offer, but goes out only on the P2P path.
	   */
	  public void sendAnswerSDP(String callURL, boolean isP2P, String remoteSubId) {
		  if(sdpoa_state == SDPOA_STATE.SDPOA_STATE_OFFER_RECEIVED) {
			  JSONObject jsonsdp = new JSONObject();
			  if (pc == null) {
				  sdpoa_state = SDPOA_STATE.SDPOA_STATE_INVALID;
			  } else {
				  SessionDescription localSDP = pc.getLocalDescription();
				  jsonPut(jsonsdp, "type", localSDP.type.canonicalForm());
			      jsonPut(jsonsdp, "sdp", localSDP.description);
			      jsonPut(jsonsdp, "host", ConnectionManager.getPollServer());
			      jsonPut(jsonsdp, "username", "SHADOW_" + ConnectionManager.getDyanmicUsername());
			      jsonPut(jsonsdp, "destination", callURL);
			      String localSDPDesc = jsonsdp.toString();
			      Logger.debug("ANOB onIceCandidate:destination - " + callURL);
			      Logger.debug("Changed SDP: \n" + localSDPDesc);
			      byte[] stringArray;
			    	try {
			    		stringArray = localSDPDesc.getBytes("UTF-8");
			    	} catch (Exception ignored) {
			    		stringArray = localSDPDesc.getBytes();
			    	}
			    	Logger.debug("Sending SDP: \n" + stringArray);
			    	String B64EncodedSDP = Base64.encodeToString(stringArray, Base64.DEFAULT).replaceAll("\n", "");
			    	try {
			    		stringArray = B64EncodedSDP.getBytes("UTF-8");
			    	} catch (Exception ignored) {
			    		stringArray = B64EncodedSDP.getBytes();
			    	}
			    	String doubleB64EncodedSDP = Base64.encodeToString(stringArray,  Base64.DEFAULT);
			    	
			    	if(isP2P){
			    		zrtcClient.sendAnswerSDPToP2P(doubleB64EncodedSDP.replaceAll("\n", ""), remoteSubId);	
			    	}
			    	// The state becomes ANSWER_SENT even when nothing was sent, which lets a later
			    	// offer proceed.
			    	sdpoa_state = SDPOA_STATE.SDPOA_STATE_ANSWER_SENT;
			  }
		  }
	  }
	  /**
	   * Batches local P2P candidates. Each becomes a small JSON object. When four are already
	   * waiting, the next arrival sends those four as {"candidates":[...]}: candidates 1 to 4
	   * wait, candidate 5 sends 1 to 4, and candidate 9 sends 5 to 8. onIceGatheringChange sends
	   * the rest. Batches are Base64-encoded twice and addressed to remoteSubId.
	   */
	  public void sendCandidateToZS(String candidate, String remoteSubId) {
		  // This expects the text as "mid:index:sdp", where the sdp is the rest, colons and all
		  // (an IPv6 address holds several). For "audio:0:candidate:1 1 udp ..." the id is
		  // "audio", the label is "0" and the candidate is "candidate:1 1 udp ...".
		  String[] candidateComponents = candidate.split(":", 3);
		  JSONObject jsonsdp = new JSONObject();
		  jsonPut(jsonsdp, "type", "candidate");
		  // The label stays a string here. The receiving onMessage reads it with getInt, which
		  // accepts numeric strings.
		  jsonPut(jsonsdp, "label", candidateComponents[1]);
		  jsonPut(jsonsdp, "id", candidateComponents[0]);
		  jsonPut(jsonsdp, "candidate",  candidateComponents[2]);
		  String candidateJson = jsonsdp.toString();
		  if(candidateBatchArray == null) {
		    	Logger.info("candidateBatch Array is null so allocating");
		    	candidateBatchArray = new ArrayList<String>();
		    }
		    Logger.info("Candidate Group Array count:" + candidateBatchArray.size());
		    // The check is for exactly four, so a batch is sent only when a further candidate
		    // arrives.
		    if(candidateBatchArray.size() == MAX_CANDIDATE_GROUP_LIMIT) {
		    	JSONArray arr = new JSONArray();
		    	JSONObject jsonObj = new JSONObject();
		    	for (int i = 0; i < candidateBatchArray.size(); i++) {
		            JSONObject json = null;
		            try {
		                json = new JSONObject(candidateBatchArray.get(i));
		            } catch (JSONException e) {
		                e.printStackTrace();
		            }
		            arr.put(json);
		        }
		    	jsonPut(jsonObj, "candidates", arr);
		    	String batchString = jsonObj.toString();
		    	candidateBatchArray.clear();
		    	// The current candidate starts the next batch
		    	candidateBatchArray.add(candidateJson);
		    	Logger.debug("Sending Candidate: \n" + batchString);
		    	byte[] stringArray;
		    	try {
		    		stringArray = batchString.getBytes("UTF-8");
		    	} catch (Exception ignored) {
		    				stringArray = batchString.getBytes();
		    	}
		    	String B64EncodedSDP = Base64.encodeToString(stringArray, Base64.DEFAULT).replaceAll("\n", "");
		    	try {
		    		stringArray = B64EncodedSDP.getBytes("UTF-8");
		    	} catch (Exception ignored) {
		    				stringArray = B64EncodedSDP.getBytes();
		    	}
		    	String doubleB64EncodedSDP = Base64.encodeToString(stringArray,  Base64.DEFAULT);
		    	zrtcClient.sendAnswerSDPToP2P(doubleB64EncodedSDP.replaceAll("\n", ""), remoteSubId);
		    } else {
		    	Logger.info("Adding Json candidate to Candidate Group Array" + "\n" + candidateJson);
		    	candidateBatchArray.add(candidateJson);
		    }
	  }
	  
	  /**
	   * Synchronized, so overlapping teardowns run one after another. It closes and disposes pc at
	   * once, disconnects the signaling client and resets the per-call state. The video source and
	   * factory are disposed about 100 ms later, in the timer that then broadcasts
	   * WEBRTC_CLEAN_EVENT to whichever cleanup receiver was registered beforehand.
	   */
	  public synchronized void disconnectAndExit() {
		  Logger.debug("Inside disconnectAndExit");
		  if(pc == null) {
			  Logger.error(" PC NULL in disconnectAndExit");
		  }
		  // pc is nulled right away, so later observer tasks see no connection and skip their
		  // work.
		  if (pc != null) {
			  pc.close();
			  pc.dispose();
			  pc = null;
		  }
		  // The timer delivers onFinish on the looper of the thread running this method, so the
		  // disposal and broadcast come after pc has been closed.
		  new CountDownTimer(100,50){
		        @Override
		        public void onTick(long l) {

		        }
		        @Override
		        public void onFinish() {
					Logger.debug("Inside disconnectAndExit: onFinish");
					if(videoSource != null) {
                        videoSource.dispose();
                        videoSource = null;
                    }
		        	if(factory != null) {
		        		factory.dispose();
		        		factory = null;
		        	}
		        	Intent intent_clearCallUI = new Intent();
						intent_clearCallUI.setAction("WEBRTC_CLEAN_EVENT");
						context.sendBroadcast(intent_clearCallUI);
		        }
		    }.start();
		  // Disconnecting the client ends the signaling channel for this call.
		  if(zrtcClient != null){
			  zrtcClient.disconnect();
		  }
		  
		  lastCandidateReceivedTime = 0;
		  globalMediaStream = null;
		  p2pRemoteSubscriberId =null;
		  // These resets let the next call start a fresh offer/answer exchange, queue its remote
		  // candidates until its remote description is set, and gather offer candidates again from zero.
		  sdpoa_state = SDPOA_STATE.SDPOA_STATE_INVALID;
		  queuedRemoteCandidates = new LinkedList<IceCandidate>();
		  if(current_batch_count_audio > 0) {
			  current_batch_count_audio = 0;
		  }
		  if(current_batch_count_video > 0) {
			  current_batch_count_video = 0;
		  }
		  
		  // The cast expects the view manager given to initializeMediaEngine to be an
		  // ObrinexVideoStreamsView, as onIceConnectionChange also does.
		  if ((mRemoteVideoView != null) && (mRemoteVideoView.getRemoteVideoView() != null)) {
     			((ObrinexVideoStreamsView)mRemoteVideoView).setBackgroundColor(Color.BLACK);
				mRemoteVideoView.getRemoteVideoView().setVisibility(View.GONE);
  		  }
	  }
	  
	  /**
	   * Receives the results of createOffer, createAnswer and the description setters. Each
	   * callback posts its work to uiThreadExecutor so it runs on the call's thread.
	   */
	  private class SDPObserver implements SdpObserver {
		    /**
		     * Sets the new description as local, then sends it. An answer goes out only on the P2P
		     * path. An offer goes out only on the P2P path, by the initiator, when no exchange is
		     * pending.
		     */
		    @Override
		    public void onCreateSuccess(final SessionDescription origSdp) {
		      	Runnable r = new Runnable() {
		      		@SuppressWarnings("static-access")
					public void run() {
		      			if(pc != null) {
		      				SessionDescription sdp = new SessionDescription(origSdp.type, origSdp.description);
		      				JSONObject json = new JSONObject();
		      				jsonPut(json, "type", sdp.type.canonicalForm());
		      				jsonPut(json, "sdp", sdp.description);
		      				Logger.debug("SDP Type: " + sdp.type.canonicalForm());
		      				Logger.debug("SDP Description: " + sdp.description);
		      				// The same observer receives the set result, so onSetSuccess follows.
		      				pc.setLocalDescription(sdpObserver, sdp); 
		      				// On the MCU path nothing is sent here; PCObserver.onIceCandidate
		      				// sends the MCU offer once enough candidates exist.
		      				if(sdp.type.canonicalForm().equals("answer")) {
		      					if(ConnectionManager.isp2pPlaced()) {
		      						sendAnswerSDP((CallManager.getInstance().getCallUrl()), true, p2pRemoteSubscriberId);
		      					}
		      				} else {
		      					// Handles the renegotiate offer case
		      					if(((sdpoa_state == SDPOA_STATE.SDPOA_STATE_ANSWER_RECEIVED) || (sdpoa_state == SDPOA_STATE.SDPOA_STATE_ANSWER_SENT) ||(sdpoa_state == SDPOA_STATE.SDPOA_STATE_INVALID)) 
		      							&& ConnectionManager.isp2pPlaced()) {
		      						if(zrtcClient.isInitiator()) {
		      							sendOfferSDP(CallManager.getInstance().getCallUrl(), true, p2pRemoteSubscriberId);
		      						} 
		      					}
		      				}
		      			}
		      		}
		      	};
		      	uiThreadExecutor.post(r);
		    }

		    /**
		     * Fires after each local or remote description is set. The initiator drains queued
		     * candidates once the remote answer is in. The answering side creates its answer after
		     * the first remote offer, answers a later offer while still in OFFER_RECEIVED, and
		     * then drains.
		     */
		    @Override
		    public void onSetSuccess(){
		    	Runnable r = new Runnable() {
		        public void run() {
		        	Logger.debug("onSetSuccess: isInitiator = " + zrtcClient.isInitiator());
		          if (zrtcClient.isInitiator()) {
		        	  if(pc != null){
		        		  if (pc.getRemoteDescription() != null && sdpoa_state == SDPOA_STATE.SDPOA_STATE_ANSWER_RECEIVED) {
		        			  drainRemoteCandidates();
		        		  }
		        	  }
		          } else {
		        	// No local description yet means the remote offer has just been set, so an
		        	// answer is needed.
		        	if((pc != null) && (pc.getLocalDescription() == null)) {
		        		Logger.debug("Creating answer");
		            	pc.createAnswer(SDPObserver.this, sdpMediaConstraints);
		          	} else {
		          		if((pc != null) && (sdpoa_state == SDPOA_STATE.SDPOA_STATE_OFFER_RECEIVED)){
		          			Logger.debug("sdpoa_state = 11" + sdpoa_state);
		          			pc.createAnswer(SDPObserver.this, sdpMediaConstraints);
		          		}
		          		Logger.debug("Draining Remote Candidates");
		            	drainRemoteCandidates();
		            }
		          }
		        }
		      };
		      uiThreadExecutor.post(r);
		    }

		    /**
		     * Failures are rethrown on the executor's thread, where nothing here catches them.
		     */
		    @Override
		    public void onCreateFailure(final String error) {
		      	Runnable r = new Runnable() {
		        	public void run() {
		          		throw new RuntimeException("createSDP error: " + error);
		        	}
		      	};
		      	uiThreadExecutor.post(r);
		    }

		    /**
		     * A description that cannot be applied is handled the same way as a creation failure.
		     */
		    @Override
		    public void onSetFailure(final String error) {
		    		Runnable r = new Runnable() {
		    		public void run() {
		    				throw new RuntimeException("setSDP error: " + error);
		    		}
		    		};
		    		uiThreadExecutor.post(r);
		    }

		    /**
		     * Adds every held candidate to pc, then sets the queue to null. From then on,
		     * onMessage and onIceCandidate hand candidates straight to pc, and further calls do
		     * nothing until disconnectAndExit restores the list.
		     */
		    private void drainRemoteCandidates() {
		        if(queuedRemoteCandidates != null) {
			    	for (IceCandidate candidate : queuedRemoteCandidates) {
			    		if(pc != null){
			    			pc.addIceCandidate(candidate);
			    		}
			    	}
			    	queuedRemoteCandidates = null;
		        }
		    }
	  }
	  
	// Implementation detail: handle offer creation/signaling and answer setting,
	// as well as adding remote ICE candidates once the answer SDP is set.
	  private class GAEHandler implements GAEChannelClient.MessageHandler {
	    /**
	     * Forces this side to be the initiator and creates an offer only when pc has no local
	     * description yet. pc must already exist, so this runs after onIceServers.
	     */
	    @Override
	    public void onOpen() {
	    	Logger.debug("GAEHandler: onOpen: ");
	    	zrtcClient.setInitiator(true);
	      	if (zrtcClient.isInitiator()) {
	        	Logger.debug("Creating offer...");
	      		if(pc.getLocalDescription() == null) {
		        	pc.createOffer(sdpObserver, sdpMediaConstraints);
	      		}
	      }
	    }

	    /**
	     * Decodes one signaling message and acts on its type: candidates, a subscriber id, a
	     * remote offer or answer, bye, or a renegotiation request. Messages are normally
	     * Base64-encoded twice; the fallback parses plain JSON, such as the subscriber messages
	     * built by the P2P message handler.
	     */
	    @Override
	    public void onMessage(String data) {
	    	JSONObject json = null;

	    	String type = null;
	    	
	    	String screenShareIdLocal = null;

	    	Logger.debug("Received Message: \n" + data);
	    	
	    	// The decoded text must itself be JSON for this first attempt to succeed.
	    	try{
	    		byte[] B64DecodedSDP = Base64.decode(data.getBytes(), Base64.DEFAULT);
	    		String doubleB64DecodedSDP = new String(Base64.decode(B64DecodedSDP, Base64.DEFAULT));
	    		Logger.debug("onMessage: Decoded SDP = " + doubleB64DecodedSDP);
				json = new JSONObject(doubleB64DecodedSDP);
	    	} catch (Exception ioe) {
	    		try{ 
	    			json = new JSONObject(data);
	    		} catch (Exception e) {
	    			
	    		}
	    	}
	    	
				
				// A message that parses as JSON neither way is treated as the MCU's answer: raw
				// SDP Base64-encoded twice, matching what sendOfferSDP sends on the MCU path.
				if(json == null) {
					type = "answer";
	    			
	    			byte[] B64DecodedSDP = Base64.decode(data.getBytes(), Base64.DEFAULT);
	    			String doubleB64DecodedSDP = new String(Base64.decode(B64DecodedSDP, Base64.DEFAULT));
	    			
	    			
	    			Logger.debug("onMessage: Decoded SDP = " + doubleB64DecodedSDP);
	    			try{
	    				Logger.debug("doubleB64DecodedSDP =>> " + doubleB64DecodedSDP);
				        if (doubleB64DecodedSDP != null) {
					        SessionDescription sdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), addBandwidthAttribute(doubleB64DecodedSDP));
		      				// ANSWER_RECEIVED is set before the remote description, so the
		      				// onSetSuccess that follows drains the queued candidates.
		      				sdpoa_state = SDPOA_STATE.SDPOA_STATE_ANSWER_RECEIVED;
					        Logger.debug("Setting Remote Description");
					        EventManager.dispatchEvent(EventDispatcher.ACTION_OUTGOING, null, ConnectionManager.getActivityContext());
					        pc.setRemoteDescription(sdpObserver, sdp);
				        }
	    			} catch (Exception ioe) {
	    				ioe.printStackTrace();
	    			}
					
				} else {
				// A candidates array is the batch format from sendCandidateToZS or from the
				// gathering-complete flush.
				JSONArray arr = null;
				try { 
						arr = json.getJSONArray("candidates");
					} catch (JSONException e) {
					}
				if(arr != null) {
						for (int i = 0; i < arr.length(); i ++) {
							
							try {
								json = (JSONObject) arr.get(i);
								IceCandidate candidate =  new IceCandidate((String) json.get("id"), json.getInt("label"), (String) json.get("candidate"));
								// Candidates arriving before the remote description is applied are
								// held; after draining they go straight to pc.
								if(queuedRemoteCandidates != null){
									queuedRemoteCandidates.add(candidate);
								} else {
									pc.addIceCandidate(candidate);
								}
							} catch (JSONException e) {
							}
						}
				}
				else{
					try {
						type = (String) json.get("type");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					try { 
						screenShareIdLocal = (String) json.get("ssStreamID");
					} catch (JSONException e) {
					}
		
					Logger.debug("onMessage: Type: " + type);
							// A single candidate follows the same rule as those in a batch.
							if (type.equals("candidate")) {
								try {
									IceCandidate candidate = new IceCandidate((String) json.get("id"),json.getInt("label"), (String) json.get("candidate"));
									if(queuedRemoteCandidates != null) {
										queuedRemoteCandidates.add(candidate);
									} else {
										pc.addIceCandidate(candidate);
									}
								} catch (JSONException e) {
								}
							} else if (type.equals("subscriber")) {
					    		Logger.debug("onMessage: Subscriber case: ");
					    		try {
					    			// Later P2P offers, answers and candidate batches are
					    			// addressed to this id.
					    			p2pRemoteSubscriberId = json.getString("id");
					    		} catch (JSONException e) {
	
								}
					    		Logger.debug("onMessage: Subscriber case: p2pRemoteSubscriberId = " + p2pRemoteSubscriberId);
					    		Logger.debug("SDPOA State: " + sdpoa_state);
					    	} else if(type.equals("answer") || type.equals("offer")) {
					    		Logger.debug("Type: " + type);
					    		Logger.debug("SDPOA State: " + sdpoa_state);
					    		// While a remote offer or answer is being handled, a further one
					    		// is ignored. The state leaves those values only when this side
					    		// sends its answer or a new offer.
					    		if(sdpoa_state != SDPOA_STATE.SDPOA_STATE_OFFER_RECEIVED && sdpoa_state != SDPOA_STATE.SDPOA_STATE_ANSWER_RECEIVED) {
					    			Logger.debug("screenShareIdLocal = " + screenShareIdLocal + " : screenShareId = " + screenShareId);
					    			// An offer without an ssStreamID while a share is recorded
					    			// means the screen share has ended.
					    			if((type.equals("offer")) && (screenShareIdLocal == null) && (screenShareId != null)) {
					    				removeScreenShare(screenShareId);
					    			}
					    			
					    		  // Recorded before parsing, so even an offer that fails to parse
					    		  // updates the share id.
					    		  screenShareId = screenShareIdLocal;
							      SessionDescription sdp;
								  try {
									  sdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), addBandwidthAttribute((String) json.get("sdp")));
									  // Receiving an offer makes this side the answerer;
									  // onSetSuccess then creates the answer.
									  if(type.equals("offer")) {
				              				sdpoa_state = SDPOA_STATE.SDPOA_STATE_OFFER_RECEIVED;
				              				zrtcClient.setInitiator(false);
				              			} else {
				              				sdpoa_state = SDPOA_STATE.SDPOA_STATE_ANSWER_RECEIVED;
				              			}
								      Logger.debug("Setting Remote Description");
								      ConnectionManager.dispatchEvent(EventDispatcher.ACTION_OUTGOING, null, ConnectionManager.getActivityContext());
								      if(pc != null) {
								    	  pc.setRemoteDescription(sdpObserver, sdp);
								      }
								  } catch (JSONException e) {
									  e.printStackTrace();
			              		  }
				              	}
					    	} else if(type.equals("bye")) {
					    		Logger.debug("Remote end hung up; dropping PeerConnection");
					    		// A remote hang-up runs the same teardown as a local one. Only the
					    		// receiver registered beforehand, if any, sees the clean event.
					    		disconnectAndExit();
					    	} else if(type.equals("RENEGOTIATE_OFFER")) {
					    		Logger.debug("RENEGOTIATE_OFFER: Creating Offer");
					    		Logger.debug("RENEGOTIATE_OFFER screenShareIdLocal = " + screenShareIdLocal + " : screenShareId = " + screenShareId);
					    		
					    		// Like an offer, a renegotiation request without an ssStreamID
					    		// ends any recorded screen share.
					    		if((screenShareIdLocal == null) && (screenShareId != null)) {
					    			removeScreenShare(screenShareId);
					    		}
					    		
					    		// The new offer comes back through onCreateSuccess, which sends it
					    		// if the state allows.
					    		pc.createOffer(sdpObserver, sdpMediaConstraints);
					    	} else {
					    		Logger.debug("Unexpected message: " + type);
					    	}
					}
				}
			
	    }

		/**
		 * Closing the channel registers the switch receiver before teardown, so the clean event
		 * decides between reconnecting on the other path and simply ending P2P.
		 */
		@Override
	    public void onClose() {
			Logger.debug("Entered CallUIManager onClose");
			context.registerReceiver(mHandleWebRTCClearedCallSwitch, new IntentFilter("WEBRTC_CLEAN_EVENT"));
			disconnectAndExit();
	    }

	    /**
	     * The teardown runs before the fallback check. A call that was P2P at that point rejoins
	     * through the MCU.
	     */
	    @Override
	    public void onError(int code, String description) {
	      disconnectAndExit();
	      // A failed P2P call falls back to the MCU
	      if(ConnectionManager.isp2pPlaced()) {
	    	  CallManager.getInstance().convertFromP2PToMCU();
	      }
	    }
	  }
	  
	  // Implementation detail: observe ICE & stream changes and react accordingly.
	  public class PCObserver implements PeerConnection.Observer {
		 
		  /**
		   * Handles each local candidate on the executor's thread. On the P2P path it is batched
		   * for the peer. On the MCU path it only counts, while the state is still INVALID, toward
		   * the offer threshold, which then triggers sendOfferSDP.
		   */
		  @Override
	    public void onIceCandidate(final IceCandidate candidate){
	     	Runnable r = new Runnable() {
		      public void run() {
		    	  Logger.debug("ANOB onIceCandidate: " + candidate.toString());
		    	  JSONObject json = new JSONObject();
		    	  jsonPut(json, "type", "candidate"); 
		    	  jsonPut(json, "label", candidate.sdpMLineIndex);
		    	  jsonPut(json, "id", candidate.sdpMid);
		    	  jsonPut(json, "candidate", candidate.sdp);
		    	  // Every P2P candidate is batched, whatever the offer state.
		    	  if(ConnectionManager.isp2pPlaced()) {
		    		  sendCandidateToZS(candidate.toString(), p2pRemoteSubscriberId);
		    	  } else {
		    		  // Once an MCU offer has gone out, the state leaves INVALID and later
		    		  // candidates are not counted.
		    		  if(sdpoa_state == SDPOA_STATE.SDPOA_STATE_INVALID) {
						  if(candidate.sdpMid.equals("audio")) {
							  // Only the first candidate of each media line counts, with
							  // MAX_OFFER_CANDIDATE_COUNT at 1.
							  if(current_batch_count_audio < MAX_OFFER_CANDIDATE_COUNT) {
								  current_batch_count_audio++;
								  if(queuedRemoteCandidates != null){
									  queuedRemoteCandidates.add(candidate);
								  } else {
									  if(pc != null){
										  pc.addIceCandidate(candidate);
									  }
								  }
							  }
						  } else if(candidate.sdpMid.equals("video")) {
							  if(current_batch_count_video < MAX_OFFER_CANDIDATE_COUNT) {
								  current_batch_count_video++;
								  if(queuedRemoteCandidates != null){
									  queuedRemoteCandidates.add(candidate);
								  } else {
									  if(pc != null){
										  pc.addIceCandidate(candidate);
									  }
								  }
							  }
						  }

						  // Send the offer to the MCU once enough candidates are gathered
						  if(((callType == UserConstants.VIDEO_CALL) && (current_batch_count_audio == MAX_OFFER_CANDIDATE_COUNT) && (current_batch_count_video == MAX_OFFER_CANDIDATE_COUNT))
								  || ((callType == UserConstants.VOICE_CALL) && (current_batch_count_audio == MAX_OFFER_CANDIDATE_COUNT))) {
							  // The MCU destination is "sip:" followed by the shadow name, '@',
							  // the poll server host without its port, and the MCU port.
							  String callURL = "sip:"+CallManager.getInstance().getMCUShadowString()+"@"+ConnectionManager.getPollServer().split(":")[0]+":"+ConnectionManager.getMCUPort();

							  // A video call waits for one audio and one video candidate, a voice
							  // call for one audio candidate. If no local description exists yet,
							  // the state stays INVALID and the next candidate retries, since the
							  // counts stay at the threshold.
							  sendOfferSDP(callURL, false, null);
						  }
		    		  }
		    	  }
		      }
		    };
		    uiThreadExecutor.post(r);

	    }

	    /**
	     * Any error reported here is rethrown on the executor's thread.
	     */
	    public void onError(){
	     Runnable r = new Runnable() {
	        public void run() {
	          throw new RuntimeException("PeerConnection error!");
	        }
	      };
	      uiThreadExecutor.post(r);
	    }

	    @Override
	    public void onSignalingChange(PeerConnection.SignalingState newState){
		 
	    }

	    /**
	     * Unlike the other callbacks, the event dispatch here runs on the thread that delivers the
	     * callback; only the background change is posted.
	     */
	    @Override
	    public void onIceConnectionChange(PeerConnection.IceConnectionState newState){
	      Logger.info("onIceConnection Changed : " + newState);
	 	// A failed ICE connection is reported as a disconnect with error "9".
	 	if(newState == PeerConnection.IceConnectionState.FAILED) {
		    String[] errorData = {"9"};
		    ConnectionManager.dispatchEvent(EventDispatcher.CALL_DISCONNECT,errorData,context);
		}
	      if(newState == PeerConnection.IceConnectionState.CONNECTED) {
	      	final ObrinexVideoStreamsView remoteView = (ObrinexVideoStreamsView)mRemoteVideoView;
	      	Runnable r = new Runnable() {
		        public void run() {
			remoteView.setBackgroundColor(Color.TRANSPARENT);
		        }
		      };
		      // The remote view's background turns transparent 700 ms after the connection, on the
		      // executor's thread.
		      uiThreadExecutor.postDelayed(r, 700);
	    
	    	  ConnectionManager.dispatchEvent(EventDispatcher.CALL_ESTABLISHED,null,context);
	      }
	    }

	    @Override
	    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
		      // When gathering completes, this flushes whatever sendCandidateToZS still holds,
		      // even fewer than 4. An empty batch sends nothing. The flush is posted like the
		      // onIceCandidate tasks, so it runs after those already queued, on the same thread;
		      // once the call has ended there is no executor and nothing is flushed.
		      if(newState == PeerConnection.IceGatheringState.COMPLETE && uiThreadExecutor != null) {
			Runnable r = new Runnable() {
			public void run() {
				if(candidateBatchArray.size() != 0){
					JSONArray arr = new JSONArray();
					JSONObject jsonObj = new JSONObject();
					for (int i = 0; i < candidateBatchArray.size(); i++) {
						JSONObject json = null;
						try {
							json = new JSONObject (candidateBatchArray.get(i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						arr.put(json);
					}
					jsonPut(jsonObj, "candidates", arr);
					String batchString = jsonObj.toString();
					candidateBatchArray.clear();
					Logger.debug("Sending Candidate: \n" + batchString);
					byte[] stringArray;
					try {
						stringArray = batchString.getBytes("UTF-8");
					} catch (Exception ignored) {
						stringArray = batchString.getBytes();
					}
					String B64EncodedSDP = Base64.encodeToString(stringArray, Base64.DEFAULT).replaceAll("\n", "");
					try {
						stringArray = B64EncodedSDP.getBytes("UTF-8");
					} catch (Exception ignored) {
						stringArray = B64EncodedSDP.getBytes();
					}
					String doubleB64EncodedSDP = Base64.encodeToString(stringArray,  Base64.DEFAULT);
					zrtcClient.sendAnswerSDPToP2P(doubleB64EncodedSDP.replaceAll("\n", ""), p2pRemoteSubscriberId);
				}else{
					Logger.info("No candidates to send so returning");
				}
			}
			};
			uiThreadExecutor.post(r);
		      }
	    }

	    /**
	     * Attaches remote video to the renderer slots on the executor's thread. The first video
	     * stream fills the view. A later P2P stream, such as a screen share, takes the full view
	     * while the main stream moves to the small corner slot. It then ends the redirect guard
	     * and, after a switch, reports the redirect as done.
	     */
	    @SuppressWarnings("static-access")
		@Override
	    public void onAddStream(final MediaStream stream){
	     	Runnable r = new Runnable() {
	        public void run() {
	          Logger.debug("OnAddStream:: stream.videoTracks.size() = " + stream.videoTracks.size());
	          if (stream.videoTracks.size() > 0) {
	        	  // On the MCU path the map is emptied every time, so each MCU stream is treated
	        	  // as the first and fills the view.
	        	  if(!ConnectionManager.isp2pPlaced()) {
	        		  remoteRendersMap = new HashMap<String, VideoTrack>();
	        	  }
	        	  
	        	  Logger.debug("onAddStream :: Added media Stream : Map Size =  " + remoteRendersMap.size() + " :Label = " +stream.label() + " : " + ConnectionManager.isp2pPlaced());
	        	  if(remoteRendersMap.size() == 0) {
		            remoteVideoRenderer = new VideoRenderer(remoteRendererCallback);
		            stream.videoTracks.get(0).addRenderer(remoteVideoRenderer);
		            videoStreamId = stream.label();
	        	  } else {
	        		  // Before the swap, the small slot is given its 20x20 corner size again,
	        		  // because removeScreenShare shrinks it to 1x1.
	        		  VideoRendererGui.update(remoteRendererCallback2, 70, 5, 20, 20, VideoRendererGui.ScalingType.SCALE_ASPECT_FILL);
	        		  
	        		  // The main stream's renderer moves to the corner slot, and the new stream is
	        		  // drawn full size below.
	        		  VideoTrack rvTrack = remoteRendersMap.get(videoStreamId);
					  
	        		  if(rvTrack != null) {
	        			rvTrack.removeRenderer(remoteVideoRenderer);
	        			
	        			remoteVideoRenderer = new VideoRenderer(remoteRendererCallback2);
	        			rvTrack.addRenderer(remoteVideoRenderer);
	        			
	        			Logger.debug("rvTrack is not null: Switching.. RV and RV2");
	        		  } 
	        		  
	        		  stream.videoTracks.get(0).addRenderer(new VideoRenderer(remoteRendererCallback));
	        		  
	        		  // The second stream is also announced as an established call.
	        		  Intent intent_callAnsweredMessage = new Intent();
	      		      intent_callAnsweredMessage.setAction("CALL_ESTABLISHED_RESULT");
	      		      context.sendBroadcast(intent_callAnsweredMessage);
	        	  }
				  // Each video stream is recorded by label, so removeScreenShare and later streams
				  // can find it.
				  remoteRendersMap.put(stream.label(), stream.videoTracks.get(0));
	        	  
	          }
	          Logger.debug("onAddStream :: exiting");
			  // Remote media has arrived, so a redirect that was in progress is complete.
			  getInstance().updateSRStatus();
			  
			  // After a partial clear, only a switch that ended on the P2P path reports
			  // SERVER_REDIRECT_STATUS OK with the stored command id. The flag is cleared on
			  // either path.
			  if(getInstance().notFullCallClear) {
				  if(ConnectionManager.isp2pPlaced()) {
					  Zebra z = new Zebra(ConnectionManager.getDyanmicUsername(), ConfigManager.getInstance().getCommonParam(SettingItemNames.settings_servicename).toString(), "SERVER_REDIRECT_STATUS");
					  z.setZEventKeyValue("command_id", getInstance().command_id);
					  z.setZEventKeyValue("status", "OK");
					  getInstance().sendPostZebratoZS(getInstance().createZSZebraUrl(), getInstance().createZSPostData(z, "sendMessageToMCU"));
					  getInstance().command_id = "";
				  }
				  getInstance().notFullCallClear = false;
			  }
	        }
	      };
	      uiThreadExecutor.post(r);
	    }

	    @Override
	    public void onRemoveStream(final MediaStream stream){
	     
	    }

	    /**
	     * Any remote data channel is rethrown as an error on the executor's thread.
	     */
	    @Override
	    public void onDataChannel(final DataChannel dc){
	      Runnable r = new Runnable() {
	        public void run() {
	          throw new RuntimeException(
	              "AppRTC doesn't use data channels, but got: " + dc.label() +
	              " anyway!");
	        }
	      };
	      uiThreadExecutor.post(r);
	    }

	    // Called when renegotiation is needed.  For example, when
	    // MediaConstraints or MediaStream changes.  This is not called when the
	    // PeerConnection is created.
		@Override
	    public void onRenegotiationNeeded() {
	    }
	  }
	  
	public static void main(String[] args) {
	}

	/**
	 * Sends the local offer to callURL on the current path, with no subscriber id.
	 */
	public void createConnectionToZS() {
		Logger.info("--------Calling createConnectionToZS---------");
		sendOfferSDP(callURL, ConnectionManager.isp2pPlaced(), null);
	}


	/**
	 * Registers the open, message and close receivers first, so P2P events that follow the session
	 * request are not missed. It then asks the server, asynchronously through zsMessage, for a P2P
	 * session for the stored roomID, which must already be set.
	 */
	public void createP2PSessionToZS() {
		Logger.info("--------Calling createP2PSessionToZS---------");
		EventManager.addListener(context, mP2P_ON_OPEN_HANDLER, "ZEBRA:ZWRTC_P2P_ON_OPEN");
		EventManager.addListener(context, mP2P_ON_MESSAGE_HANDLER, "ZEBRA:ZWRTC_P2P_ON_MESSAGE");
		EventManager.addListener(context, mP2P_ON_CLOSE_HANDLER, "ZEBRA:ZWRTC_P2P_ON_CLOSE");
		
		Zebra createp2pSessionZebra = new Zebra(ConnectionManager.getDyanmicUsername() , ConfigManager.getInstance().getCommonParam(SettingItemNames.settings_servicename).toString(), ConnectionManager.getZSZebraHandler() + "#createP2PSession");
		createp2pSessionZebra.setZEventKeyValue("roomID", ConfigManager.getInstance().getUserParam("roomID").toString());
		Logger.debug("CreateP2PSessionZebra: \n" + createp2pSessionZebra.toXML().toString());
		getInstance().sendPostZebratoZS(getInstance().createZSZebraUrl(), getInstance().createZSPostData(createp2pSessionZebra, "zsMessage"));
	}

	/**
	 * Removes the screen share with the given label and gives the full view back to the main
	 * stream. The small slot shrinks to 1x1 percent at the origin. Any exception is logged and
	 * dropped.
	 */
	public void removeScreenShare(String label) {
		Logger.debug("removeScreenShare : streamId = " + label);
		// The main stream itself is never removed this way.
		if(!label.equals(videoStreamId)) {
			try {
				VideoTrack rvTrack = remoteRendersMap.get(videoStreamId);
				
				VideoTrack rvTrackSmall = remoteRendersMap.remove(label);
				Logger.debug("removeScreenShare : Size of map = " + remoteRendersMap.size());
				if(rvTrack != null) {
					rvTrack.removeRenderer(remoteVideoRenderer);
					rvTrackSmall.removeRenderer(remoteVideoRenderer);
					
					remoteVideoRenderer = new VideoRenderer(remoteRendererCallback);
					rvTrack.addRenderer(remoteVideoRenderer);
					
					Logger.debug("rvTrack is not null: Switching.. RV and RV2");
					// Shrinking rather than dropping the callback keeps the slot available for the
					// next second stream.
					VideoRendererGui.update(remoteRendererCallback2, 0, 0, 1, 1, VideoRendererGui.ScalingType.SCALE_ASPECT_FILL);
				} 
				
			} catch(Exception e) {
				e.printStackTrace();
				Logger.error(e.getMessage());
			}
		}  
	}
	
	/**
	 * Runs once per end or second-call end after disconnectAndExit's clean event, then unregisters
	 * itself. ProcessEndCall runs before deInitializeMediaEngine because it needs the executor
	 * that the latter nulls.
	 */
	private BroadcastReceiver mHandleWebRTCClearedCallEnd = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) { 
			context.unregisterReceiver(mHandleWebRTCClearedCallEnd);

			ObrinexStateHandler.getInstance().endCall();

			// Runs before the listeners are removed and the media engine is released.
			ProcessEndCall();

			CallManager.getInstance();
			chatSessionId = "";
			ConfigManager.getInstance().setUserParam("roomID", "");
			
			// After a second call only one end skips the listener removal; the flag is then set
			// back.
			if(isRemoveListeners) {
				EventManager.removeListener(context, mMCUDISCONNECT_HANDLER);
				EventManager.removeListener(context, mZENONWAKE_FAIL_HANDLER);
				EventManager.removeListener(context, mSERVER_REDIRECT_HANDLER);
			} else {
				isRemoveListeners = true;
			}

			// Released last, once nothing more needs to be posted.
			deInitializeMediaEngine();
			
			Intent intent_clearCallUI = new Intent();
			intent_clearCallUI.setAction("REMOVE_CALL_SCREEN_EVENT");
			context.sendBroadcast(intent_clearCallUI);
		}
	};

	/**
	 * One-shot cleanup after a reject. Unlike the end receiver, it sends no end-call request and
	 * always removes the call listeners.
	 */
	private BroadcastReceiver mHandleWebRTCClearedCallReject = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			context.unregisterReceiver(mHandleWebRTCClearedCallReject);

			ObrinexStateHandler.getInstance().rejectCall();

			chatSessionId = "";

			EventManager.removeListener(context, mMCUDISCONNECT_HANDLER);
			EventManager.removeListener(context, mZENONWAKE_FAIL_HANDLER);
			EventManager.removeListener(context, mSERVER_REDIRECT_HANDLER);
			deInitializeMediaEngine();

			
			Intent intent_clearCallUI = new Intent();
			intent_clearCallUI.setAction("REMOVE_CALL_SCREEN_EVENT");
			context.sendBroadcast(intent_clearCallUI);
		}
	};


    /**
     * One-shot receiver for the clean event after GAEHandler.onClose.
     */
    private BroadcastReceiver mHandleWebRTCClearedCallSwitch = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			context.unregisterReceiver(mHandleWebRTCClearedCallSwitch);

			Logger.debug("onClose: notFullCallClear : " + CallManager.getInstance().notFullCallClear);
			// A partial clear moves the call to the other path. Otherwise the call is over and
			// only the P2P flag is dropped.
			if(CallManager.getInstance().notFullCallClear) {
				Logger.debug("isP2PPlaced = " + ConnectionManager.isp2pPlaced());
				if(ConnectionManager.isp2pPlaced()) {
		    		  CallManager.getInstance().convertFromP2PToMCU();
		    	  }else {
		    		  CallManager.getInstance().convertFromMCUToP2P();
		    	  }
				        
			} else {
				// A full clear only drops the P2P flag; no reconnect follows.
				if(ConnectionManager.isp2pPlaced()) {
		    		  ConnectionManager.p2pPlaced(false);
		    	  }
			}
		}
	};
    
    /**
     * Handles P2P messages that arrive before the call's channel client exists. NEW_SUBSCRIBER
     * switches the call to P2P and joins the room. DATA is held until the client is a channel
     * client, and then the held messages are replayed.
     */
    @SuppressWarnings("unchecked")
	private BroadcastReceiver mP2P_ON_MESSAGE_BEFORE_CALL_HANDLER = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {        	
        	Logger.info("--------Intent in mP2P_ON_MESSAGE_BEFORE_CALL_HANDLER recieved---------");
        	
        	Bundle mData = intent.getExtras();
        	Zebra zsMessageZebra = (Zebra)mData.getSerializable("ZEBRA:ZWRTC_P2P_ON_MESSAGE");
        	String type = zsMessageZebra.getZEventKeyValue("type");
        	Logger.debug("mP2P_ON_MESSAGE_BEFORE_CALL_HANDLER: Type: " + type);
        	if(type.equals("NEW_SUBSCRIBER")) {
        		// The message is held only while AppRTCClient is not a channel client, for
        		// clearMessageZebras to replay.
        		if(!AppRTCClient.getInstance().isChannelClient()) {
        			messageZebras.add(zsMessageZebra);
        		}
        		ConnectionManager.p2pPlaced(true);
    			AppRTCClient.getInstance().connectToRoom("");
        	} else if (type.equals("DATA")) {
        		String answerSDP = zsMessageZebra.getZEventKeyValue("data");
            	Logger.info("mP2P_ON_MESSAGE_BEFORE_CALL_HANDLER: Type - DATA | data = \n" + answerSDP);
            	String str = "<![CDATA[";
            	answerSDP = answerSDP.substring(answerSDP.lastIndexOf(str)+str.length(),answerSDP.lastIndexOf("]]>"));
            	// Once the client is a channel client, the earlier held messages are replayed and
            	// this one is not added.
            	if(!AppRTCClient.getInstance().isChannelClient()) {
            		messageZebras.add(zsMessageZebra);
            	} else {
            		clearMessageZebras();
            	}
        	} else {
        		Logger.info("mP2P_ON_MESSAGE_BEFORE_CALL_HANDLER: Type = \n" + type);
        	}
		}
	};
	
	/**
	 * Only the answering side removes the P2P receivers here.
	 */
	public void close() {
		if(!AppRTCClient.getInstance().isInitiator()) {
			EventManager.removeListener(context, mP2P_ON_OPEN_HANDLER);
			EventManager.removeListener(context, mP2P_ON_MESSAGE_HANDLER);
			EventManager.removeListener(context, mP2P_ON_CLOSE_HANDLER);
		}
	}
	
	/**
	 * Handles the MCU's disconnect. It dispatches CALL_DISCONNECT, with the error code from
	 * element 4 when the array holds more than four entries and "Remote Hung Up" otherwise, then
	 * tears the call down and ends it on the server.
	 */
	private BroadcastReceiver mMCUDISCONNECT_HANDLER = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {        	
        	String[] hungUpData = {"Remote Hung Up"};
        	String [] intent_data = intent.getExtras().getStringArray("MCUDISCONNECT_RESULT");
        	
        	// Only an array with more than four entries carries an error code.
        	if(intent_data.length > 4)
        	{
        		String error_code = intent_data[4];
        		
    			// For error codes 8, 10 and 19 an invite is sent to the remote party
        		if(error_code.equals("8") || error_code.equals("10") || error_code.equals("19")) {
	        		Zebra sendInviteZebra = new Zebra (ConnectionManager.getDyanmicUsername(), ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString(), "com.requestec.smg.apps.xmpp.ZXMLGateway#sendInvite");
			        sendInviteZebra.setZEventKeyValue("destination", remotePartyName);
					// The invite type follows the name's form: any '@' makes it email, anything
					// else tel.
					if (remotePartyName.contains("@")) {
				        sendInviteZebra.setZEventKeyValue("type", "email");
					} else {
				        sendInviteZebra.setZEventKeyValue("type", "tel");
					}
			        
			        sendInviteZebra.setZEventKeyValue("name", remotePartyName);
			        // The reply handler belongs to this invite only and runs on the thread that
			        // built it.
			        Handler handler = new Handler(){
			            @Override
			            public void handleMessage(Message message){
			            	Logger.debug("Received HTTP Poll Response with Message: "+message.what);
			                switch(message.what){
			                case HttpConnection.DID_START :
			                	Logger.debug("Starting HTTP JSInterface Get Connection");
			                    break;
			                case HttpConnection.DID_ERROR :
			                	Logger.debug("received HttpConnection Error");
			                    break;
			                case HttpConnection.DID_SUCCEED :
			                {
			                    	Logger.debug("Received HTTP Get Response in JSInterface");
			                    			// Only DID_SUCCEED carries the response array. "-98" is
			                    			// reported as already invited, and a non-empty
			                    			// mobile_to forwards the whole response.
			                    			String[] sendInviteResponse = (String[])message.obj;
			                    			
			                    			Zebra z = Zebra.ParseZEBRAMessage(sendInviteResponse[0]);
			                    			if(z !=null)
			                    			{
			                    				if (sendInviteResponse[0].contains("error_code=\"-98\"")) {
			                    					String[] errorData = {"Error:already invited"};
			                    					ConnectionManager.dispatchEvent(EventDispatcher.SMS_INVITE_UPDATE, errorData, context);
			                    				}
			                    				   	                    				
			                    				if(z.getZEventKeyValue("mobile_to") != null && !z.getZEventKeyValue("mobile_to").equals(""))
			                    				{
			                    					ConnectionManager.dispatchEvent(EventDispatcher.SMS_INVITE_UPDATE, sendInviteResponse, context);
			                    				}
			                    			}

			                    break;
			                }
			                default :
			                    break;
			                }
			            }
			        };

			        ConnectionManager.sendZebratoCLS(sendInviteZebra, handler);
        		}
		        
		        // The error code replaces the default text as the disconnect data.
		        hungUpData[0] = intent_data[4];
        	}
    		// The event is dispatched before the local teardown and the server-side end.
    		ConnectionManager.dispatchEvent(EventDispatcher.CALL_DISCONNECT, hungUpData, context);
    		disconnectAndExit();
    		ProcessEndCall();
        }
	}; 
	
	/**
	 * Reports a wake failure as a remote reject. The server-side end is skipped during a second
	 * call, so the first call stays up.
	 */
	private BroadcastReceiver mZENONWAKE_FAIL_HANDLER = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
				Logger.info("--------Intent in mZENONWAKE_FAIL_HANDLER recieved---------");
			    
		        String[] remoteRejectedData = {"Remote Rejected"};
				ConnectionManager.dispatchEvent(EventDispatcher.CALL_DISCONNECT, remoteRejectedData, context);

				// During a second call nothing else is torn down here.
				if(!isSecondCall) {
					ProcessEndCall();
				}
		}
	};

	/**
	 * Acts on a server redirect whose zebra is element 3 of the intent's array. mcu=true moves the
	 * call to the MCU and mcu=false moves it to P2P, using the zebra's caller address and command
	 * id. Only one redirect is handled at a time.
	 */
	private BroadcastReceiver mSERVER_REDIRECT_HANDLER = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {        	
        	Logger.info("--------Intent in mSERVER_REDIRECT_ResultReceiver recieved---------");
			if(intent.getAction().equals("SERVER_REDIRECT_RESULT")) {
				Logger.info("Server Redirect Result received! Making Media Call...");

				String [] intent_data = intent.getExtras().getStringArray("SERVER_REDIRECT_RESULT");
				// Element 3 must hold the zebra's XML; a redirect with fewer elements is not
				// handled.
				Zebra serverRedirectZebra = Zebra.ParseZEBRAMessage(intent_data[3]);

				// Later redirects are ignored until onAddStream or the end-call thread clears the
				// guard.
				if (!isSRInProgress) {
					isSRInProgress = true;
					
					// Once the call is headed to the MCU, early P2P messages are no longer held.
					if(serverRedirectZebra.getZEventKeyValue("mcu") != null && serverRedirectZebra.getZEventKeyValue("mcu").equalsIgnoreCase("true")) {
						EventManager.removeListener(context, mP2P_ON_MESSAGE_BEFORE_CALL_HANDLER);
						
						Logger.info("SR: isP2P: " + ConnectionManager.isp2pPlaced());
						// Moving from P2P to the MCU keeps the call: the flag marks the clear as
						// partial, the P2P close (348) clears the P2P media, and the switch receiver
						// then connects again through the MCU with a new pc and offer. onOpen makes
						// no offer while the old pc still has its local description.
						if(ConnectionManager.isp2pPlaced()) {
							notFullCallClear = true;
							String[] evtData = {"switch"};
							ConnectionManager.dispatchEvent(EventDispatcher.ACTION_OUTGOING, evtData, ConnectionManager.getActivityContext());
							EventManager.dispatchEvent(EventDispatcher.ZWRTC_P2P_ON_CLOSE, intent_data, ConnectionManager.getCurrentContext());
							gaeHandler.onOpen();
						} else {
							// A call already on the MCU path simply rejoins the room there.
							ConnectionManager.dispatchEvent(EventDispatcher.ACTION_OUTGOING, null, context);
							ConnectionManager.p2pPlaced(false);
							AppRTCClient.getInstance().connectToRoom("");
						}
					}  else if(serverRedirectZebra.getZEventKeyValue("mcu") != null && serverRedirectZebra.getZEventKeyValue("mcu").equalsIgnoreCase("false")){
							// The room id is the text between the first and second colons of the
							// caller's address. For example, "wrtc:abc" gives "abc".
							String callerP2PAddress = serverRedirectZebra.getZEventKeyValue("callerP2PAddress");
							// Kept for the SERVER_REDIRECT_STATUS OK that onAddStream sends once
							// P2P media arrives.
							command_id = serverRedirectZebra.getZEventKeyValue("command_id");
							notFullCallClear = true;
							callURL = callerP2PAddress.split(":")[1];
							ConfigManager.getInstance().setUserParam("roomID", callerP2PAddress.split(":")[1]);
							String[] evtData = {"switch"};
							ConnectionManager.dispatchEvent(EventDispatcher.ACTION_OUTGOING, evtData, ConnectionManager.getActivityContext());
							EventManager.dispatchEvent(EventDispatcher.ZWRTC_ZS_ON_CLOSE, intent_data, ConnectionManager.getCurrentContext());
							// Closing the channel registers the switch receiver, and that receiver
							// then calls convertFromMCUToP2P, since the call is not P2P at this
							// point.
							if(gaeHandler != null) {
								gaeHandler.onClose();
							}
							ConfigManager.getInstance().setUserParam("creationTime", "");
					} 
				}
			}
		}
	}; 
	
	/**
	 * Registered by each MCU sendOfferSDP. A non-empty sdp field is passed to onMessage, which
	 * reads it through the MCU answer path.
	 */
	@SuppressWarnings("unchecked")
	private BroadcastReceiver mPLACE_CALL_RESPONSE_HANDLER = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {        	
        	Logger.info("--------Intent in mPLACE_CALL_RESPONSE_HANDLER recieved---------");
        	
        	Bundle mData = intent.getExtras();
        	Zebra zsMessageZebra = (Zebra)mData.getSerializable("ZEBRA:PLACE_CALL_RESPONSE");
        	String answerSDP = zsMessageZebra.getZEventKeyValue("sdp");
        	Logger.debug("answerSDP = " + answerSDP);
        	// An empty or missing sdp is ignored, and the call keeps waiting.
        	if((answerSDP != null) && (answerSDP.length() > 0)) {
        		gaeHandler.onMessage(answerSDP); 
        	} 
		}
	}; 
	
	/**
	 * Only logs the open event; the P2P exchange starts with the subscriber list.
	 */
	@SuppressWarnings("unchecked")
	private BroadcastReceiver mP2P_ON_OPEN_HANDLER = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {        	
        	Logger.info("--------Intent in mP2P_ON_OPEN_HANDLER recieved---------");
		}
	};
	
	/**
	 * Turns the server's P2P events into GAEHandler messages. NEW_SUBSCRIBER becomes a subscriber
	 * message, SUBSCRIBER_LIST starts the offer and picks the first subscriber, and DATA hands the
	 * unwrapped payload to onMessage.
	 */
	@SuppressWarnings("unchecked")
	private BroadcastReceiver mP2P_ON_MESSAGE_HANDLER = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {        	
        	Logger.info("--------Intent in GAECHannelClient: mP2P_ON_MESSAGE_HANDLER recieved---------");
        	
        	Bundle mData = intent.getExtras();
        	Zebra zsMessageZebra = (Zebra)mData.getSerializable("ZEBRA:ZWRTC_P2P_ON_MESSAGE");
        	String type = zsMessageZebra.getZEventKeyValue("type");
        	Logger.info("GAECHannelClient: mP2P_ON_MESSAGE_HANDLER | type = " + type);
        	
        	if(type.equals("NEW_SUBSCRIBER")) {
        		String subId = zsMessageZebra.getZEventKeyValue("subID");
        		Logger.info("GAECHannelClient: mP2P_ON_MESSAGE_HANDLER | subId = " + subId);
        		
        		// Built as plain JSON, which onMessage reads through its fallback parse.
        		JSONObject json = new JSONObject();
    	    	jsonPut(json, "type", "subscriber");
    	    	jsonPut(json, "id", subId); 
    	    	if(gaeHandler != null) {
    	    		gaeHandler.onMessage(json.toString());
    	    	}
        	} else if(type.equals("SUBSCRIBER_LIST")) {
        		// Collects sub_0 up to sub_(count-1) and stops at the first missing entry. For
        		// count "3" with only sub_0 and sub_1 present, the list holds two ids.
        		String count = zsMessageZebra.getZEventKeyValue("count");
        		ArrayList<String> sub = new ArrayList<String>();
        		int subCount = Integer.parseInt(count);
        		for(int i = 0; i < subCount; i++) {
        			String subEntry = zsMessageZebra.getZEventKeyValue("sub_"+i);
        			if(subEntry == null) {
        				break;
        			}
        			sub.add(subEntry);
        		}
        		// onOpen creates the offer before the subscriber id is set. The offer itself goes
        		// out from onCreateSuccess, after the executor runs, addressed to that id.
        		if(gaeHandler != null) {
        			gaeHandler.onOpen();
        			if(!sub.isEmpty()) {
        				JSONObject json = new JSONObject();
        				jsonPut(json, "type", "subscriber");
        				jsonPut(json, "id", sub.get(0)); 
        				gaeHandler.onMessage(json.toString());	
        			}
        		}
        	} else if (type.equals("DATA")) {
        		String answerSDP = zsMessageZebra.getZEventKeyValue("data");
            	Logger.info("mP2P_ON_MESSAGE_HANDLER: Type - DATA | data = \n" + answerSDP);
            	// Keeps the text between the last "<![CDATA[" and the last "]]>", so the data must
            	// carry that wrapper. "<![CDATA[xyz]]>" gives "xyz", from index 9 up to index 12.
            	String str = "<![CDATA[";
            	answerSDP = answerSDP.substring(answerSDP.lastIndexOf(str)+str.length(),answerSDP.lastIndexOf("]]>"));
            	Logger.info("--------answerSDP---------" + "  " + answerSDP);
            	if(gaeHandler != null) {
        			gaeHandler.onMessage(answerSDP);
            	}
        	} else {
        		Logger.info("mP2P_ON_MESSAGE_HANDLER: Type = \n" + type);
        	}
		}
	}; 
	
	/**
	 * Removes the three P2P receivers before closing, so events after the close do not reach them.
	 * gaeHandler.onClose then starts the switch-aware teardown.
	 */
	@SuppressWarnings("unchecked")
	private BroadcastReceiver mP2P_ON_CLOSE_HANDLER = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {        	
        	Logger.info("--------Intent in mP2P_ON_CLOSE_HANDLER recieved---------");
        	// The receivers are removed first, so a switch that reopens P2P registers them anew in
        	// createP2PSessionToZS.
        	EventManager.removeListener(context, mP2P_ON_OPEN_HANDLER);
	    	EventManager.removeListener(context, mP2P_ON_MESSAGE_HANDLER);
	    	EventManager.removeListener(context, mP2P_ON_CLOSE_HANDLER);
        	if(gaeHandler != null) {
        		gaeHandler.onClose();
        	} 
		}
	};
	
	/**
	 * The local stream from onIceServers, or null before it is built and after disconnectAndExit.
	 */
	public MediaStream getGlobalMediaStream() {
		return globalMediaStream;
	}
	 
}
