/*
 * Stand-in for android.net.http.AndroidHttpClient, which the Android platform no longer ships as
 * runnable code (the Robolectric android-all jar has no copy). It keeps only the members
 * HttpConnection calls and hands every request on to Apache HttpClient's DefaultHttpClient.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient
{
	private final DefaultHttpClient delegate;

	private AndroidHttpClient(String userAgent)
	{
		// Keeps DefaultHttpClient's defaults. The platform class sets connect and socket timeouts
		// and turns redirects off, so redirects are followed here.
		delegate = new DefaultHttpClient();
		HttpProtocolParams.setUserAgent(delegate.getParams(), userAgent);
	}

	/**
	 * A new client whose requests carry the given User-Agent header.
	 */
	public static AndroidHttpClient newInstance(String userAgent)
	{
		return new AndroidHttpClient(userAgent);
	}

	/**
	 * The parameters of the underlying client; changes apply to the following requests.
	 */
	public HttpParams getParams()
	{
		return delegate.getParams();
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException
	{
		return delegate.execute(request);
	}

	/**
	 * Releases the client's connections. The client cannot be used afterwards.
	 */
	public void close()
	{
		delegate.getConnectionManager().shutdown();
	}
}
