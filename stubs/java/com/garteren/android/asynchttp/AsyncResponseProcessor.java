// Stand-in for the map SDK's AsyncResponseProcessor interface, written for this project (the SDK itself is not available).
package com.garteren.android.asynchttp;

import org.apache.http.HttpResponse;

import java.io.InputStream;

/**
 * Reads a response on the client's background thread. It sees every status
 * code; the content is already freed of a gzip Content-Encoding. Its result
 * goes to AsyncResponseHandler.handleResponse, an exception to handleError.
 */
public interface AsyncResponseProcessor {
	Object processResponse(AsyncHttpRequest request, HttpResponse response, InputStream content, byte[] bytes) throws Exception;
}
