/*
 * Starts the app through AppHarness and checks what the activity sets up before the page answers:
 * the page URL with its query, the JavaScript bridge object, a showing splash dialog, portrait
 * orientation, the stored version code and the map's first view. The map checks convert decimal
 * points with CoordUtil.geoDecimal2SmartUnit, so both sides of each comparison are in smart units.
 */
package com.js.kamobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;

import com.garteren.android.map.core.MapView;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.geometry.Rectangle;
import com.garteren.android.map.util.CoordUtil;
import com.js.kamobil.ui.WebMapStackView;
import com.js.kamobil.webrpc.RpcServiceJavascriptInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public class MainActivityStartTest {

	@Test
	public void startLoadsThePageAndSetsUpTheMap() {
		AppHarness app = new AppHarness();

		assertEquals("file:///android_asset/client/index.html?isTablet=false&version=3.1",
				AppHarness.find("file:"));
		// The bridge must be registered under the name "nativeRpcService", the name the page calls
		// it by, and must be an RpcServiceJavascriptInterface.
		assertTrue(shadowOf(app.webView()).getJavascriptInterface("nativeRpcService")
				instanceof RpcServiceJavascriptInterface);
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.activity.getRequestedOrientation());
		// A default of 0 means the check fails if the activity never wrote the key.
		assertEquals(44, PreferenceManager.getDefaultSharedPreferences(app.activity)
				.getInt("kamobil_internal.versionCode", 0));

		// The web view's parent must be the WebMapStackView, which also holds the vector map
		// checked below.
		WebMapStackView stack = (WebMapStackView) app.webView().getParent();
		MapView target = stack.getVectorMap().getTargetView();
		Point center = CoordUtil.geoDecimal2SmartUnit(new Point(840000, 4900000));
		assertEquals(center, target.getCenter());
		assertEquals(4.0, target.getZoom(), 0);
		// The clip rect's corners must match the two converted points within 1e-6 on each axis.
		Rectangle clip = target.getClipRect();
		Point min = CoordUtil.geoDecimal2SmartUnit(new Point(667970, 4798990));
		Point max = CoordUtil.geoDecimal2SmartUnit(new Point(984380, 4961070));
		assertEquals(min.x, clip.getMinX(), 1e-6);
		assertEquals(min.y, clip.getMinY(), 1e-6);
		assertEquals(max.x, clip.getMaxX(), 1e-6);
		assertEquals(max.y, clip.getMaxY(), 1e-6);
		// Only the target view's clip rect is compared exactly; the visible view just needs to
		// have one.
		assertNotNull(stack.getVectorMap().getVisibleView().getClipRect());
	}
}
