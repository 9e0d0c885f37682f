/*
 * Call-state codes, the Android log tags that Logger uses for each level, and a preferences file
 * name.
 */
package com.obrinex.sdk.configuration;

public final class SDKConstants 
{
	/**
	 * The call codes are not listed in numeric order: INCOMING_CALL is 0 and OUTGOING_CALL is 4.
	 */
	public static final int ACCEPT_CALL = 2;
	public static final int REJECT_CALL = 3;
	public static final int INCOMING_CALL = 0;
	public static final int END_CALL = 1;
	public static final int OUTGOING_CALL = 4;
	
	public static final String LOG_TAG_ERROR = "ObrinexSDK_Error";
	public static final String LOG_TAG_WARN = "ObrinexSDK_Warn";
	public static final String LOG_TAG_INFO = "ObrinexSDK_Info";
	public static final String LOG_TAG_DEBUG = "ObrinexSDK_Debug";
	public static final String LOG_TAG_FATAL = "ObrinexSDK_Fatal";
	public static final String LOG_TAG_TRACE = "ObrinexSDK_Trace";
	/**
	 * ConfigManager.initSettings opens "SharedPreference_Name", not this name.
	 */
	public static final String SHAREDPREF_NAME = "obrinexPreference";

}
