/*
 * Starts the app under Robolectric with the web view shadowed so that loaded URLs and scripts are
 * recorded, then prints the recorded file URL, the recorded scripts and the object registered
 * under the bridge name. Then it renders the window into a bitmap and saves it as PNG. Native
 * graphics mode is what makes the drawn bitmap hold real pixels rather than an empty buffer.
 */
package com.js.kamobil;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): launches MainActivity, prints what the page was sent and writes a
 * screenshot to target/screen.png. Not part of the test suite (its name is no test's).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

	@Test
	public void start() throws Exception {
		AppHarness app = new AppHarness();
		System.out.println("Loaded URL: " + AppHarness.find("file:"));
		for (String script : AppHarness.sent("")) {
			System.out.println("Sent: " + script);
		}
		System.out.println("Bridge: nativeRpcService = "
				+ shadowOf(app.webView()).getJavascriptInterface("nativeRpcService"));

		// The decor view covers the whole window, so the picture shows the web view and everything
		// laid out around it at its current size.
		View screen = app.activity.getWindow().getDecorView();
		// ARGB_8888 keeps the alpha channel and full colour depth for the PNG.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		OutputStream out = new FileOutputStream("target/screen.png");
		try {
			// PNG is lossless, so the quality value 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		System.out.println("Screenshot: target/screen.png");
	}
}
