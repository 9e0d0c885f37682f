/*
 * Runs one HTTP request per object and reports its progress as messages to an Android Handler. A
 * caller constructs it with a Handler and calls get, post, put, delete or bitmap, which store the
 * request and push this object to HTTPConnectionManager. run then sends DID_START and executes the
 * request. It sends DID_SUCCEED with the response lines or a Bitmap, or DID_ERROR with the
 * exception, and finally reports completion to the manager. Because run closes the client at the
 * end, each object serves a single request.
 */
package com.obrinex.sdk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpConnection implements Runnable 
{
	/**
	 * Created in the constructor and closed at the end of run.
	 */
	private AndroidHttpClient httpClient;
	private Handler handler;
	/**
	 * Message.what values sent to the handler. DID_START comes first, followed by DID_SUCCEED or
	 * DID_ERROR, with the payload in obj.
	 */
	public final static int DID_START = 0;
	public final static int DID_ERROR = 1;
	public final static int DID_SUCCEED = 2;
	private int method;
	private String url;
	private String data;
	private boolean isCompressed = false;
	private boolean isSecured = false;
	/**
	 * BITMAP has the highest code, and run relies on that: the test method < BITMAP routes the
	 * four text methods to processEntity.
	 */
	private final static int GET = 0;
	private final static int POST = 1;
	private final static int PUT = 2;
	private final static int DELETE = 3;
	private final static int BITMAP = 4;

	public HttpConnection(Handler _handler, Context mContext) 
	{
		handler = _handler;
		httpClient = AndroidHttpClient.newInstance("Android Client");

		HttpParams params = new BasicHttpParams();
		params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		
	
		// send the body without waiting for "100-continue"
		httpClient.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		
		// Sets a 25000 ms socket read timeout and disables Nagle batching on the client's own
		// params.
		HttpConnectionParams.setSoTimeout(httpClient.getParams(),25000);
		HttpConnectionParams.setTcpNoDelay(httpClient.getParams(), true);

	}

	/**
	 * Only records the request and hands this object to HTTPConnectionManager. Nothing is sent
	 * until run executes.
	 */
	public void create(int method, String url, String data, boolean isComp, boolean isSecured) 
	{
		this.method = method;
		this.url = url;
		this.data = data;
		this.isCompressed = isComp;
		this.isSecured = isSecured;
		HTTPConnectionManager.getInstance().push(this);
	}

	/**
	 * GET, DELETE and BITMAP requests carry null data.
	 */
	public void get(String url,boolean isComp, boolean isSecured) 
	{
		create(GET, url, null,isComp,isSecured);
	}

	public void post(String url, String data,boolean isComp, boolean isSecured) 
	{
		create(POST, url, data,isComp,isSecured);
	}

	public void put(String url, String data,boolean isComp, boolean isSecured) 
	{
		create(PUT, url, data,isComp,isSecured);
	}

	public void delete(String url,boolean isComp, boolean isSecured)
	{
		create(DELETE, url, null,isComp,isSecured);
	}

	public void bitmap(String url,boolean isComp, boolean isSecured) 
	{
		create(BITMAP, url, null,isComp,isSecured);
	}

	public void run() 
	{
		// Sent before any network work, so the handler sees DID_START even when the request then
		// fails.
		handler.sendMessage(Message.obtain(handler, DID_START));
		try 
		{
			HttpResponse resp = null;
			switch (method)
			{
			case POST:
				StringEntity tmp = null;
				Logger.info("Post url: "+ url);
				HttpPost httpPost = new HttpPost(url);
				
	            httpPost.setHeader("content-type", "application/x-www-form-urlencoded;charset=UTF-8");
	            httpPost.setHeader("Accept-Charset", "UTF-8");
				httpPost.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
				
				Logger.info("Post 1");
				// Both branches send data as a UTF-8 StringEntity. The compressed branch also asks
				// the server for gzip responses.
				if (isCompressed) 
				{
					httpPost.setHeader("accept-encoding", "gzip");
					try 
					{
						Logger.info("Post 2");
						NetworkInterface.compress(data);
					} 
					catch (IOException e) {
						Logger.info("Post 3");
						e.printStackTrace();
					}
					try 
					{
						Logger.info("Post 4");
						tmp = new StringEntity(data, "UTF-8");
					} 
					catch (UnsupportedCharsetException e)
					{
						Logger.info("Post 5");
						e.printStackTrace();
					}
				}
				else 
				try 
				{
					Logger.info("Post 6");
					tmp = new StringEntity(data, "UTF-8");
				}
				catch (UnsupportedCharsetException e) 
				{
					Logger.info("Post 7");
					Logger.error("HttpUtils : UnsupportedCharsetException : "+e);
				}
				httpPost.setEntity(tmp);
				
				// Post for non secured connections
				if(!isSecured)
				{
					Logger.info("Post 9");
					resp = httpClient.execute(httpPost);	
				}
				else
				{
					Logger.info("Post 10");
				}
				Logger.info("Post 11");
				break;

			case GET:
				resp = httpClient.execute(new HttpGet(url));
				break;

			case PUT:
				HttpPut httpPut = new HttpPut(url);
				httpPut.setEntity(new StringEntity(data, "UTF-8"));
				resp = httpClient.execute(httpPut);
				break;

			case DELETE:
				resp = httpClient.execute(new HttpDelete(url));
				break;

			// Bitmap requests decode and send their own DID_SUCCEED, and are kept away from
			// processEntity.
			case BITMAP:
				resp = httpClient.execute(new HttpGet(url));
				processBitmapEntity(resp.getEntity());
				break;
			}

			// Covers GET, POST, PUT and DELETE, codes 0 to 3.
			if (method < BITMAP)
				processEntity(resp.getEntity());
		} 
		catch (Exception e)
		{
			Logger.debug("HTTPConnectionException\n");
			e.printStackTrace();
			handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
		}

		// Runs after success and after error alike, because it sits outside the try. Closing the
		// client means this object cannot run another request.
		HTTPConnectionManager.getInstance().didComplete(this);
		httpClient.close();
	}

    /**
     * Process HTTP response entity
     * 
     * @param resp
     *            HTTP response entity
     * @throws IllegalStateException
     * @throws IOException
     */
    private void processEntity(HttpEntity resp) throws IllegalStateException, IOException 
    {
        // Reads the body with the platform default charset and appends "\n" after every line. The
        // final "\n" is cut off before splitting. For example, "ok\n42" becomes "ok\n42\n", then
        // ["ok","42"]. For "a\n\n", split drops the trailing empty string, giving ["a"]. An empty
        // body sends DID_ERROR with "".
        Logger.info("Entered process entity ");
    	// Getting Response
        BufferedReader br = new BufferedReader(new InputStreamReader(resp.getContent()));
        
        String line = "";
        String result = "";
    
		while((line = br.readLine()) != null) 
		{
			result += line + "\n";
		}
    
        Logger.debug("post result: " + result);
        if(!result.equals(""))
        {
        	String[] resultStringArray  = result.substring(0, result.length() - 1).toString().split("\n");
    		Logger.debug("Sending Message DID_SUCCEED");
        	Message message = Message.obtain(handler, DID_SUCCEED, resultStringArray);
        	handler.sendMessage(message);
    		Logger.debug("Sent Message DID_SUCCEED");
        }
        else
        	handler.sendMessage(Message.obtain(handler, DID_ERROR, ""));
    }
	
	private void processHTTPPostResponse(HttpResponse response, boolean isCompressed) 
	{
		String respStr = "";
		String retval = null;
		if (response != null) 
		{
			respStr += response.getStatusLine () + "\n";
			Header[] headers = response.getAllHeaders();
			for (int i = 0; i < headers.length; i++)
				respStr += headers[i] + "\n";

			Logger.info ("response" +": " + response.toString ());
			if (isCompressed) 
			{
				byte[] ret = null;
				try 
				{
					ret = EntityUtils.toByteArray(response.getEntity());
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
				try 
				{
					retval = NetworkInterface.decompress (ret);
					respStr += retval;
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			} 
			else 
			{
				try 
				{
					Logger.info ("");
					retval = EntityUtils.toString(response.getEntity());
				} 
				catch (ParseException e) 
				{
					e.printStackTrace();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
				
				respStr += retval;
			}
			Logger.info ("respStr"  +": " + respStr);
		} 
		else 
		{
			Logger.error ("Response is null");
		}
		Logger.debug ("PostResp: Sending result: " + retval);
		Message message = Message.obtain(handler, DID_SUCCEED, retval);
		handler.sendMessage(message);
	}

	/**
	 * Buffers the whole entity in memory before decoding it. BitmapFactory returns null for data
	 * it cannot decode, so DID_SUCCEED can carry a null bitmap.
	 */
	private void processBitmapEntity(HttpEntity entity) throws IOException
	{
		BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
		Bitmap bm = BitmapFactory.decodeStream(bufHttpEntity.getContent());

		handler.sendMessage(Message.obtain(handler, DID_SUCCEED, bm));

	}
}
