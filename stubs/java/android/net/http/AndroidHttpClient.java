// Stand-in for the platform class android.net.http.AndroidHttpClient (gone from the Android jar),
// written for this project over Apache HttpClient's DefaultHttpClient.
package android.net.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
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

import java.io.IOException;

/**
 * An HTTP client over DefaultHttpClient. Requests go out as given (Range,
 * Authorization etc. unchanged) and responses come back as they are: the
 * entity stays raw, a gzip Content-Encoding is left to the caller.
 */
public final class AndroidHttpClient {
	private static final int SOCKET_TIMEOUT_MS = 60000;

	private final DefaultHttpClient mDelegate;

	private AndroidHttpClient(String userAgent) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, SOCKET_TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_MS);
		if (userAgent != null) {
			HttpProtocolParams.setUserAgent(params, userAgent);
		}
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// Unlike android.net.http.AndroidHttpClient, which switches redirect handling off in its
		// params so a 3xx reaches the caller, these params leave it on, so DefaultHttpClient's
		// default redirect handling applies.
		mDelegate = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
	}

	/**
	 * @param userAgent
	 *            the User-Agent header, or null for HttpClient's default
	 */
	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	public HttpParams getParams() {
		return mDelegate.getParams();
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return mDelegate.execute(request);
	}

	/** Releases the client's connections */
	public void close() {
		mDelegate.getConnectionManager().shutdown();
	}
}
