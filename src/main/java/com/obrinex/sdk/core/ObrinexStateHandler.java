package com.obrinex.sdk.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obrinex.sdk.configuration.ConfigManager;
import com.obrinex.sdk.configuration.SDKConstants;
import com.obrinex.sdk.configuration.SettingItemNames;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * The session's polling thread. It asks the poll server for the session's events
 * ({poll server}/zmobile3/?username&service&sessionid&comm=poll), one zebra per answer line, and
 * dispatches each until stopPolling. A Thread starts once, so after stopPolling (or after its loop
 * ended) getInstance gives a new, unstarted one.
 */
public class ObrinexStateHandler extends Thread {

	/** Number of polls sent, over all polling threads. */
	public static int obrinex_counter = 0;

	private static ObrinexStateHandler instance = null;

	private volatile boolean started = false;
	private volatile boolean stopRequested = false;
	private volatile boolean finished = false;
	private volatile HttpGet currentRequest = null;

	private volatile boolean incomingCallStatus = false;
	private volatile String callToken = null;
	private volatile String callLine = null;

	private ObrinexStateHandler() {
		super("ObrinexStateHandler");
		setDaemon(true);
	}

	public static synchronized ObrinexStateHandler getInstance() {
		if (instance == null || instance.stopRequested || instance.finished) {
			instance = new ObrinexStateHandler();
		}
		return instance;
	}

	/**
	 * True from the moment run() begins polling.
	 */
	public boolean isStarted() {
		return started;
	}

	@Override
	public void run() {
		started = true;
		Logger.info("ObrinexStateHandler: polling started");
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 25000);
		boolean connected = false;
		try {
			while (!stopRequested) {
				obrinex_counter++;
				String[] lines = poll(httpClient);
				if (stopRequested) {
					break;
				}
				if (lines == null) {
					// the poll failed on the network: wait a second and poll again
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Logger.debug("ObrinexStateHandler: wait interrupted");
					}
					continue;
				}
				if (!connected && !isExpired(lines)) {
					connected = true;
					ConnectionManager.dispatchEvent(EventDispatcher.CONNECTION_STATUS_CHANGED, "CONNECTED", ConnectionManager.getCurrentContext());
				}
				for (int i = 0; i < lines.length && !stopRequested; i++) {
					try {
						handleLine(lines[i]);
					} catch (Exception e) {
						Logger.error("ObrinexStateHandler: could not handle poll line " + lines[i] + ": " + e);
					}
				}
			}
		} finally {
			finished = true;
			httpClient.getConnectionManager().shutdown();
			// a stopPolling interrupt must not reach the dispatch below
			Thread.interrupted();
			Logger.info("ObrinexStateHandler: polling stopped");
			ConnectionManager.dispatchEvent(EventDispatcher.CONNECTION_STATUS_CHANGED, "DISCONNECTED", ConnectionManager.getCurrentContext());
		}
	}

	/**
	 * One poll: the answer's non-empty lines, or null when the request failed.
	 */
	private String[] poll(DefaultHttpClient httpClient) {
		String url = ConnectionManager.getPollServerWithProtocol() + "/zmobile3/" + sessionQuery() + "&comm=poll";
		Logger.debug("ObrinexStateHandler poll " + obrinex_counter + ": " + url);
		try {
			HttpGet httpGet = new HttpGet(url);
			currentRequest = httpGet;
			if (stopRequested) {
				return null;
			}
			HttpResponse response = httpClient.execute(httpGet);
			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
			List<String> lines = new ArrayList<String>();
			String line;
			while ((line = br.readLine()) != null) {
				if (line.trim().length() > 0) {
					lines.add(line);
				}
			}
			br.close();
			int status = response.getStatusLine().getStatusCode();
			if (status != 200) {
				Logger.error("ObrinexStateHandler: poll answered HTTP " + status);
				return null;
			}
			return lines.toArray(new String[lines.size()]);
		} catch (IOException | RuntimeException e) {
			Logger.debug("ObrinexStateHandler: poll failed: " + e);
			return null;
		} finally {
			currentRequest = null;
		}
	}

	private static boolean isExpired(String[] lines) {
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].contains("event=\"EXPIRED\"")) {
				return true;
			}
		}
		return false;
	}

	private void handleLine(String line) {
		Zebra z = Zebra.ParseZEBRAMessage(line);
		if (z == null) {
			Logger.error("ObrinexStateHandler: not a zebra: " + line);
			return;
		}
		String event = z.getEventType();
		Logger.info("ObrinexStateHandler: event " + event);

		if ("NOOP".equals(event)) {
			return;
		} else if ("EXPIRED".equals(event)) {
			String[] data = {ConnectionManager.getDyanmicUsername(), getServiceName(), ConnectionManager.getSessionId(), "EXPIRED", line};
			ConnectionManager.dispatchEvent(EventDispatcher.CONNECTION_LOST, data, ConnectionManager.getCurrentContext());
			stopRequested = true;
		} else if ("INCOMING_CALL".equals(event)) {
			callToken = z.getZEventKeyValue("callToken");
			callLine = z.getZEventKeyValue("line");
			setIncomingCallStatus(true);
			ConnectionManager.setIncomingCallZebra(z);
			CallManager.getInstance().sendEmptyMessage(SDKConstants.INCOMING_CALL);
		} else if ("MCU_DISCONNECT".equals(event)) {
			String reason = z.getZEventKeyValue("reason");
			String[] data;
			if (reason != null && !reason.equals("")) {
				data = new String[] {ConnectionManager.getDyanmicUsername(), getServiceName(), ConnectionManager.getSessionId(), "MCU_DISCONNECT", reason};
			} else {
				data = new String[] {ConnectionManager.getDyanmicUsername(), getServiceName(), ConnectionManager.getSessionId(), "MCU_DISCONNECT"};
			}
			ConnectionManager.dispatchEvent(EventDispatcher.MCUDISCONNECT, data, ConnectionManager.getCurrentContext());
		} else if ("REMOTE_REJECT".equals(event)) {
			ConnectionManager.dispatchEvent(EventDispatcher.ZENONWAKE_FAIL, null, ConnectionManager.getCurrentContext());
		} else if ("SERVER_REDIRECT".equals(event)) {
			String[] data = {ConnectionManager.getDyanmicUsername(), getServiceName(), ConnectionManager.getSessionId(), line};
			ConnectionManager.dispatchEvent(EventDispatcher.SERVER_REDIRECT, data, ConnectionManager.getCurrentContext());
		} else if ("ZWRTC_P2P_ON_MESSAGE".equals(event) || "ZWRTC_P2P_ON_OPEN".equals(event)
				|| "ZWRTC_P2P_ON_CLOSE".equals(event) || "PLACE_CALL_RESPONSE".equals(event)) {
			EventManager.dispatchEvent2(event, z, ConnectionManager.getCurrentContext());
		} else if ("CHAT".equals(event)) {
			String[] data = {z.getZEventKeyValue("from"), z.getZEventKeyValue("text")};
			ConnectionManager.dispatchEvent(EventDispatcher.TEXTMESSAGE, data, ConnectionManager.getCurrentContext());
		} else if ("SEND_SMS".equals(event)) {
			List<String> numbers = new ArrayList<String>();
			String numberList = z.getZEventKeyValue("numbers");
			if (numberList != null) {
				String[] parts = numberList.split(",");
				for (int i = 0; i < parts.length; i++) {
					if (parts[i].trim().length() > 0) {
						numbers.add(parts[i].trim());
					}
				}
			}
			final SMSDetails smsDetails = new SMSDetails(numbers, z.getZEventKeyValue("message"));
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					ConnectionManager.sendSMS(smsDetails);
				}
			});
		} else {
			Logger.info("ObrinexStateHandler: event not handled: " + event);
		}
	}

	/**
	 * Ends the polling loop: the request in flight is aborted, and the thread dispatches
	 * DISCONNECTED as it ends.
	 */
	public void stopPolling() {
		Logger.info("ObrinexStateHandler: stopPolling");
		stopRequested = true;
		HttpGet request = currentRequest;
		if (request != null) {
			request.abort();
		}
		interrupt();
	}

	public void unregisterPollingThreadRecievers() {
		// the polling thread registers no receivers, so there is nothing to remove
	}

	/**
	 * Tells the poll server that the session ends (comm=unregister).
	 */
	public void disconnectZSState() {
		String url = CallManager.getInstance().disconnectURL();
		Logger.info("ObrinexStateHandler: unregister " + url);
		ConnectionManager.httpPostConnection(url, "", new LogHandler("unregister"));
	}

	/**
	 * Tells the poll server that the incoming call on that line is accepted.
	 */
	public void zmtelAcceptCall(String line) {
		String url = ConnectionManager.getPollServerWithProtocol() + "/zmobile3/" + sessionQuery()
				+ "&comm=acceptcall&line=" + encode(line) + "&callToken=" + encode(callToken);
		Logger.info("ObrinexStateHandler: acceptcall " + url);
		ConnectionManager.httpGetConnection(url, new LogHandler("acceptcall"));
	}

	/**
	 * Tells the poll server that the incoming call is refused, then clears the call state.
	 */
	public void rejectCall() {
		String url = ConnectionManager.getPollServerWithProtocol() + "/zmobile3/" + sessionQuery()
				+ "&comm=rejectcall&line=" + encode(callLine) + "&callToken=" + encode(callToken);
		Logger.info("ObrinexStateHandler: rejectcall " + url);
		ConnectionManager.httpGetConnection(url, new LogHandler("rejectcall"));
		endCall();
	}

	/**
	 * Clears the call state.
	 */
	public void endCall() {
		setIncomingCallStatus(false);
		callToken = null;
		callLine = null;
		Zebra.setGlobalP2PAddressfromZebra(null);
	}

	public String getCallToken() {
		return callToken;
	}

	public void setIncomingCallStatus(boolean status) {
		incomingCallStatus = status;
	}

	private static String getServiceName() {
		return ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString();
	}

	private static String sessionQuery() {
		return "?username=" + ConnectionManager.getDyanmicUsername() + "&service=" + getServiceName()
				+ "&sessionid=" + ConnectionManager.getSessionId();
	}

	private static String encode(String value) {
		return value == null ? "" : URLEncoder.encode(value);
	}

	/**
	 * Logs the result of a request to the poll server; nothing else waits for it.
	 */
	private static class LogHandler extends Handler {
		private final String what;

		LogHandler(String what) {
			super(Looper.getMainLooper());
			this.what = what;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HttpConnection.DID_START:
				Logger.debug("ObrinexStateHandler: " + what + " started");
				break;
			case HttpConnection.DID_ERROR:
				Logger.error("ObrinexStateHandler: " + what + " failed");
				break;
			case HttpConnection.DID_SUCCEED:
				Logger.debug("ObrinexStateHandler: " + what + " answered");
				break;
			}
		}
	}

	/**
	 * A request from the server to send an SMS invite: the numbers and the text.
	 */
	public static class SMSDetails {
		private final List<String> contactList;
		private final String message;

		public SMSDetails(List<String> contactList, String message) {
			this.contactList = contactList;
			this.message = message;
		}

		public List<String> getContactList() {
			return contactList;
		}

		public String getMessage() {
			return message;
		}
	}
}
