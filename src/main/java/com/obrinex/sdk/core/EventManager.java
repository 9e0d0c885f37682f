/*
 * Static facade that forwards event dispatch and broadcast-receiver registration to one
 * EventManager instance, created when the class loads.
 */
package com.obrinex.sdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;

public class EventManager extends EventDispatcher
{
	private static EventManager singleton	=	null;

	static
	{
		singleton	=	new EventManager ();
	}
	
	public static void dispatchEvent(int event, Object data,Context context)
	{
		Logger.info("---Inside dispatchEvent of event manager---");
		singleton._dispatchEvent(event, data,context);
	}

	public static void dispatchEvent2(String event, Object data,Context context)
	{
		Logger.info("---Inside dispatchEvent of event manager---");
		// Called without the singleton, so the String overload of _dispatchEvent is static in
		// EventDispatcher.
		_dispatchEvent(event, data,context);
	}
	

	public static void addListener(Context context,BroadcastReceiver reciever,String notification)
	{	
		// Any registration exception is printed and swallowed, so callers get no sign of failure.
		try
		{
			singleton._addListener(context,reciever, notification);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void removeListener(Context context,BroadcastReceiver receiver) 
	{
		// Failures here are also only printed.
		try
		{
			singleton._removeListener(context,receiver);

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

}
