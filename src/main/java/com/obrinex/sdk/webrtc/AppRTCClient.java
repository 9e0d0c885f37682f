package com.obrinex.sdk.webrtc;

import com.obrinex.sdk.configuration.ConfigManager;
import com.obrinex.sdk.configuration.SettingItemNames;
import com.obrinex.sdk.configuration.UserConstants;
import com.obrinex.sdk.core.CallManager;
import com.obrinex.sdk.core.ConnectionManager;
import com.obrinex.sdk.core.Logger;
import com.obrinex.sdk.core.Zebra;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;

/**
 * The signalling side of a call. connectToRoom hands the ICE servers from the login to the
 * IceServersObserver (CallManager), which builds the PeerConnection, and then opens the channel
 * (GAEChannelClient). Offers, answers and candidates go out through the poll server: to the MCU
 * as PLACE_CALL, or to the P2P session as sendP2PData.
 */
public class AppRTCClient {

	/**
	 * Receives the ICE servers of a connection. It is called on the thread that called
	 * connectToRoom, before the channel is opened.
	 */
	public interface IceServersObserver {
		void onIceServers(List<PeerConnection.IceServer> iceServers);
	}

	private static AppRTCClient instance = null;

	private final GAEChannelClient.MessageHandler gaeHandler;
	private final IceServersObserver iceServersObserver;
	private GAEChannelClient channelClient = null;
	private boolean channelClientOpen = false;
	private boolean initiator = false;
	private MediaConstraints pcConstraints = null;
	private MediaConstraints videoConstraints = null;
	private MediaConstraints audioConstraints = null;

	private AppRTCClient(GAEChannelClient.MessageHandler gaeHandler, IceServersObserver iceServersObserver) {
		this.gaeHandler = gaeHandler;
		this.iceServersObserver = iceServersObserver;
	}

	/**
	 * Makes a new client, which from then on is the one getInstance returns.
	 */
	public static AppRTCClient getNewInstance(GAEChannelClient.MessageHandler gaeHandler, IceServersObserver iceServersObserver) {
		instance = new AppRTCClient(gaeHandler, iceServersObserver);
		return instance;
	}

	/**
	 * The client made by the last getNewInstance, or null before the first one.
	 */
	public static AppRTCClient getInstance() {
		return instance;
	}

	/**
	 * Starts a connection. The url is not used: the room is the "roomID" user param in P2P mode,
	 * and the MCU otherwise. Fresh constraints are made, the observer gets the ICE servers, and
	 * then the channel is opened.
	 */
	public void connectToRoom(String url) {
		Logger.debug("AppRTCClient: connectToRoom: isP2P = " + ConnectionManager.isp2pPlaced());
		List<PeerConnection.IceServer> iceServers = getIceServers();

		pcConstraints = new MediaConstraints();
		// Present for both call types: the video source is made for voice calls too.
		videoConstraints = new MediaConstraints();
		audioConstraints = new MediaConstraints();

		iceServersObserver.onIceServers(iceServers);

		// Set before the channel client is made: its constructor replays the P2P messages
		// buffered before the call, and they must find the channel open.
		channelClientOpen = true;
		channelClient = new GAEChannelClient(gaeHandler);
	}

	public MediaConstraints pcConstraints() {
		return pcConstraints;
	}

	public MediaConstraints videoConstraints() {
		return videoConstraints;
	}

	public MediaConstraints audioConstraints() {
		return audioConstraints;
	}

	/**
	 * Sends the text to every other member of the P2P room.
	 */
	public void sendMessage(String msg) {
		sendP2PData(msg, "");
	}

	/**
	 * Sends the offer (double Base64 SDP) to the MCU as PLACE_CALL with a new call id. Its answer
	 * comes back on the poll as PLACE_CALL_RESPONSE.
	 */
	public void sendOfferSDPToZS(String sdp) {
		Zebra z = new Zebra(ConnectionManager.getDyanmicUsername(), getServiceName(), "PLACE_CALL");
		z.setZEventKeyValue("sdp", sdp);
		z.setZEventKeyValue("call_id", ConnectionManager.generateCallId());
		z.setZEventKeyValue("type", CallManager.getCallType() == UserConstants.VIDEO_CALL ? "VIDEO" : "VOICE");
		Logger.debug("AppRTCClient: sending PLACE_CALL: " + z.toXML());
		CallManager cm = CallManager.getInstance();
		cm.sendPostZebratoZS(cm.createZSZebraUrl(), cm.createZSPostData(z, "sendMessageToMCU"));
	}

	public void sendOfferSDPToP2P(String sdp, String subId) {
		sendP2PData(sdp, subId);
	}

	public void sendAnswerSDPToP2P(String sdp, String subId) {
		sendP2PData(sdp, subId);
	}

	/**
	 * Closes the channel. CallManager then drops its P2P listeners if this side is not the
	 * initiator.
	 */
	public void disconnect() {
		Logger.debug("AppRTCClient: disconnect");
		if (channelClient != null) {
			channelClient.close();
			channelClient = null;
		}
		channelClientOpen = false;
		CallManager.getInstance().close();
	}

	public boolean isInitiator() {
		return initiator;
	}

	public void setInitiator(boolean initiator) {
		this.initiator = initiator;
	}

	/**
	 * True from connectToRoom until disconnect. While false, P2P messages are buffered by
	 * CallManager.
	 */
	public boolean isChannelClient() {
		return channelClientOpen;
	}

	/**
	 * DATA to the subscriber subId of the P2P room, or to every other member when subId is empty.
	 */
	private void sendP2PData(String data, String subId) {
		Zebra z = new Zebra(ConnectionManager.getDyanmicUsername(), getServiceName(), ConnectionManager.getZSZebraHandler() + "#sendP2PData");
		z.setZEventKeyValue("roomID", String.valueOf(ConfigManager.getInstance().getUserParam("roomID")));
		z.setZEventKeyValue("subID", subId == null ? "" : subId);
		z.setZEventKeyValue("data", data);
		Logger.debug("AppRTCClient: sendP2PData to '" + subId + "'");
		CallManager cm = CallManager.getInstance();
		cm.sendPostZebratoZS(cm.createZSZebraUrl(), cm.createZSPostData(z, "zsMessage"));
	}

	/**
	 * The "stun_turn" user param from the login (comma separated, "stun:host:port" or
	 * "turn:user:password@host:port"; empty or "0" means none), then the media STUN server when
	 * both its address and port are known.
	 */
	private List<PeerConnection.IceServer> getIceServers() {
		List<PeerConnection.IceServer> iceServers = new ArrayList<PeerConnection.IceServer>();

		Object stunTurn = ConfigManager.getInstance().getUserParam("stun_turn");
		String servers = stunTurn == null ? "" : stunTurn.toString().trim();
		if (!servers.equals("") && !servers.equals("0")) {
			for (String entry : servers.split(",")) {
				entry = entry.trim();
				if (entry.equals("") || entry.equals("0")) {
					continue;
				}
				iceServers.add(parseIceServer(entry));
			}
		}

		String stunIP = ConnectionManager.getMediaStunServerIP();
		String stunPort = ConnectionManager.getMediaStunServerPort();
		if (stunIP != null && !stunIP.equals("") && stunPort != null && !stunPort.equals("")) {
			iceServers.add(new PeerConnection.IceServer("stun:" + stunIP + ":" + stunPort, "", ""));
		}

		for (PeerConnection.IceServer server : iceServers) {
			Logger.debug("AppRTCClient: ICE server " + server);
		}
		return iceServers;
	}

	/**
	 * "turn:user:password@host:port" gives uri "turn:host:port" with the user and password; an
	 * entry without '@' is the uri, with no user and password.
	 */
	private static PeerConnection.IceServer parseIceServer(String entry) {
		int at = entry.lastIndexOf('@');
		int colon = entry.indexOf(':');
		if (at < 0 || colon < 0 || colon > at) {
			return new PeerConnection.IceServer(entry, "", "");
		}
		String scheme = entry.substring(0, colon);
		String credentials = entry.substring(colon + 1, at);
		String host = entry.substring(at + 1);
		String username = credentials;
		String password = "";
		int sep = credentials.indexOf(':');
		if (sep >= 0) {
			username = credentials.substring(0, sep);
			password = credentials.substring(sep + 1);
		}
		return new PeerConnection.IceServer(scheme + ":" + host, username, password);
	}

	private static String getServiceName() {
		return ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString();
	}
}
