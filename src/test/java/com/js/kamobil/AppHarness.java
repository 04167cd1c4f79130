/*
 * Starts MainActivity against a StubServer and drives it the way the page would. RecordingWebView
 * keeps every URL loaded into any WebView in one static list. exec() calls the registered bridge
 * object directly. call() then uses await() to wait until the matching javascript: answer appears
 * in that list. The list is cleared only when a harness is built, so find() and sent() see
 * everything loaded since the newest harness was created.
 */
package com.js.kamobil;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.js.kamobil.stubserver.StubServer;
import com.js.kamobil.ui.WebMapStackView;
import com.js.kamobil.webrpc.RpcServiceJavascriptInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs MainActivity under Robolectric and drives it through the bridge as the page does:
 * nativeRpcService.exec(reqId, method, argsJson), answered by a javascript: URL.
 * Test classes use it with @Config(shadows = AppHarness.RecordingWebView.class).
 */
public class AppHarness {

	/** Keeps every URL that the web view is asked to load, in order. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Static and guarded by its own monitor; only the harness constructor clears it.
		 */
		static final List<String> urls = new ArrayList<String>();

		@Implementation
		@Override
		protected void loadUrl(String url) {
			super.loadUrl(url);
			synchronized (urls) {
				urls.add(url);
			}
		}
	}

	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;
	public final StubServer server;
	/**
	 * Request ids start at 1 for each harness and grow by one per exec().
	 */
	private int mNextReqId = 1;

	public AppHarness() {
		this(new File("stubs/data"));
	}

	/** Starts the server stand-in on the given data, then MainActivity. */
	public AppHarness(File dataDir) {
		try {
			server = StubServer.start(dataDir);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// Cleared before the activity starts, so the request log begins with the app's own first
		// request.
		server.clearRequests();
		synchronized (RecordingWebView.urls) {
			RecordingWebView.urls.clear();
		}
		// setup() takes the activity through create, start and resume before returning.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	public WebView webView() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		return ((WebMapStackView) content.getChildAt(0)).getWebView();
	}

	/** Starts an RPC call as the page does and returns its request id. */
	public int exec(String method, String argsJson) {
		int reqId = mNextReqId++;
		RpcServiceJavascriptInterface bridge = (RpcServiceJavascriptInterface)
				shadowOf(webView()).getJavascriptInterface("nativeRpcService");
		bridge.exec(reqId, method, argsJson);
		return reqId;
	}

	/** Calls an RPC method and returns "error,result" as sent to nativeRpcClient.onRpcResponse. */
	public String call(String method, String argsJson) {
		// Worked: request 3 is answered by a URL starting
		// javascript:nativeRpcClient.onRpcResponse(3, and the comma keeps it from matching 30.
		final String prefix = "javascript:nativeRpcClient.onRpcResponse(" + exec(method, argsJson) + ",";
		String url = await(new Callable<String>() {
			@Override
			public String call() {
				return find(prefix);
			}
		});
		// Drops the prefix and the closing parenthesis, leaving text such as "null,null".
		return url.substring(prefix.length(), url.length() - 1);
	}

	/** The first URL loaded so far that starts with the prefix, or null. */
	public static String find(String prefix) {
		synchronized (RecordingWebView.urls) {
			for (String url : RecordingWebView.urls) {
				if (url.startsWith(prefix)) {
					return url;
				}
			}
		}
		return null;
	}

	/** The javascript: URLs sent to the page that start with the given script prefix. */
	public static List<String> sent(String scriptPrefix) {
		List<String> result = new ArrayList<String>();
		synchronized (RecordingWebView.urls) {
			for (String url : RecordingWebView.urls) {
				if (url.startsWith("javascript:" + scriptPrefix)) {
					result.add(url.substring("javascript:".length()));
				}
			}
		}
		return result;
	}

	/** Runs the UI looper until the condition gives a non-null, non-false value (10 s at most). */
	public static <T> T await(Callable<T> condition) {
		// The deadline is real time; idle() only runs tasks already due, without moving
		// Robolectric's clock.
		long end = System.currentTimeMillis() + 10000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				T value = condition.call();
				// Both null and Boolean.FALSE mean not yet, so a condition may return a flag or
				// the value it waited for.
				if (value != null && !Boolean.FALSE.equals(value)) {
					return value;
				}
				assertTrue("timed out waiting", System.currentTimeMillis() < end);
				Thread.sleep(10);
			}
		} catch (Exception e) {
			// A condition's exception or an interrupt becomes an AssertionError; the timeout's
			// AssertionError is an Error and passes through uncaught.
			throw new AssertionError(e);
		}
	}
}
