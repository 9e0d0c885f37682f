package com.obrinex.sdk.core;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Entry point of the SDK's queued HTTP requests. Each send makes a new HttpConnection for the
 * handler (a connection sends once) and issues the request; HTTPConnectionManager runs it off the
 * caller's thread, and the handler gets DID_START, then DID_SUCCEED or DID_ERROR.
 */
public class NetworkInterface 
{
	private static NetworkInterface instance = null;
	private Context context;

	private NetworkInterface(Context context) 
	{
		this.context = context;
	}

	/**
	 * One instance; a non-null context given later replaces the one kept.
	 */
	public static synchronized NetworkInterface getInstance(Context context) 
	{
		if (instance == null)
		{
			instance = new NetworkInterface(context);
		}
		else if (context != null)
		{
			instance.context = context;
		}
		return instance;
	}

	/**
	 * GET of url. A GET carries no body: the request is all in the url, so data is not sent
	 * (callers pass null).
	 */
	public void sendGet(String url, String data, Handler handler) 
	{
		Logger.debug("NetworkInterface sendGet: " + url);
		new HttpConnection(handler, context).get(url, false, false);
	}

	/**
	 * POST of data (form encoded text) to url.
	 */
	public void sendPost(String url, String data, Handler handler) 
	{
		Logger.debug("NetworkInterface sendPost: " + url);
		new HttpConnection(handler, context).post(url, data, false, false);
	}

	/**
	 * The UTF-8 bytes of data, gzip compressed.
	 */
	public static byte[] compress(String data) throws IOException 
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(bos);
		try 
		{
			gzip.write(data.getBytes("UTF-8"));
		} 
		finally 
		{
			gzip.close();
		}
		return bos.toByteArray();
	}

	/**
	 * The text (UTF-8) of gzip compressed bytes.
	 */
	public static String decompress(byte[] compressed) throws IOException 
	{
		GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(compressed));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try 
		{
			byte[] buffer = new byte[4096];
			int count;
			while ((count = gzip.read(buffer)) != -1)
			{
				bos.write(buffer, 0, count);
			}
		} 
		finally 
		{
			gzip.close();
		}
		return bos.toString("UTF-8");
	}
}
