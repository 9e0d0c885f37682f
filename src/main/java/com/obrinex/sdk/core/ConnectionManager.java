/*
 * Keeps one client's session with a remote gateway. It finds the server to use, logs in, stores
 * the values the login reply returns, and sends commands as Zebra XML messages that are
 * URL-encoded into GET query strings. A login runs loginToServer or loginUsingSNG, then locateZAS
 * (and locateSNG for gateway logins), then loginToCLSAfterLocate and loginToCLS. loginToCLS fills
 * the static session fields, starts the ObrinexStateHandler poller and reports the result as a
 * LOGIN event. Later calls such as sendPlacecall, postChatMessage, postDTMFMessage and logout read
 * those shared fields, so they assume a finished login. The server and service name are kept in
 * ConfigManager, and events go out through one EventDispatcher instance.
 */
package com.obrinex.sdk.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.obrinex.sdk.configuration.ConfigManager;
import com.obrinex.sdk.configuration.SettingItemNames;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Every member is static, so the whole process shares one login state. The class extends
 * EventDispatcher only so that the single instance held in dispatcher can forward events.
 */
public class ConnectionManager extends EventDispatcher {

	
	/**
	 * These scheme prefixes are chosen by checking whether the stored server setting contains the
	 * secure prefix. Located hosts and poll hosts get the same scheme as that setting.
	 */
	private final static String HTTPS_STRING = "https://";
	private final static String HTTP_STRING = "http://";

	/**
	 * Starts null and is replaced by the "vid" value of each successful login reply.
	 */
	private static String vid;
	
	/**
	 * The session id, dynamic username and poll endpoint come from the login reply. The gateway,
	 * chat, DTMF and place-call URLs all read them.
	 */
	private static String sessionId;
	private static String dynamicUsername;
	/**
	 * setPollServer moves the old pollServer here. This field therefore holds the endpoint from
	 * the login before the latest one, and it stays null until setPollServer has been called
	 * twice.
	 */
	private static String lastPollServer;
	private static String pollServer;
	private static String call_Type;
	private static String str_dial;
	
	/**
	 * These media values start empty. Each successful login overwrites them from the matching
	 * reply keys.
	 */
	private static String media_stun_server = "";
	private static String media_stun_port = "";			
	/**
	 * Defaults to "true". sip_domain_name is read from the reply only when the server sends
	 * "false" here.
	 */
	private static String is_domain_om = "true";
	private static String sip_domain_name = "";
	private static String media_login_api_name = "";
	private static String video_resolution = "";
	private static String media_engine = "";
	private static String mcuPort = "";
	private static String mcuCallShadow = "";
	
	/**
	 * Holds -1 until setCallID is called.
	 */
	private static int call_id = -1 ;
	/**
	 * stopPollingThread sets this to true. Apart from that, only setLogoutStatus changes it.
	 */
	private static boolean logout_status = false;
	private static boolean pendingPlacecall_Status = false;
	private static boolean isp2p = false;
	private static boolean zsSwitchStatus = false;
	/**
	 * While this is true, locateZAS and the login methods skip the lookup and reuse the stored
	 * server setting. stopPollingThread, logout and failed lookups clear it.
	 */
	private static boolean clsLocated = false;
	/**
	 * Assigned only in startPollingThread. stopPollingThread and disconnectZS work through this
	 * reference.
	 */
	public static ObrinexStateHandler obrinexStateHandler = null;
	
	private static boolean is_sng_login = false;
	private static String callIdString = null;
	
	private static String zsZebraHandler = "org.obrinex.server.zebra.ZebraHandler";
	private static boolean refactoredZS = true;	
	
	/**
	 * Three separate contexts are kept. The activity context is used to open the browser, to
	 * register the SMS receivers and for logout events. globalContext, set through
	 * setCurrentContext, feeds NetworkInterface and the device id lookup. master_context is only
	 * stored and returned.
	 */
	private static Context global_Activity_Context;
	private static Context master_context = null;
	
	/**
	 * Created when the class loads, so the static dispatch, add and remove methods always have an
	 * instance to forward to.
	 */
	private static ConnectionManager dispatcher = new ConnectionManager();
	private static Context globalContext;
	
	private static Zebra zebra_incoming = null;
	/**
	 * Remembers where the current SMS receivers were registered, so sendSMS can unregister them
	 * before it registers a new pair.
	 */
	private static Context smsReceiverContext = null;
	private static BroadcastReceiver smsSentReceiver, smsDeliveredReceiver;
	
	/**
	 * Sends an asynchronous GET through NetworkInterface using the current context. Progress
	 * arrives on handler as HttpConnection DID_START, DID_SUCCEED or DID_ERROR messages.
	 * setCurrentContext must have been called first; loginToCLS calls it on success.
	 */
	public static void httpGetConnection(String URL, Handler handler){
		NetworkInterface.getInstance(getCurrentContext()).sendGet(URL, null, handler);
	}
	
	/**
	 * Sends an asynchronous POST of data to URL. It has the same context rule as
	 * httpGetConnection.
	 */
	public static void httpPostConnection(String URL, String data, Handler handler){
		NetworkInterface.getInstance(getCurrentContext()).sendPost(URL, data, handler);
	}
	
	/**
	 * Static forwarders, so callers need no instance. All three go to the one dispatcher.
	 */
	public static void dispatchEvent(int eventCode, Object data, Context context)
	{
		dispatcher._dispatchEvent(eventCode, data, context);
	}
	
	public static void addListener(Context context, BroadcastReceiver reciever, String event)
	{
		dispatcher._addListener(context, reciever, event);
	}
	
	public static void removeListener(Context context, BroadcastReceiver reciever)
	{
		dispatcher._removeListener(context, reciever);
	}
	
	
	/**
	 * Sends a message to the gateway and does not wait. The reply is only logged, so callers never
	 * learn the outcome.
	 */
	public static void sendZebra(final Zebra zebra)
	{
		// The XML is URL-encoded and appended after the "&message=" that getZebraUrl ends with.
		String zebraZmlString = zebra.toXML();
        Logger.info("inside send zebra Zebra XML = " + zebraZmlString);
        String url = "";
        url = getZebraUrl() + URLEncoder.encode(zebraZmlString);        
        // the answer is only logged, on the main looper, so the calling thread goes on at once
        Handler handler = new Handler(Looper.getMainLooper()) {
        	
            public void handleMessage(Message msg) {
            	Logger.debug("Received HTTP Poll Response with Message: " + msg.what);
            	
            	switch(msg.what)
            	{
            	case HttpConnection.DID_START:
            		Logger.debug(	"Starting HTTP SendZebra Get Connection");
            		break;
            	case HttpConnection.DID_SUCCEED:
            		Logger.debug("Received HTTP Get Response in SendZebra");
            		break;
            	case HttpConnection.DID_ERROR:
            		Logger.debug("received HttpConnection Error");
            		break;
            	}
            }
        };
        httpGetConnection(url, handler);
	}
	
	/**
	 * Runs the GET on the calling thread and blocks until the reply has been read. It returns the
	 * reply split into lines, or null when the body is empty or the request throws. Settings for
	 * the server and the service name must exist, because their values are read with toString
	 * without a check.
	 */
	public static String[] sendZebratoCLSSync(Zebra zebra)
	{
		Logger.info("inside send zebra " + zebra.toXML());
        String url = "";
        
        // A null username and an empty dynamic username build the same URL; in both cases the
        // username parameter is left blank.
        if(getDyanmicUsername() != null)
        {
        	url = ConfigManager.getInstance().get(SettingItemNames.settings_cls.toString()).toString() + "/servlet/com.requestec.smg.servlets.ZebraGateway?service="+
                    ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString() +
                    "&command=zebra" +
                    "&username=" + getDyanmicUsername() + 
                    "&message=" + URLEncoder.encode(zebra.toXML());
        }
        else
        {
        	url = ConfigManager.getInstance().get(SettingItemNames.settings_cls.toString()).toString() + "/servlet/com.requestec.smg.servlets.ZebraGateway?service="+
                    ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString() +
                    "&command=zebra" +
                    "&username=" + 
                    "&message=" + URLEncoder.encode(zebra.toXML());
        }
        Logger.info("URL = " + url);
		// A new client is created for every call. The 25000 ms value is a socket read timeout, not
		// a limit on the whole exchange.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 25000);
		HttpResponse response;
		try{
		HttpGet httpGet = new HttpGet(url);
		response = httpClient.execute(httpGet);
		 
		//gets the reader from response for content
		BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		 
		String result = "";
		String line;
		//reads line by line
		while((line = br.readLine()) != null) {
			// Every line gets a newline appended, the last one included. The trim below therefore
			// always removes exactly the newline added here.
			result += line + "\n";
		}
			 
		Logger.debug("post result: " + result);
	
		String[] arrStrings = null;
		if (result.length()>0) { //omit newline
			// For example, a body of A and B on two lines is read as "A\nB\n", trimmed to "A\nB",
			// and split into ["A","B"].
			arrStrings = (result.substring(0, result.length()-1)).toString().split("\n");
		}
		return arrStrings;
		}catch (ClientProtocolException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}
					
		return null;
	}
	
	/**
	 * Builds the same URL as sendZebratoCLSSync but sends it through httpGetConnection. It returns
	 * at once, and handler receives the progress messages.
	 */
	public static void sendZebratoCLS(Zebra zebra, Handler handler)
	{
		Logger.info("inside sendZebratoCLS " +  zebra.toXML());
        String url = "";
        
        if(getDyanmicUsername()!= null)
        {
        	url = ConfigManager.getInstance().get(SettingItemNames.settings_cls.toString()).toString() + "/servlet/com.requestec.smg.servlets.ZebraGateway?service="+
                    ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString() +
                    "&command=zebra" +
                    "&username=" + getDyanmicUsername() + 
                    "&message=" + URLEncoder.encode(zebra.toXML());
        }
        else
        {
        	url = ConfigManager.getInstance().get(SettingItemNames.settings_cls.toString()).toString() + "/servlet/com.requestec.smg.servlets.ZebraGateway?service="+
                    ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString() +
                    "&command=zebra" +
                    "&username=" + 
                    "&message=" + URLEncoder.encode(zebra.toXML());
        }
		Logger.info("URL = " + url);
		
		httpGetConnection(url, handler);
	}
	
	/**
	 * Builds the gateway servlet URL on the stored server, ending with "&message=" so sendZebra
	 * can append the encoded XML.
	 */
	private static String getZebraUrl(){
		String url = "";
        if(getDyanmicUsername() != null)
        {
        	url = ConfigManager.getInstance().get(SettingItemNames.settings_cls.toString()).toString() + "/servlet/com.requestec.smg.servlets.ZebraGateway?service="+
                    ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString() +
                    "&command=zebra" +
                    "&username=" + getDyanmicUsername() + 
                    "&message=";
        }
        else
        {
        	url = ConfigManager.getInstance().get(SettingItemNames.settings_cls.toString()).toString() + "/servlet/com.requestec.smg.servlets.ZebraGateway?service="+
                    ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString() +
                    "&command=zebra" +
                    "&username=" + 
                    "&message=";
        }
        return url;
	}
	
	/**
	 * Sends the current mic state to the server.
	 * */
	public static void sendMicStateZebra(String micState){
		// The message is addressed with the dynamic username when one is set, otherwise with an
		// empty name.
		Zebra setMicZebra;
		if(getDyanmicUsername() != null)
        {
			setMicZebra = new Zebra(getDyanmicUsername(),ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString(),"com.requestec.smg.apps.ZenDevice#setMic");
        }
        else
        {
        	setMicZebra = new Zebra("",ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString(),"com.requestec.smg.apps.ZenDevice#setMic");
        }
		setMicZebra.setZEventKeyValue("mic",micState);
		// The no-argument Handler binds to the calling thread's Looper, so this method must run on
		// a thread that has one. The reply is only logged.
		Handler handler = new Handler() {        	
			
            public void handleMessage(Message msg) {
            	Logger.debug("Received HTTP Poll Response with Message: " + msg.what);
            	
            	switch(msg.what)
            	{
            	case HttpConnection.DID_START:
            		Logger.debug(	"Starting HTTP SendZebra Get Connection");            		
            		break;
            	case HttpConnection.DID_ERROR:
            		Logger.debug("received HttpConnection Error");
            		break;
            	case HttpConnection.DID_SUCCEED:
            		Logger.debug("Received HTTP Get Response in SendZebra");
            		break;
            	}
            }
        };
		sendZebratoCLS(setMicZebra, handler);
	}
	
	/**
	 * Takes the server from the cache or from locateZAS, then runs the blocking login on the
	 * calling thread. If no server is found, the result is a LOGIN event with null data.
	 */
	public static void loginToServer(String server, String user, String password, Context context, boolean isCallerQueues, boolean isDeveloper)
	{
		String cls = null;
		if(!clsLocated)
			cls = locateZAS(server);
		else
			cls = ConfigManager.getInstance().get(SettingItemNames.settings_cls.toString()).toString();
		
		if(cls == null){
			dispatchEvent(LOGIN, null, context);
		}else{
			loginToCLSAfterLocate(cls, user, password, context, false, isCallerQueues, isDeveloper);
		}
	}
	
	/**
	 * Works like loginToServer with one extra step: locateSNG trades the gateway name for a user.
	 * The login is then sent with that user as login_id, an empty password and the SNG flag.
	 */
	public static void loginUsingSNG(String server, Context context, String gateway, boolean isCallerQueues, boolean isDeveloper)
	{
		String cls = null;
		if(!clsLocated)
			cls = locateZAS(server);
		else
			cls = ConfigManager.getInstance().get(SettingItemNames.settings_cls.toString()).toString();
		
		if(cls == null){
			dispatchEvent(LOGIN, null, context);
		}else{
			// locateSNG may open a browser login page before it returns the user.
			String user = locateSNG(cls, gateway);
			if(user == null)
				dispatchEvent(LOGIN, null, context);
			else			
				loginToCLSAfterLocate(cls, user, "", context, true, isCallerQueues, isDeveloper);
		}
	}
	
	public static String locateZAS(String server)
	{
		String cls = null;
		// A cached result returns at once, and the server argument is ignored in that case.
		if(clsLocated)
		{
			cls = ConfigManager.getInstance().get(SettingItemNames.settings_cls.toString()).toString();
			return cls;
		}
		
		
		// The lookup message carries an empty user name.
		Zebra locateZebra = new Zebra("", ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString(), "com.requestec.smg.managers.LMS#locateZAS");
        String url = "";
        if(getDyanmicUsername() != null)
        {
        	url = server + "/servlet/com.requestec.smg.servlets.ZebraGateway?service="+
                    ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString() +
                    "&command=zebra" +
                    "&username=" + getDyanmicUsername() + 
                    "&message=" + URLEncoder.encode(locateZebra.toXML());
        }
        else
        {
        	url = server + "/servlet/com.requestec.smg.servlets.ZebraGateway?service="+
                    ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString() +
                    "&command=zebra" +
                    "&username=" + 
                    "&message=" + URLEncoder.encode(locateZebra.toXML());
        }
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 25000);
		try{
		HttpGet httpGet = new HttpGet(url);
		
		HttpResponse response;
		response = httpClient.execute(httpGet);
		 
		//gets the reader from response for content
		BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		 
		String result = "";
		String line;
		//reads line by line
		while((line = br.readLine()) != null)
			result += line + "\n";
			
		Logger.debug("post result: " + result);
	
		String[] locateURLResponse = null;
		if (result.length()>0) { //omit newline
			locateURLResponse = (result.substring(0, result.length()-1)).toString().split("\n");
		}
		
		if (locateURLResponse != null && locateURLResponse.length > 0) {
			// Success is judged by a plain text search of the first line for error_code="0", made
			// before parsing. Any later lines are ignored.
			if(locateURLResponse[0].contains("error_code=\"0\"")){
				Zebra parsedLocateZebraResponse = Zebra.ParseZEBRAMessage(locateURLResponse[0]);
				// If parsing fails, cls stays null and clsLocated keeps its old value.
				if(parsedLocateZebraResponse != null){
					Logger.debug("parsedLocateZebraResponse:\n" + parsedLocateZebraResponse.toXML().toString());
					cls = parsedLocateZebraResponse.getZEventKeyValue("zas");
					// The scheme is read from the setting as it was before the set call below
					// overwrites it.
					String clsUrl = ConfigManager.getInstance().get(SettingItemNames.settings_cls.toString()).toString();
					if(clsUrl != null && clsUrl.contains(HTTPS_STRING))
					{
						cls = HTTPS_STRING + cls;
					}
					else
					{
						cls = HTTP_STRING + cls;
					}
					ConfigManager.getInstance().set(SettingItemNames.settings_cls.toString(), cls);
					clsLocated = true;
				}
			}else{
				clsLocated = false;
				cls = null;
			}
		}else{
			clsLocated = false;
			cls = null;
			Logger.debug("Unable to locate. " + locateURLResponse);				
		}
		}catch (ClientProtocolException e) {
			e.printStackTrace();
		}catch (IOException e) {
			clsLocated = false;
			cls = null;			
			e.printStackTrace();
		}
					
		return cls;
	}	
	
	/**
	 * Sends a locate request naming gateway to server and returns the "user" value from a
	 * successful reply, otherwise null. If the reply also holds a "loginURL", that page is opened
	 * in a browser through the activity context before the method returns, so setActivityContext
	 * must have been called.
	 */
	public static String locateSNG(String server, String gateway)
	{
		Zebra locateZebra = new Zebra("", ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString(),"com.requestec.smg.zebra.Gateway#locate");
		locateZebra.setZEventKeyValue("gateway", gateway);
        String url = "";
        if(getDyanmicUsername() != null)
        {
        	url = server + "/servlet/com.requestec.smg.servlets.ZebraGateway?service="+
                    ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString() +
                    "&command=zebra" +
                    "&username=" + getDyanmicUsername() + 
                    "&message=" + URLEncoder.encode(locateZebra.toXML());
        }
        else
        {
        	url = server + "/servlet/com.requestec.smg.servlets.ZebraGateway?service="+
                    ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString() +
                    "&command=zebra" +
                    "&username=" + 
                    "&message=" + URLEncoder.encode(locateZebra.toXML());
        }
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 25000);
		try{
		HttpGet httpGet = new HttpGet(url);
		
		HttpResponse response;
		response = httpClient.execute(httpGet);
		 
		//gets the reader from response for content
		BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		 
		String result = "";
		String line;
		//reads line by line
		while((line = br.readLine()) != null)
			result += line + "\n";
			
		Logger.debug("post result: " + result);
	
		String[] locateURLResponse = null;
		if (result.length()>0) { //omit newline
			locateURLResponse = (result.substring(0, result.length()-1)).toString().split("\n");
		}
		
		if (locateURLResponse != null && locateURLResponse.length > 0) {
			// If the first line lacks error_code="0", the method falls through to return null
			// without logging anything.
			if(locateURLResponse[0].contains("error_code=\"0\"")){
				Zebra parsedLocateZebraResponse = Zebra.ParseZEBRAMessage(locateURLResponse[0]);
				if(parsedLocateZebraResponse != null){
					Logger.debug("parsedLocateZebraResponse:\n" + parsedLocateZebraResponse.toXML().toString());
					String username = parsedLocateZebraResponse.getZEventKeyValue("user");
					String loginURL = parsedLocateZebraResponse.getZEventKeyValue("loginURL");
					if(loginURL != null)
					{
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(loginURL));
						getActivityContext().startActivity(browserIntent);
					}
					return username;
				}
			}		
		}else{
			Logger.debug("Unable to locate. " + locateURLResponse);				
		}
		}catch (ClientProtocolException e) {
			e.printStackTrace();
		}catch (IOException e) {
			
			e.printStackTrace();
		}
					
		return null;
	}	
	
	/**
	 * Stores server as the server setting, then logs in. An existing dynamic username is sent as
	 * the addressed user, while the given username always goes in as login_id.
	 */
	public static void loginToCLSAfterLocate(String server, String username, String password, final Context context, final boolean isSNG, final boolean isCallerQueues, boolean isDeveloper)
    {
		ConfigManager.getInstance().set(SettingItemNames.settings_cls.toString(), server);
		String loginUsername = username;
		if(getDyanmicUsername() != null)
			loginUsername = getDyanmicUsername();
				
		loginToCLS(server,loginUsername,username,password, context, isSNG, isCallerQueues, isDeveloper);
    }
	
	/**
	 * Logs in with a blocking call on the calling thread; no timeout is set on this client. Every
	 * path ends in a LOGIN event. The data is null when offline, on an empty reply or on an
	 * exception. It is the reply lines when the reply carries an error code. On success it is the
	 * reply lines, sent about two seconds later, after the session fields are stored and polling
	 * has started.
	 */
	private static void loginToCLS(String server, String username, String loginId, String password, final Context context, boolean isSNGLogin, final boolean isCallerQueues, boolean isDeveloper)
    {
		// The connectivity check comes first, so no request is built when there is no connected
		// active network.
		if(!isNetworkConnected(context))
		{
			Logger.info("-----Calling Dispatch event 1");
			dispatchEvent(LOGIN, null, context);
			return;
		}
		Zebra loginZebra ;
		if(username == null){
			username = ""; // the dynamic username would come from the CLS.
			loginZebra = new Zebra(username,ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString(),"com.requestec.smg.zebra.Gateway#login");
		}else{
			loginZebra = new Zebra(username,ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString(),"com.requestec.smg.zebra.Gateway#login");
		}
		
		// Uses the current context, not the one passed in. The id may be null, in which case the
		// time in milliseconds is used instead.
		final String device_id = ((TelephonyManager) getCurrentContext().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		Log.d("AppAlpha", "Device Id: " + device_id);
		
		String current_Time_Zone = "";
		long gmt_Offset = 0 ;
			
		TimeZone tz = TimeZone.getDefault();
		current_Time_Zone = TimeZone.getTimeZone(tz.getID()).getDisplayName();
		GregorianCalendar gc = new GregorianCalendar(tz);
		// The offset is taken for the current moment, so daylight saving counts. For example,
		// UTC+5:30 gives 19800000 ms, and dividing by 60000 gives 330. Because of abs, UTC−5:30
		// also sends 330, so offset_mins carries no sign.
		gmt_Offset = tz.getOffset(gc.getTimeInMillis());
		gmt_Offset = gmt_Offset/60000;		// conveting msecs to minutes
		gmt_Offset = Math.abs(gmt_Offset);
		
		String offSetMins = gmt_Offset+"";

		String unique_id = "";
		if(device_id == null)
		{
			unique_id = System.currentTimeMillis() + ""; 
		}
		else 
		{
			unique_id = device_id;
		}
		
		// Silent pairing is requested only when a non-empty dynamic username is already known and
		// both login id and password are empty. Even then, only a developer login asks for a
		// non-light device; every other case sends isLightDevice "true".
		if(getDyanmicUsername() != null && !getDyanmicUsername().equals("") && loginId.equals("") && password.equals("")){
			loginZebra.setZEventKeyValue("silentPair", "spm");
			if(isDeveloper)
				loginZebra.setZEventKeyValue("isLightDevice", "false");
			else
				loginZebra.setZEventKeyValue("isLightDevice", "true");
		}else{
			loginZebra.setZEventKeyValue("isLightDevice", "true");
		}
			
		loginZebra.setZEventKeyValue("login_id", loginId);
		loginZebra.setZEventKeyValue("password", password);
		loginZebra.setZEventKeyValue("zebra_format", "2.0");
		loginZebra.setZEventKeyValue("omprovision", "true");
		loginZebra.setZEventKeyValue("offset_mins", offSetMins);	
		loginZebra.setZEventKeyValue("tz_name", current_Time_Zone);
		// The id gets an ANDROID prefix. When there is no device id it is time-based, so it
		// changes with every login.
		loginZebra.setZEventKeyValue("device_id", "ANDROID"+unique_id);		
		
		String loginCode = "";
		Log.d("AppBeta", "loginCode = "+ ConfigManager.getInstance().getUserParam("loginCode"));
		// A stored loginCode is sent only when it exists and its text is not "null", empty or "0".
		if(ConfigManager.getInstance().getUserParam("loginCode") != null && !ConfigManager.getInstance().getUserParam("loginCode").toString().equals("null") && !ConfigManager.getInstance().getUserParam("loginCode").toString().equals("") && !ConfigManager.getInstance().getUserParam("loginCode").toString().equals("0"))
	    {
			loginCode = ConfigManager.getInstance().getUserParam("loginCode").toString();
			loginZebra.setZEventKeyValue("code", loginCode);
	    }
		
		if(isSNGLogin)
			loginZebra.setZEventKeyValue("isSNGLogin", "true");
		
		if(isCallerQueues)
			loginZebra.setZEventKeyValue("callersqueues", "true"); 
				
        String url = "";
        if(getDyanmicUsername() != null)
        {
        	url = server + "/servlet/com.requestec.smg.servlets.ZebraGateway?service="+
                    ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString() +
                    "&command=zebra" +
                    "&username=" + getDyanmicUsername() + 
                    "&message=" + URLEncoder.encode(loginZebra.toXML());
        }
        else
        {
        	url = server + "/servlet/com.requestec.smg.servlets.ZebraGateway?service="+
                    ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString() +
                    "&command=zebra" +
                    "&username=" + 
                    "&message=" + URLEncoder.encode(loginZebra.toXML());
        }
		
		HttpClient httpClient = new DefaultHttpClient();
		// the full url carries the password, so only the server is logged
		Logger.info("url in httpget is"+server);
		HttpGet httpGet = new HttpGet(url);
		
		HttpResponse response;
		try {
			response = httpClient.execute(httpGet);
			 
			//gets the reader from response for content
			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			 
			String result = "";
			String line;
			//reads line by line
			while((line = br.readLine()) != null)
				result += line + "\n";
				
			Logger.debug("post result: " + result);
		
			String[] loginURLResponse = null;
			Logger.info("result length: " + result.length());
			if (result.length()>0) { //omit newline
				// Only the first line of the reply is used below.
				loginURLResponse = (result.substring(0, result.length()-1)).toString().split("\n");
			}
			
			if (loginURLResponse != null) {
				Logger.info("-----loginURLResponse length " + loginURLResponse.length);
				
				// The reply is parsed before the error check. The parsed message is only read on
				// the success path.
				Zebra parsedLoginZebraResponse = Zebra.ParseZEBRAMessage(loginURLResponse[0]);
				if(parsedLoginZebraResponse != null)
				{
					Logger.info("parsedLoginZebraResponse:\n" + parsedLoginZebraResponse.toXML().toString());
				}
				
				// On failure, listeners get the raw reply lines, and all state updates and polling
				// are skipped.
				if(!loginURLResponse[0].contains("error_code=\"0\"")){
					Logger.info("-----loginURLResponse[0].equals"+"(\"FAIL\") & calling dispatchevent");
					dispatchEvent(LOGIN, loginURLResponse, context);
					return;
				}
				
				ObrinexStateHandler.getInstance();
				// For a gateway login, the returned email becomes the stored username and a fixed
				// marker replaces the stored password.
				if(isSNGLogin)
				{
					ConfigManager settings = ConfigManager.getInstance();
					settings.set(SettingItemNames.settings_username.toString(), parsedLoginZebraResponse.getZEventKeyValue("email"));
					settings.set(SettingItemNames.settings_password.toString(), "fboauth2.0");
					is_sng_login = true;
				}
				Logger.info("-----loginURLResponse[0].equals"+"(\"OK\") & calling dispatchevent");
				Logger.info("Login Success: Getting ContactsModel Instance");
				// These fields are overwritten from the reply keys. sendPlacecall,
				// postChatMessage, postDTMFMessage and the gateway URLs read them afterwards.
				setSessionId(parsedLoginZebraResponse.getZEventKeyValue("session_id"));
				setDyanmicUsername(parsedLoginZebraResponse.getZEventKeyValue("username"));
				// setPollServer also moves the previous endpoint into lastPollServer.
				setPollServer(parsedLoginZebraResponse.getZEventKeyValue("endpoint"));				
				setVid(parsedLoginZebraResponse.getZEventKeyValue("vid"));
				setMCUPort(parsedLoginZebraResponse.getZEventKeyValue("mcu_sip_port"));
				setMCUShadowName(parsedLoginZebraResponse.getZEventKeyValue("shadowDial"));				
				setMediaStunServerIP(parsedLoginZebraResponse.getZEventKeyValue("om_server_ip"));
				setMediaStunServerPort(parsedLoginZebraResponse.getZEventKeyValue("om_server_port"));
				setMediaStunServerPort(parsedLoginZebraResponse.getZEventKeyValue("om_server_port"));
				setMediaDomainIsOM(parsedLoginZebraResponse.getZEventKeyValue("is_sip_domain_om"));
				setMediaLoginAPIName(parsedLoginZebraResponse.getZEventKeyValue("media_login_api_name"));				
				
				setVideoResolution(parsedLoginZebraResponse.getZEventKeyValue("video_resolution"));
				// setMediaEngine also chooses the media library setting.
				setMediaEngine(parsedLoginZebraResponse.getZEventKeyValue("media_engine"));
				
				// The domain name is read only when the server says the domain is not OM.
				// Otherwise sip_domain_name keeps whatever value it had before.
				if(getMediaDomainIsOM() != null && getMediaDomainIsOM().equalsIgnoreCase("false"))
				{
					setMediaDomainName(parsedLoginZebraResponse.getZEventKeyValue("sip_domain_name"));
				}
				
				ConfigManager.getInstance().setUserParam("stun_turn", parsedLoginZebraResponse.getZEventKeyValue("stun_turn"));
				
				// From this point, NetworkInterface requests and the device id lookup use this
				// context.
				setCurrentContext(context);
				
				// Polling starts only when the state handler is not already alive, so a repeat
				// login reuses the running one.
				if(!ObrinexStateHandler.getInstance().isAlive())
				{
					Logger.info("Obrinex State Handler is not alive");					
					startPollingThread();
				}				
				Logger.info("done successfully");
				// Copied into a final local so the timer's inner class can read it.
				final String[] dispatchedLoginURLResponse = loginURLResponse;
				
				// the timer runs on the main looper, so the calling thread goes on and may log in again
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
				// The timer runs 2000 ms with a 1000 ms tick. Only onFinish does anything, so the
				// success event arrives about two seconds after this point.
				CountDownTimer timer = new CountDownTimer(2000, 1000) {

					@Override
					public void onTick(long millisUntilFinished) {						
					}

					@Override
					public void onFinish() {
						// Runs on the main thread and uses the context that was passed to
						// loginToCLS.
						dispatchEvent(LOGIN, dispatchedLoginURLResponse, context);						
					}					
				};				
				timer.start();				
					}
				});
			}else{
				Logger.info("-----loginURLResponse is null ");
				dispatchEvent(LOGIN, null, context);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Logger.info("loginURLResponse send null 1 ");
			dispatchEvent(LOGIN, null, context);
		} catch (IOException e) {
			e.printStackTrace();
			Logger.info("loginURLResponse send null 2");
			dispatchEvent(LOGIN, null, context);
		}
	}
	
	/**
	 * Opens url with an ACTION_VIEW intent started from the current context.
	 */
	public static void launchWeb(String url)
	{
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW,uri);
		getCurrentContext().startActivity(intent);
	}
	
	public static void setGlobalContext(Context context)
	{
		master_context = context;
	}
	
	public static Context getGlobalContext()
	{
		return master_context ;
	}
	
	public static void setCurrentContext(Context newContext)
	{
		globalContext = newContext;
	}
	
	public static void setActivityContext(Context context)
	{
		global_Activity_Context = context;
	}
	
	public static Context getActivityContext()
	{
		return global_Activity_Context;
	}
		
	
	private static void setVid(String v_id)
	{
		vid = v_id;		
	}
		
	private static void setSessionId(String session_Id)
	{
		sessionId = session_Id;		
	}
		
	private static void setMediaStunServerIP(String media_stun_server_ip)
	{
		media_stun_server = media_stun_server_ip;
	}
		
	private static void setMediaStunServerPort(String media_stun_server_port)
	{
		media_stun_port = media_stun_server_port;
	}
			
	private static void setMediaDomainIsOM(String media_is_domain_om)
	{
		is_domain_om = media_is_domain_om;
	}
			
	private static void setMediaDomainName(String media_domain_name)
	{
		sip_domain_name = media_domain_name;		
	}
	
	private static void setMediaLoginAPIName(String m_login_api_name)
	{
		media_login_api_name = m_login_api_name;
	}
	
	private static void setVideoResolution(String m_video_resolution)
	{
		video_resolution = m_video_resolution;
	}
	
	/**
	 * Exactly "webrtc" (case-sensitive) selects media_lib_rtc. Anything else, null included,
	 * selects media_lib_nonrtc.
	 */
	private static void setMediaEngine(String m_media_engine)
	{
		media_engine = m_media_engine;
		
		if(media_engine != null && media_engine.equals("webrtc"))
		{
			ConfigManager.getInstance().set(SettingItemNames.settings_medialib.toString(),"media_lib_rtc");
		}
		else
		{
			ConfigManager.getInstance().set(SettingItemNames.settings_medialib.toString(),"media_lib_nonrtc");			
		}
	}
	
	/**
	 * The first call with A leaves last as null and pollServer as A. A later call with B gives
	 * last A and pollServer B.
	 */
	public static void setPollServer(String poll_Server)
	{
		lastPollServer = pollServer;
		pollServer = poll_Server;
	}
		
	public static String getSessionId()
	{
		return sessionId;
	}
	
	public static String getDyanmicUsername()
	{
		return dynamicUsername;
	}
		
	public static String getMediaStunServerIP()
	{
		return media_stun_server;
	}
	
	public static String getMediaStunServerPort()
	{
		return media_stun_port;
	}
	
	public static String getMediaDomainIsOM()
	{
		return is_domain_om;
	}
	
	public static String getMediaDomainName()
	{
		return sip_domain_name;		
	}
	
	public static String getMediaLoginAPIName()
	{
		return media_login_api_name;		
	}
	
	public static String getVideoResolution()
	{
		return video_resolution;
	}
	
	public static String getMediaEngine()
	{
		return media_engine;
	}
	
	public static Context getCurrentContext()
	{
		return globalContext;
	}
	
	public static String getVid()
	{
		return vid;
	}
	
	
	/**
	 * Any exception thrown by start is caught and logged, so loginToCLS still reports success.
	 */
	private static void startPollingThread()
	{
		obrinexStateHandler = ObrinexStateHandler.getInstance();	
		try{
			obrinexStateHandler.start();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * obrinexStateHandler must have been set by an earlier startPollingThread, because it is used
	 * after stopPollingThread without a null check.
	 */
	public static void disconnectZS()
	{
		stopPollingThread();
		obrinexStateHandler.disconnectZSState();
	}
	
	/**
	 * Does nothing if polling was never started. Otherwise it also marks logout, empties the
	 * dynamic username (to "", not null), and makes the next login locate the server again.
	 */
	public static void stopPollingThread()
	{
		if(obrinexStateHandler != null){
			Logger.info("calling stop timer");
			obrinexStateHandler.stopPolling();
			obrinexStateHandler.unregisterPollingThreadRecievers();
			setLogoutStatus(true);
			setDyanmicUsername("");
			clsLocated = false;
		}
	}
	
	public static String getPollServer()
	{
		return pollServer;
	}
	
	public static String getLastPollServer()
	{
		return lastPollServer;		
	}
	
	public static String getPollServerWithProtocol()
	{
		String url = null;
		if(getPollServer() == null){			
			url = null;
		}else{
			String[] serverName = getPollServer().split(":");
			String clsUrl = ConfigManager.getInstance().get(SettingItemNames.settings_cls.toString()).toString();
			if(clsUrl != null && clsUrl.contains(HTTPS_STRING))
			{
				url = HTTPS_STRING + serverName[0];
			}
			else
			{
				url = HTTP_STRING+serverName[0];
			}
		}
		return url;
	}
	
	/**
	 * Unlike getPollServerWithProtocol there is no null check here. It needs a lastPollServer,
	 * which exists only after setPollServer has been called twice.
	 */
	public static String getLastPollServerWithProtocol()
	{
		String[] serverName = getLastPollServer().split(":");
		String clsUrl = ConfigManager.getInstance().get(SettingItemNames.settings_cls.toString()).toString();
		String url;
		if(clsUrl != null && clsUrl.contains(HTTPS_STRING))
		{
			url = HTTPS_STRING+serverName[0];
		}
		else
		{
			url = HTTP_STRING+serverName[0];
		}
		return url;
	}
	
	public static boolean is_sng_login(){
		return is_sng_login;
	}	
	
	/**
	 * stopPollingThread empties the dynamic username, so the name is captured first.
	 */
	public static void logout() {		
		
		String username = getDyanmicUsername();
		stopPollingThread();
		
		is_sng_login = false;
		
		// Without a service name no request is sent, and LOGOUT is dispatched at once.
		if(ConfigManager.getInstance() == null || ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()) == null )
			dispatchEvent(LOGOUT, null, getActivityContext());		
		else{
			Zebra logoutZebra = new Zebra(username,ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString(),"com.requestec.smg.zebra.Gateway#logout");
			Logger.info(logoutZebra.toXML());
			// the logout's URL names the user too
			setDyanmicUsername(username);
			clsLocated = false;
			// Needs a Looper on the calling thread. LOGOUT is dispatched on both success and
			// error, so listeners always hear back once the request ends.
			Handler handler = new Handler() {
            	
                public void handleMessage(Message msg) {
                	Logger.debug("Received HTTP Poll Response with Message: " + msg.what);
                	
                	switch(msg.what){
                	case HttpConnection.DID_START:
                		Logger.debug("Starting HTTP JSInterface Get Connection");
                		break;
                	case HttpConnection.DID_ERROR:
                		Logger.debug("received HttpConnection Error");
                		dispatchEvent(LOGOUT, null, getActivityContext());
                		break;
                	case HttpConnection.DID_SUCCEED:
                		
                		Logger.debug("Received HTTP Get Response in JSInterface");
                		dispatchEvent(LOGOUT, null, getActivityContext());
                		
                		break;
                	}
                }
            };
			sendZebratoCLS(logoutZebra, handler);
			// sendZebratoCLS has already built its URL, so clearing the name now does not change
			// the request.
			setDyanmicUsername("");
		}
	}	
	
	public static void setLogoutStatus(boolean status){
		logout_status = status;
	}
	
	public static boolean getLogoutStatus(){
		return logout_status;
	}
	
	public static void setIncomingCallZebra(Zebra zeb){
		zebra_incoming = zeb;
	}
	
	public static Zebra getIncomingCallZebra(){
		return zebra_incoming;
	}
	
	/**
	 * Sends the message in smsDetails to every number in its contact list and shows toasts for the
	 * sent and delivered results.
	 */
	public static void sendSMS(ObrinexStateHandler.SMSDetails smsDetails){
		String SENT = "SMS_SENT";
	    String DELIVERED = "SMS_DELIVERED";
	    
	    // Both PendingIntents use request code 0 with fixed actions, so every text in the loop
	    // reports through the same two broadcasts.
	    PendingIntent sentPI = PendingIntent.getBroadcast(getActivityContext(), 0, new Intent(SENT), 0);
	    
	    PendingIntent deliveredPI = PendingIntent.getBroadcast(getActivityContext(), 0, new Intent(DELIVERED), 0);
	    // one pair of receivers, on the application, tells the results of every text sent; a new pair replaces the last
	    if (smsReceiverContext != null) {
	    	smsReceiverContext.unregisterReceiver(smsSentReceiver);
	    	smsReceiverContext.unregisterReceiver(smsDeliveredReceiver);
	    }
	    smsReceiverContext = getActivityContext().getApplicationContext();
		// Result codes not listed in these switches produce no toast.
		smsReceiverContext.registerReceiver(smsSentReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        Toast.makeText(getActivityContext(), "SMS sent", 
                                Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        Toast.makeText(getActivityContext(), "Generic failure", 
                                Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        Toast.makeText(getActivityContext(), "No service", 
                                Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        Toast.makeText(getActivityContext(), "Null PDU", 
                                Toast.LENGTH_SHORT).show();
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        Toast.makeText(getActivityContext(), "Radio off", 
                                Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }, new IntentFilter(SENT));
		smsReceiverContext.registerReceiver(smsDeliveredReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        Toast.makeText(getActivityContext(), "SMS delivered", 
                                Toast.LENGTH_SHORT).show();
                        break;
                    case Activity.RESULT_CANCELED:
                        Toast.makeText(getActivityContext(), "SMS not delivered", 
                                Toast.LENGTH_SHORT).show();
                        break;                        
                }
            }
        }, new IntentFilter(DELIVERED));
		
		// With an empty list nothing is sent, although the receivers are still registered.
		if ( smsDetails.getContactList().size()>0) {
		Logger.info("smstext " + smsDetails.getMessage());
		for(int i=0;i < smsDetails.getContactList().size();i++)
		{	
			// Each number is tried separately. One failure is logged, and the loop moves on to the
			// next number.
			try {
			Logger.info("smsDetails numbers "+smsDetails.getContactList().get(i));
			SmsManager sms = SmsManager.getDefault();
			sms.sendTextMessage(smsDetails.getContactList().get(i), null, smsDetails.getMessage(), sentPI, deliveredPI);
			}catch(Exception e)
			{
				Logger.error("SMS to " + smsDetails.getContactList().get(i) + " not sent: " + e);
			}
		}
		}
		
	}

	/**
	 * Builds a placeCall message for the number in str_dial and posts it to the poll server's
	 * zmobile3 path. setCallType and setstrDial must be called first, because getCallType is
	 * compared without a null check. It also needs a finished login for the session id and the
	 * poll server.
	 */
	public static void sendPlacecall() {
		String userStr = "";
		if(getDyanmicUsername() != null){
			userStr = getDyanmicUsername();			
        }
						
		Zebra zeb = new Zebra(userStr,ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString(),ConnectionManager.getZSZebraHandler()+"#placeCall");
		// The caller media values are fixed: 176x144 video, H264 and IP-MR codecs, and an empty
		// maximum download.
		zeb.setZEventKeyValue("callerVideoWidth", "176");
		zeb.setZEventKeyValue("callerVideoHeight", "144");
		zeb.setZEventKeyValue("callerAudioCodecs", "IP-MR");
		zeb.setZEventKeyValue("callerVideoCodecs", "H264");
		zeb.setZEventKeyValue("callerMaxDownload","");	
		
		final String placeCallUrl = getPollServerWithProtocol() + "/zmobile3/?username="+userStr+"&service="
		+ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString()+"&sessionid="+getSessionId() +"&comm=placecall";

        // Any call type other than VIDEODIAL (ignoring case) is sent as voice. Only the video
        // destination adds "#1" after the number.
        if (getCallType().equalsIgnoreCase("VIDEODIAL"))
        {
            Logger.info("setting call type to video");
            zeb.setZEventKeyValue("type", "VIDEO");
		    zeb.setZEventKeyValue("destination", "VIDEODIAL%23"+getstrDial()+"#1");
        }
        else
        {
            Logger.info("setting call type to voice");
            zeb.setZEventKeyValue("type", "VOICE");
		    zeb.setZEventKeyValue("destination", "VOICEDIAL%23"+getstrDial());
        }
        
        // The P2P details and the chat session id are read from CallManager at the moment of the
        // call.
        zeb.setZEventKeyValue("callerp2pAddress", CallManager.getP2PAddress());    
		zeb.setZEventKeyValue("isP2P", String.valueOf(CallManager.isP2P));
		zeb.setZEventKeyValue("chat_session_id", CallManager.getInstance().getCallSessionId());
		
		final String place_CallUrl = placeCallUrl + "&content="+URLEncoder.encode(zeb.toXML());
		Logger.info("-->>--zebra xml is" +zeb.toXML());

		Runnable r = new Runnable() {
		    @Override
		    public void run() {
		    	Logger.info("-->> placeCallUrl :: "+place_CallUrl);
		    	Handler handler = new Handler() {
                	
                    public void handleMessage(Message msg) {
                    	Logger.debug("Received HTTP Poll Response with Message: " + msg.what);
                    	
                    	switch(msg.what)
                    	{
                    	case HttpConnection.DID_START:
                    		Logger.debug(	"Starting HTTP for pending placecall");
                    		break;
                    	case HttpConnection.DID_ERROR:
                    		Logger.debug("received HttpConnection Error for pending placecall");
                    		break;
                    	case HttpConnection.DID_SUCCEED:
                    		Logger.debug("Received Success HTTP response for pending placecall");
                    		break;
                    	}
                    }
                };
                httpPostConnection(place_CallUrl, "", handler);
		    }
		};
		// run is called directly, so the POST starts on the calling thread, which needs a Looper
		// for the Handler inside.
		r.run();
		
	}

	public static void setZSSwitchStatus(boolean b) {
		zsSwitchStatus  = b;
	}
	
	public static boolean getZSSwitchStatus() {
		return zsSwitchStatus ;
	}	
	
    public static void setPendingPlaceCallStatus( boolean b ) {
    	
		pendingPlacecall_Status  = b;
	        }

	
    public static boolean getPendingPlaceCallStatus() { 
    	
   		return pendingPlacecall_Status ;
   	}	
	
	
	/**PLACE CALL FUNCTIONS**/
		
		
		
		public static void setCallType(String callType){
			call_Type = callType;			
		}
		
		public static String getCallType(){
			return call_Type;
		}
		
		public static void setCallID(int callId){
			call_id = callId;
		}
		
		public static int getCallID(){
			return call_id;
		}
		
		public static void p2pPlaced(boolean b) {
			isp2p = b;
		}
		
		public static boolean isp2pPlaced() {
			return isp2p;
		}
		
		public static void setstrDial(String strDial)
		{
			str_dial = strDial;
		}
		
		public static String getstrDial()
		{
			return str_dial;
		}
		
		public static ObrinexStateHandler getObrinexStateHandler()
		{
			return obrinexStateHandler;
		}
		
		/**
		 * Null and "" give the same blank username parameter in the gateway URLs. loginToCLS and
		 * sendPlacecall still treat them differently: loginToCLS checks for "" before silent
		 * pairing, and sendPlacecall maps only null to "".
		 */
		public static void setDyanmicUsername(String username)
		{
			dynamicUsername = username;
		}
		
		
		public static void setMCUPort(String str){
			mcuPort = str;			
		}
		
		public static String getMCUPort(){
			return mcuPort;			
		}
		
		public static void setMCUShadowName(String str){
			mcuCallShadow = str;
		}
		
		public static String getMCUShadowName(){
			return mcuCallShadow;
		}
		
		/**
		 * Sends chat text to the MCU as user input through the poll server's zmobile path. The
		 * text is URL-encoded and prefixed with TXTI%23.
		 */
		public static void postChatMessage(String strChat) {
			
			
			final String chatURL = getPollServerWithProtocol()
					+ "/zmobile/?username=" + getDyanmicUsername() + "&service=" + ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString() + "&sessionid="
					+ sessionId + "&comm=sendMessageToMCU&command=userinput&value=TXTI%23"+URLEncoder.encode(strChat);
			
			Logger.info("Posted chat message: "+chatURL);
			
			Handler handler = new Handler() {
            	
                public void handleMessage(Message msg) {
                	Logger.debug("Received HTTP Poll Response with Message: " + msg.what);
                	
                	switch(msg.what)
                	{
                	case HttpConnection.DID_START:
                		Logger.debug(	"Starting HTTP JSInterface Get Connection");
                		break;
                	case HttpConnection.DID_SUCCEED:
                		Logger.debug("Received HTTP Get Response in JSInterface");
                		break;
                	case HttpConnection.DID_ERROR:
                		Logger.debug("received HttpConnection Error");
                		break;
                	}
                }
            };
            httpGetConnection(chatURL, handler);
					
		}
		
		/**
		 * Works like postChatMessage, but dtmfKey is appended without encoding, so it must already
		 * be valid in a query string.
		 */
		public static void postDTMFMessage(String dtmfKey) {
			
			final String dtmfURL = getPollServerWithProtocol()
					+ "/zmobile/?username=" + getDyanmicUsername() + "&service=" + ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString() + "&sessionid="
					+ sessionId + "&comm=sendMessageToMCU&command=userinput&value="+dtmfKey;
			
			Logger.info("Posted DTMF message: "+dtmfURL);
			
			Handler handler = new Handler() {
            	
                public void handleMessage(Message msg) {
                	Logger.debug("Received HTTP Poll Response with Message: " + msg.what);
                	
                	switch(msg.what)
                	{
                	case HttpConnection.DID_START:
                		Logger.debug(	"Starting HTTP JSInterface Get Connection");
                		break;
                	case HttpConnection.DID_ERROR:
                		Logger.debug("received HttpConnection Error");
                		break;
                	case HttpConnection.DID_SUCCEED:
                		Logger.debug("Received HTTP Get Response in JSInterface");
                		break;
                	}
                }
            };
            httpGetConnection(dtmfURL, handler);		
		}
			
		/**
		 * Returns false when there is no active network or the active one is not connected.
		 */
		private static boolean isNetworkConnected(Context context)
		{
			ConnectivityManager connectivityMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityMgr.getActiveNetworkInfo();
			if (networkInfo != null) {
				return networkInfo.isConnected(); 
			}
			return false; 
		} 
		
		public static String getCallId(){
			return callIdString;
		}
		/**
		 * Concatenates the time in milliseconds with two random doubles. For example, 12345 with
		 * 0.25 and 0.5 gives "123450.250.5". The result is also stored for getCallId.
		 */
		public static String generateCallId()
		{
			callIdString = System.currentTimeMillis()+""+Math.random()+Math.random();
			return callIdString;
		}
		public static void setCallId(String id)
		{
			callIdString = id;
		}
		
		/**
		 * Supplies the handler class name that sendPlacecall puts before "#placeCall". Which name
		 * is returned depends on refactoredZS.
		 */
		public static String getZSZebraHandler() {
			return refactoredZS ? "com.blackboard.zs.zebra.ZebraHandler" : zsZebraHandler;
		}
}
