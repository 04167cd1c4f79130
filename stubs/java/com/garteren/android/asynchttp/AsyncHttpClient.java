// Stand-in for the map SDK's AsyncHttpClient class, written for this project (the SDK itself is not available).
package com.garteren.android.asynchttp;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

/**
 * Runs HTTP requests on background threads over Apache HttpClient. For each
 * request the processor reads the response on the background thread (any
 * status code; a gzip Content-Encoding already undone), then the handler gets
 * the processor's result, or any exception, on the UI thread.
 */
public class AsyncHttpClient {
	private static final int MAX_CONNECTIONS_PER_ROUTE = 8;
	private static final int CONNECT_TIMEOUT_MS = 20000;
	private static final int SOCKET_TIMEOUT_MS = 30000;
	private static final AtomicInteger sThreadCount = new AtomicInteger();

	private final DefaultHttpClient mHttpClient;
	private final ExecutorService mExecutor;
	private final Handler mUiHandler = new Handler(Looper.getMainLooper());

	/**
	 * @param userAgent
	 *            the User-Agent header, or null for HttpClient's default
	 */
	public AsyncHttpClient(String userAgent) {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		if (userAgent != null) {
			HttpProtocolParams.setUserAgent(params, userAgent);
		}
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_MS);
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(MAX_CONNECTIONS_PER_ROUTE));

		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(params, registry);
		mHttpClient = new DefaultHttpClient(connectionManager, params);

		mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "AsyncHttpClient-" + sThreadCount.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	/** Starts a request; returns at once */
	public void execute(final AsyncHttpRequest request) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				perform(request);
			}
		});
	}

	private void perform(AsyncHttpRequest request) {
		HttpEntity entity = null;
		try {
			if (request.isAborted()) {
				throw new IOException("Request aborted");
			}
			HttpResponse response = mHttpClient.execute(request.getUriRequest());
			entity = response.getEntity();
			InputStream content = openContent(entity);
			Object result = request.getProcessor().processResponse(request, response, content, null);
			request.setFinished();
			postResponse(request, response, result);
		} catch (Exception e) {
			request.setFinished();
			postError(request, e);
		} finally {
			if (entity != null) {
				try {
					/* Releases the connection */
					entity.consumeContent();
				} catch (IOException e) {
					// The connection is dropped instead
				}
			}
		}
	}

	/** The entity's content, with a gzip Content-Encoding undone */
	private static InputStream openContent(HttpEntity entity) throws IOException {
		InputStream content = entity == null ? null : entity.getContent();
		if (content == null) {
			return new ByteArrayInputStream(new byte[0]);
		}
		Header encoding = entity.getContentEncoding();
		if (encoding != null && "gzip".equalsIgnoreCase(encoding.getValue().trim())) {
			/* An empty body (e.g. 204 or 304) stays empty */
			PushbackInputStream pushback = new PushbackInputStream(content, 1);
			int first = pushback.read();
			if (first == -1) {
				return pushback;
			}
			pushback.unread(first);
			return new GZIPInputStream(pushback);
		}
		return content;
	}

	private void postResponse(final AsyncHttpRequest request, final HttpResponse response, final Object result) {
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					request.getHandler().handleResponse(request, response, result);
				} catch (Exception e) {
					callHandleError(request, e);
				}
			}
		});
	}

	private void postError(final AsyncHttpRequest request, final Exception error) {
		mUiHandler.post(new Runnable() {
			@Override
			public void run() {
				callHandleError(request, error);
			}
		});
	}

	private static void callHandleError(AsyncHttpRequest request, Exception error) {
		try {
			request.getHandler().handleError(request, error);
		} catch (Exception e) {
			Log.e("AsyncHttpClient", "handleError failed", e);
		}
	}
}
