// Stand-in for the map SDK's JSONRequest class, written for this project (the SDK itself is not available).
package com.garteren.android.map.remote.io;

import com.garteren.android.asynchttp.AsyncHttpClient;
import com.garteren.android.asynchttp.AsyncHttpRequest;
import com.garteren.android.asynchttp.AsyncResponseHandler;
import com.garteren.android.asynchttp.AsyncResponseProcessor;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URI;

/**
 * Loads a JSON object with a GET request through an {@link AsyncHttpClient}.
 * The response is parsed on the client's background thread; the delegate
 * hears of the result or of any failure (I/O, parsing, a status other than
 * 2xx) on the UI thread.
 */
public class JSONRequest implements AsyncResponseProcessor {
	/**
	 * Told about the outcome of a {@link JSONRequest}.
	 */
	public interface JSONRequestDelegate {
		void processError(JSONRequest request, Exception error);

		void processResult(JSONRequest request, Object result);
	}

	private final URI mUri;
	private final AsyncHttpClient mClient;
	private JSONRequestDelegate mDelegate;

	public JSONRequest(URI uri, AsyncHttpClient client) {
		mUri = uri;
		mClient = client;
	}

	/** Creates the HTTP request; subclasses may add headers */
	protected HttpUriRequest createUriRequest() {
		return new HttpGet(mUri);
	}

	/**
	 * Parses a JSONObject from the content. A status other than 2xx is an
	 * error.
	 */
	@Override
	public Object processResponse(AsyncHttpRequest request, HttpResponse response, InputStream content, byte[] bytes) throws Exception {
		int status = response.getStatusLine().getStatusCode();
		if (status < 200 || status >= 300) {
			throw new HttpResponseException(status, "Request for " + mUri + " failed: " + response.getStatusLine());
		}
		String charset = null;
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			charset = EntityUtils.getContentCharSet(entity);
		}
		if (charset == null) {
			charset = "UTF-8";
		}
		return new JSONObject(IOUtils.toString(content, charset));
	}

	public void setDelegate(JSONRequestDelegate delegate) {
		mDelegate = delegate;
	}

	/** Sends the request */
	public void start() {
		AsyncResponseHandler handler = new AsyncResponseHandler() {
			@Override
			public void handleResponse(AsyncHttpRequest request, HttpResponse response, Object result) throws Exception {
				mDelegate.processResult(JSONRequest.this, result);
			}

			@Override
			public void handleError(AsyncHttpRequest request, Exception error) throws Exception {
				mDelegate.processError(JSONRequest.this, error);
			}
		};
		mClient.execute(new AsyncHttpRequest(createUriRequest(), this, handler));
	}
}
