package com.obrinex.sdk.core;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Runs the pushed HttpConnections, each on a thread of its own, at most MAX_CONNECTIONS at once.
 * The others wait in push order; each didComplete starts the next one waiting.
 */
public class HTTPConnectionManager 
{
	public static final int MAX_CONNECTIONS = 5;

	private static HTTPConnectionManager instance = null;

	private final ArrayList<Runnable> active = new ArrayList<Runnable>();
	private final LinkedList<Runnable> queue = new LinkedList<Runnable>();

	private HTTPConnectionManager() 
	{
	}

	public static synchronized HTTPConnectionManager getInstance() 
	{
		if (instance == null)
		{
			instance = new HTTPConnectionManager();
		}
		return instance;
	}

	public synchronized void push(Runnable runnable) 
	{
		queue.add(runnable);
		if (active.size() < MAX_CONNECTIONS)
		{
			startNext();
		}
	}

	/**
	 * Called by a connection at the end of its run.
	 */
	public synchronized void didComplete(Runnable runnable) 
	{
		active.remove(runnable);
		startNext();
	}

	private void startNext() 
	{
		if (!queue.isEmpty())
		{
			Runnable next = queue.removeFirst();
			active.add(next);
			Thread thread = new Thread(next);
			thread.start();
		}
	}
}
