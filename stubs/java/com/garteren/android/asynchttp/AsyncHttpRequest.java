// Stand-in for the map SDK's AsyncHttpRequest class, written for this project (the SDK itself is not available).
package com.garteren.android.asynchttp;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * An HTTP request for an {@link AsyncHttpClient}, with the processor that
 * reads its response and the handler that gets the outcome.
 */
public class AsyncHttpRequest {
	private final HttpUriRequest mUriRequest;
	private final AsyncResponseProcessor mProcessor;
	private final AsyncResponseHandler mHandler;
	private boolean mAborted = false;
	private boolean mFinished = false;

	public AsyncHttpRequest(HttpUriRequest uriRequest, AsyncResponseProcessor processor, AsyncResponseHandler handler) {
		mUriRequest = uriRequest;
		mProcessor = processor;
		mHandler = handler;
	}

	/**
	 * Aborts the request. Safe to call from any thread; does nothing once the
	 * request has finished.
	 */
	public void abort() {
		synchronized (this) {
			if (mFinished || mAborted) {
				return;
			}
			mAborted = true;
		}
		mUriRequest.abort();
	}

	HttpUriRequest getUriRequest() {
		return mUriRequest;
	}

	AsyncResponseProcessor getProcessor() {
		return mProcessor;
	}

	AsyncResponseHandler getHandler() {
		return mHandler;
	}

	synchronized boolean isAborted() {
		return mAborted;
	}

	synchronized void setFinished() {
		mFinished = true;
	}
}
