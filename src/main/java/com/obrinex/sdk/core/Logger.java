/*
 * Static wrapper over Android Log that uses a per-level tag from SDKConstants and one process-wide
 * on/off switch. fatal and error both write with Log.e, and trace writes with Log.v.
 */
package com.obrinex.sdk.core;

import android.util.Log;

import com.obrinex.sdk.configuration.SDKConstants;

public class Logger 
{
	/**
	 * Starts enabled, and modifyLogging changes it for every caller at once.
	 */
	private static boolean isLoggingEnabled = true;
	
	public static void modifyLogging (boolean isLogging)
	{
		isLoggingEnabled = isLogging;
	}
	
	public static boolean isLoggingEnabled()
	{
		return isLoggingEnabled;
	}
	
	/*
	 * fatal
	 */
	public static void fatal (String message)
	{
		// The flag is checked inside each method, so callers still build their message strings
		// when logging is off.
		if (isLoggingEnabled)
			Log.e (SDKConstants.LOG_TAG_FATAL, message);
	}
	
	/*
	 * error
	 */
	public static void error (String message)
	{
		if (isLoggingEnabled)
			Log.e (SDKConstants.LOG_TAG_ERROR, message);
	}
	
	/*
	 * warn
	 */
	public static void warn (String message)
	{
		if (isLoggingEnabled)
			Log.w (SDKConstants.LOG_TAG_WARN, message);
	}
	
	/*
	 * info
	 */
	public static void info (String message)
	{
		if (isLoggingEnabled)
			Log.i (SDKConstants.LOG_TAG_INFO, message);
	}
	
	/*
	 * debug
	 */
	public static void debug (String message)
	{
		if (isLoggingEnabled)
			Log.d ( SDKConstants.LOG_TAG_DEBUG, message);
	}
	
	/*
	 * trace
	 */
	public static void trace (String message)
	{
		if (isLoggingEnabled)
			Log.v (SDKConstants.LOG_TAG_TRACE, message);
	}
}
