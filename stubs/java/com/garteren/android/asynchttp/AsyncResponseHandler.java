// Stand-in for the map SDK's AsyncResponseHandler interface, written for this project (the SDK itself is not available).
package com.garteren.android.asynchttp;

import org.apache.http.HttpResponse;

/**
 * Told about the outcome of an {@link AsyncHttpRequest}, on the UI thread.
 */
public interface AsyncResponseHandler {
	/** Gets the result of the request's AsyncResponseProcessor */
	void handleResponse(AsyncHttpRequest request, HttpResponse response, Object result) throws Exception;

	/** Gets any exception of the network, the processor or handleResponse */
	void handleError(AsyncHttpRequest request, Exception error) throws Exception;
}
