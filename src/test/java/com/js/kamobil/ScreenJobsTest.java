/*
 * Tests MainActivity's bridge actions, called as the page would call them through AppHarness, and
 * the rules behind them: splash, location, settings, map bounds and touch routing, map position,
 * elements, keyboard height, back key, refreshes while paused, images and contact picking. Each
 * answer is "error,result" JSON text, which the helpers split, strip or parse. SizedWebView gives
 * the web view a real size and records the touches it gets, so a test can tell whether a touch
 * went to the page or to the map. The Contacts provider answers the picker, and several checks
 * rebuild pixel positions from smart units with CoordUtil to compare with the map's target view.
 */
package com.js.kamobil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.garteren.android.map.core.MapView;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.geometry.Rectangle;
import com.garteren.android.map.vector.PolylineElement;
import com.garteren.android.map.util.CoordUtil;
import com.garteren.android.vectormap.VectorMap;
import com.js.kamobil.ui.WebMapStackView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/** The screen, map and device jobs, run from MainActivity through the bridge, then their rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenJobsTest.SizedWebView.class)
public class ScreenJobsTest {

	/** Robolectric's web view takes no size and no touches; this one does, as a real one, and records them. */
	@Implements(WebView.class)
	public static class SizedWebView extends AppHarness.RecordingWebView {
		/**
		 * Static, so every SizedWebView records into one list; tests clear it before each drag
		 * they check, holding the masked actions in order (0 down, 2 move, 1 up).
		 */
		static final List<Integer> touches = new ArrayList<Integer>();

		@Implementation
		protected void onMeasure(int widthSpec, int heightSpec) {
			// getDefaultSize(0, spec) takes the size the parent offers for EXACTLY or AT_MOST and
			// 0 for UNSPECIFIED, so the web view fills what the stack gives it.
			Reflector.reflector(ViewInternals.class, realView).setMeasuredDimension(
					View.getDefaultSize(0, widthSpec), View.getDefaultSize(0, heightSpec));
		}

		@Implementation
		protected boolean setFrame(int left, int top, int right, int bottom) {
			// Calls View's own setFrame so the view keeps the bounds it is laid out with, which
			// touch dispatch needs.
			return Reflector.reflector(ViewInternals.class, realView).setFrame(left, top, right, bottom);
		}

		@Implementation(methodName = "onTouchEvent")
		protected boolean consumeTouch(MotionEvent event) {
			// Returning true consumes the down event, so Android sends the rest of that gesture,
			// move and up included, to this view too.
			touches.add(event.getActionMasked());
			return true;
		}
	}

	/**
	 * Reflector access to View's protected methods. setFrame is marked Direct because SizedWebView
	 * shadows it; without that the call would come back into the shadow instead of the real
	 * method.
	 */
	@ForType(View.class)
	interface ViewInternals {
		void setMeasuredDimension(int width, int height);

		@Direct
		boolean setFrame(int left, int top, int right, int bottom);
	}

	/** The contacts app's data: row 1 is a postal address, any other row is missing. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The row is filled in projection order, so the caller must ask for five columns
			// (name, street, postal code, city, country), or MatrixCursor.addRow throws for the
			// wrong length.
			MatrixCursor cursor = new MatrixCursor(projection);
			// Any other row id gives an empty cursor, which the picker test expects to be answered
			// as an empty result.
			if ("1".equals(uri.getLastPathSegment())) {
				cursor.addRow(new Object[] { "Erika Muster", "Kaiserstr. 12", "76131", "Karlsruhe", "Germany" });
			}
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private static final String IMAGES = "https://app-server.example/images/";
	/**
	 * A point with a symbol and a two-point line with a style; the point is expected in the
	 * "vector" layer and the line, as a PolylineElement, in "intermediateVector".
	 */
	private static final String ELEMENTS = "[{coords:{x:4390000,y:5500000},symbol:'symbol_park'},"
			+ "{coords:[{x:4389000,y:5499000},{x:4391000,y:5501000}],style:'line_los_0'}]";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * Display height in pixels at the first shrinkVisibleFrame call; 0 means not read yet. JUnit
	 * makes a new instance per test, so it never carries over between tests.
	 */
	private int fullHeight;

	@Test
	public void onClientReadyDismissesSplashAsksForLocationAndForwardsLocations() {
		AppHarness app = new AppHarness();
		ShadowLocationManager locations = shadowOf((LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE));

		// Every answer is the pair "error,result"; "null,null" is success with nothing to return.
		assertEquals("null,null", app.call("onClientReady", "[]"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION),
				Arrays.asList(shadowOf(app.activity).getLastRequestedPermission().requestedPermissions));
		// Until the permission is granted, no GPS updates are requested.
		assertTrue(locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

		shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		app.activity.onRequestPermissionsResult(0, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
				new int[] { PackageManager.PERMISSION_GRANTED });
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(8.4);
		location.setLatitude(49.0);
		locations.simulateLocation(location);
		// Runs the main looper so the simulated location reaches the activity's listener.
		shadowOf(Looper.getMainLooper()).idle();

		Point su = CoordUtil.geoDecimal2SmartUnit(new Point(840000, 4900000));
		// Longitude 8.4 and latitude 49.0 must reach the page as the smart-unit form of decimal
		// point (840000, 4900000).
		assertEquals(Arrays.asList("kamobil.onLocationChanged({x:" + su.x + ", y:" + su.y + "})"),
				AppHarness.sent("kamobil.onLocationChanged"));
	}

	@Test
	public void firstActionSendsTheBboxOnce() throws Exception {
		AppHarness app = new AppHarness();
		app.call("getSetting", "['any']");
		app.call("log", "['second']");

		Rectangle clip = map(app).getTargetView().getClipRect();
		String bbox = "[[" + clip.getMinX() + "," + clip.getMinY() + "],[" + clip.getMaxX() + "," + clip.getMaxY() + "]]";
		// Two actions but only one bbox message: the first action of any kind sends it.
		assertEquals(Arrays.asList("kamobil.bbox = " + bbox), AppHarness.sent("kamobil.bbox"));
	}

	@Test
	public void logAndSettings() {
		AppHarness app = new AppHarness();
		assertEquals("null,null", app.call("log", "['hello']"));
		// An unset key answers null rather than an error.
		assertEquals("null,null", app.call("getSetting", "['zoom']"));
		assertEquals("null,null", app.call("setSetting", "['zoom','12']"));
		assertEquals("null,\"12\"", app.call("getSetting", "['zoom']"));
		// setSetting stores the value in the default shared preferences under the key with
		// "client." put in front.
		assertEquals("12", PreferenceManager.getDefaultSharedPreferences(app.activity).getString("client.zoom", null));

		// The web view percent-decodes a javascript URL, so a '%' goes as "%25" and arrives as '%'.
		app.call("setSetting", "['note','50%41']");
		// The stored value comes back with its '%' escaped as "%25" in the answer URL, so the page
		// receives "50%41" again.
		assertEquals("null,\"50%2541\"", app.call("getSetting", "['note']"));
	}

	@Test
	public void updateBoundsRoutesTouchesAndKeepsTheGestureTarget() {
		AppHarness app = new AppHarness();
		WebMapStackView stack = stack(app);
		MapView target = map(app).getTargetView();
		// The map area below a 100 dp header, with a 70 dp bar at the bottom masked.
		assertEquals("null,null", app.call("updateBounds",
				"[{left:0,top:100,width:320,height:370},{left:0,top:400,width:320,height:70}]"));
		// updateBounds also sends onMapCenterChanged, with the same payload getMapCenterZoom
		// answers; substring(5) drops the leading "null,".
		assertEquals(Arrays.asList("kamobil.onMapCenterChanged(" + app.call("getMapCenterZoom", "[]").substring(5) + ")"),
				AppHarness.sent("kamobil.onMapCenterChanged"));

		Point center = target.getCenter();
		SizedWebView.touches.clear();
		// Starts at y 50, above the 100 dp map area, so the page gets the whole drag.
		drag(stack, 160, 50, 160, 300);
		// Starts at y 430, inside the bar mask at 400..470, so the page gets it too although it
		// ends over the map.
		drag(stack, 160, 430, 160, 250);
		assertEquals(center, target.getCenter());
		assertEquals(Arrays.asList(0, 2, 1, 0, 2, 1), SizedWebView.touches);

		// Starts in the map area and ends in the mask: the gesture stays with the map, which was
		// given the down event, so the page sees no new touches and the center moves.
		drag(stack, 160, 300, 160, 440);
		assertTrue(target.getCenter().y > center.y);
		assertEquals(6, SizedWebView.touches.size());
		// The map's drag sends a second onMapCenterChanged.
		assertEquals(2, AppHarness.sent("kamobil.onMapCenterChanged").size());
	}

	@Test
	public void mapCenterAndZoomRoundTrip() throws Exception {
		AppHarness app = new AppHarness();
		MapView target = map(app).getTargetView();
		// The trailing false is passed as the second argument; the center is then set exactly and
		// zoom becomes 3.
		assertEquals("null,null", app.call("setMapCenterAndZoom", "[{x:4390000,y:5500000,zoom:3},false]"));
		assertEquals(new Point(4390000, 5500000), target.getCenter());
		assertPosition(app, 4390000, 5500000, 3);

		app.call("updateBounds", "[{left:100,top:0,width:220,height:470}]");
		app.call("setMapCenterAndZoom", "[{x:4391000,y:5501000}]");
		// With a 100 px left bound the view's center sits left of the requested point (half the
		// bound, see the leftBound test), while the reported position stays the requested one.
		assertTrue(target.getCenter().x < 4391000);
		assertPosition(app, 4391000, 5501000, 3);

		Point center = target.getCenter();
		// With only zoom given the center stays; with only x and y the zoom stays; with an empty
		// object nothing changes.
		app.call("setMapCenterAndZoom", "[{zoom:5}]");
		assertEquals(center, target.getCenter());
		assertEquals(5, target.getZoom(), 0);

		app.call("setMapCenterAndZoom", "[{x:4392000,y:5502000}]");
		assertPosition(app, 4392000, 5502000, 5);

		center = target.getCenter();
		app.call("setMapCenterAndZoom", "[{}]");
		assertEquals(center, target.getCenter());
		assertEquals(5, target.getZoom(), 0);
	}

	@Test
	public void setRectFitsTheRectInsideBoundsAndMask() {
		AppHarness app = new AppHarness();
		MapView target = map(app).getTargetView();
		app.call("updateBounds", "[{left:20,top:40,width:200,height:300}]");
		String rect = "{left:4389000,right:4391000,top:5503000,bottom:5497000}";

		Point center = target.getCenter();
		assertEquals("null,null", app.call("setRect", "[" + rect + "]"));
		// Without the padding object this call leaves center and zoom at their start values.
		assertEquals(center, target.getCenter());
		assertEquals(4, target.getZoom(), 0);

		// The free area: x 20+10 .. 220-30, y 40+20 .. 340-40, so 160 x 240 px around (110, 180).
		app.call("setRect", "[" + rect + ",{left:10,top:20,right:30,bottom:40}]");
		// The rect is 2000 by 6000 smart units in a 160 by 240 px area; height needs 6000 / 240 =
		// 25 units per pixel against 2000 / 160 = 12.5 for width, so the larger one sets the zoom.
		assertEquals(6000 / 240.0, CoordUtil.getSmartUnitsPerPixel(target.getZoom()), 1e-9);
		Point middle = pixel(app, new Point(4390000, 5500000));
		assertEquals(110, middle.x, 1e-6);
		assertEquals(180, middle.y, 1e-6);
	}

	@Test
	public void addElementRemoveGroupAndFitGroup() {
		AppHarness app = new AppHarness();
		VectorMap map = map(app);
		// groupId names the group for removeGroup and fitGroup.
		assertEquals("null,null", app.call("addElement", "[" + ELEMENTS + ",{groupId:'route',priorityOffset:2}]"));
		assertEquals(1, elements(map, "vector").size());
		assertEquals(1, elements(map, "intermediateVector").size());
		assertTrue(elements(map, "intermediateVector").get(0) instanceof PolylineElement);

		app.call("updateBounds", "[{left:0,top:0,width:320,height:470}]");
		app.call("addElement", "[[{coords:{x:4380000,y:5490000},symbol:'symbol_park'}],{groupId:'one'}]");
		Point center = map.getTargetView().getCenter();
		// A group of one point leaves center and zoom as they were.
		assertEquals("null,null", app.call("fitGroup", "['one']"));
		assertEquals(center, map.getTargetView().getCenter());
		assertEquals(4, map.getTargetView().getZoom(), 0);

		app.call("fitGroup", "['route']");
		// The route's extent runs from 4389000 to 4391000 and from 5499000 to 5501000, so fitting
		// centers it on (4390000, 5500000).
		assertEquals(4390000, map.getTargetView().getCenter().x, 1e-6);
		assertEquals(5500000, map.getTargetView().getCenter().y, 1e-6);
		Point corner = pixel(app, new Point(4391000, 5501000));
		// The route's upper right corner must land inside the 320 px wide view, below its top
		// edge.
		assertTrue(corner.x < 320 && corner.y > 0);

		assertEquals("null,null", app.call("removeGroup", "['route']"));
		assertEquals(1, elements(map, "vector").size());
		// Removing the group takes the point and the line; only group "one"'s point stays.
		assertTrue(elements(map, "intermediateVector").isEmpty());
		// Without the options object the action fails and answers only the error text.
		assertEquals("\"Failed to add element(s)\",null", app.call("addElement", "[" + ELEMENTS + "]"));
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void keyboardHeightIsSentAndAnsweredAfter50ms() {
		AppHarness app = new AppHarness();
		// hdpi is 1.5 px per dp; the first call reads the full height as the baseline.
		shrinkVisibleFrame(app, 0);
		shrinkVisibleFrame(app, 225); // 150 dp is not a keyboard yet
		assertTrue(AppHarness.sent("kamobil.onKeyboardHeightChanged").isEmpty());
		shrinkVisibleFrame(app, 301);
		List<String> sent = AppHarness.sent("kamobil.onKeyboardHeightChanged");
		assertEquals(1, sent.size());
		// The height goes to the page in dp: 301 px / 1.5 is about 200.67.
		assertEquals(301 / 1.5, Double.parseDouble(sent.get(0).replaceAll(".*\\((.*)\\)", "$1")), 1e-4);

		// exec gives the request id, so only this request's answer is looked for.
		String prefix = "javascript:nativeRpcClient.onRpcResponse(" + app.exec("getKeyboardHeight", "[]") + ",";
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(49));
		assertNull(AppHarness.find(prefix));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		// After 50 ms the answer arrives with the height as the whole number 201.
		assertEquals(prefix + "null,201)", AppHarness.find(prefix));

		shrinkVisibleFrame(app, 0);
		// Growing back to full height reports 0.0.
		assertEquals("kamobil.onKeyboardHeightChanged(0.0)", AppHarness.sent("kamobil.onKeyboardHeightChanged").get(1));
	}

	@Test
	@Config(qualifiers = "sw600dp-w600dp-h960dp-port-mdpi")
	public void aTabletRotationIsNoKeyboard() {
		AppHarness app = new AppHarness();
		shrinkVisibleFrame(app, 0);
		ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
		// Portrait 600 by 960 turns into landscape 960 by 600; the lower height comes with a width
		// change and is not reported.
		display.setWidth(960);
		display.setHeight(600);
		app.webView().getViewTreeObserver().dispatchOnGlobalLayout();
		assertTrue(AppHarness.sent("kamobil.onKeyboardHeightChanged").isEmpty());

		// 300 px less height at an unchanged width is a keyboard; at mdpi that is 300 dp.
		display.setHeight(300);
		app.webView().getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(Arrays.asList("kamobil.onKeyboardHeightChanged(300.0)"), AppHarness.sent("kamobil.onKeyboardHeightChanged"));
	}

	@Test
	public void backButtonIsSentToThePage() {
		AppHarness app = new AppHarness();
		app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(Arrays.asList("kamobil.onBackPressed()"), AppHarness.sent("kamobil.onBackPressed"));
		// The back key only goes to the page; the activity does not finish.
		assertFalse(app.activity.isFinishing());
	}

	@Test
	public void pauseAndResumeStopAndRestartRefreshesAndLocation() throws Exception {
		// The stand-in fails the summary on a varying.txt that is not UTF-8; a failed summary is
		// loaded again at every 30 s tick, so each tick shows as a request.
		File data = copyOfData();
		// A single 0xff byte is not valid UTF-8.
		Files.write(new File(data, "bundles/varying.txt").toPath(), new byte[] { (byte) 0xff });
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		final AppHarness app = new AppHarness(data);
		ShadowLocationManager locations = shadowOf((LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE));
		// Waits for the first request, after which location updates must have been requested.
		awaitRequest(app);
		assertEquals(1, locations.getLocationRequests(LocationManager.GPS_PROVIDER).size());

		app.controller.pause();
		assertTrue(locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		app.server.clearRequests();
		// Five minutes pass while paused after the request list is emptied.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));

		app.controller.resume();
		assertEquals(1, locations.getLocationRequests(LocationManager.GPS_PROVIDER).size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		awaitRequest(app);
		// Exactly one summary request: nothing was fetched during the paused minutes.
		assertEquals(Arrays.asList("GET /bundles/summary.json.gz"), app.server.getRequests());
	}

	@Test
	public void loadImageAnswersADataUrlAndFollowsAJsonPointerOnce() throws Exception {
		AppHarness app = new AppHarness();
		byte[] jpeg = Files.readAllBytes(new File("stubs/data/images/webcam.jpg").toPath());
		// The jpg is loaded directly; the json file points at it, so both must answer the same
		// bytes.
		for (String name : new String[] { "webcam.jpg", "webcam.json" }) {
			JSONArray answer = new JSONArray("[" + app.call("loadImage", "['" + IMAGES + name + "']") + "]");
			assertTrue(answer.isNull(0));
			String src = answer.getString(1);
			assertTrue(src.startsWith("data:image/jpeg;base64,"));
			assertArrayEquals(jpeg, Base64.decode(src.substring("data:image/jpeg;base64,".length()), Base64.DEFAULT));
		}
		List<String> requests = app.server.getRequests();
		// Keeps only the image requests, dropping any others the app made meanwhile.
		requests.retainAll(Arrays.asList("GET /images/webcam.jpg", "GET /images/webcam.json"));
		// The json is fetched once, then the jpg it points at, and the jpg is fetched again
		// instead of reused from the first load.
		assertEquals(Arrays.asList("GET /images/webcam.jpg", "GET /images/webcam.json", "GET /images/webcam.jpg"), requests);
	}

	@Test
	public void pickContactAddressAnswersTheAddress() {
		AppHarness app = new AppHarness();
		// Registers the provider under the contacts authority so the app's query reaches it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		assertEquals("null,{\"displayName\":\"Erika Muster\",\"street\":\"Kaiserstr. 12\",\"postalCode\":\"76131\","
				+ "\"city\":\"Karlsruhe\",\"country\":\"Germany\"}", pick(app, Activity.RESULT_OK, contact("1")));
	}

	@Test
	public void unknownActionIsLoggedAndNotAnswered() {
		AppHarness app = new AppHarness();
		// exec sends the action and returns its request id without waiting for an answer.
		int reqId = app.exec("noSuchAction", "[]");
		// The later call is answered, so the bridge has moved past the unknown action.
		assertEquals("null,null", app.call("log", "['after']"));
		assertNull(AppHarness.find("javascript:nativeRpcClient.onRpcResponse(" + reqId + ","));
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("KA mobil")) {
			// The failure must be logged under the tag "KA mobil" with the action's name.
			logged |= item.msg.equals("Executing unknown action failed: noSuchAction");
		}
		assertTrue(logged);
	}

	// Rules

	@Test
	@Config(qualifiers = "hdpi")
	public void boundsAreScaledToPixelsAndMasksSkipNullEntries() {
		AppHarness app = new AppHarness();
		WebMapStackView stack = stack(app);
		// Before any updateBounds call, a touch at the middle goes to the page.
		assertTrue(isWebTouch(stack, 150, 200));
		app.call("updateBounds", "[{left:10.9,top:20,width:100,height:200},"
				+ "{left:0,top:20,width:50,height:50},null,{left:60,top:170,width:50,height:50}]");

		// At 1.5 px per dp, left 10.9 gives 15 px, so the fraction is dropped before scaling; top
		// 20 gives 30, right (10 + 100) gives 165, bottom (20 + 200) gives 330.
		assertEquals(new Rect(15, 30, 165, 330), stack.getCurrentBounds());
		// Inside the bounds and outside every mask, so the touch goes to the map.
		assertFalse(isWebTouch(stack, 150, 200));
		// 170 px is right of the bounds at 165, so the page gets it.
		assertTrue(isWebTouch(stack, 170, 200));
		// Inside the first mask, 0..75 px by 30..105 px.
		assertTrue(isWebTouch(stack, 70, 50));
		// Inside the last mask, 90..165 px by 255..330 px; the null entry in between is skipped
		// and not treated as an error.
		assertTrue(isWebTouch(stack, 120, 300));
	}

	@Test
	public void leftBoundShiftsTheCenterByHalfItAtTheTargetZoom() throws Exception {
		AppHarness app = new AppHarness();
		app.call("updateBounds", "[{left:200,top:0,width:120,height:470}]");
		app.call("setMapCenterAndZoom", "[{x:4390000,y:5500000,zoom:2}]");

		Point center = map(app).getTargetView().getCenter();
		// A 200 px left bound moves the view's center 100 px, half of it, to the left, measured at
		// zoom 2.
		assertEquals(4390000 - 100 * CoordUtil.getSmartUnitsPerPixel(2), center.x, 1e-6);
		assertEquals(5500000, center.y, 1e-6);
		assertPosition(app, 4390000, 5500000, 2);
	}

	@Test
	public void loadImageErrors() throws Exception {
		File data = copyOfData();
		FileUtils.write(new File(data, "images/pointer.json"), "{\"url\":\"" + IMAGES + "webcam.json\"}", "UTF-8");
		AppHarness app = new AppHarness(data);

		// A json that points at another json fails with the second URL: a pointer is followed only
		// once.
		assertEquals("Failed to load image '" + IMAGES + "webcam.json'", error(app.call("loadImage", "['" + IMAGES + "pointer.json']")));
		assertEquals("Failed to load image '" + IMAGES + "missing.jpg'", error(app.call("loadImage", "['" + IMAGES + "missing.jpg']")));
		String unreachable = "https://unknown-host.example/webcam.jpg";
		assertEquals("Failed to load image '" + unreachable + "'", error(app.call("loadImage", "['" + unreachable + "']")));
	}

	@Test
	public void pickContactAddressCancelEmptyAndOtherResults() {
		AppHarness app = new AppHarness();
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		assertEquals("null,null", pick(app, Activity.RESULT_CANCELED, null));
		assertEquals("\"Contact picker provided empty result\",null", pick(app, Activity.RESULT_OK, contact("2")));
		// RESULT_FIRST_USER is 1, which the error text names.
		assertEquals("\"Contact picker intent provided result code 1\",null", pick(app, Activity.RESULT_FIRST_USER, null));
	}

	// Helpers

	private static WebMapStackView stack(AppHarness app) {
		return (WebMapStackView) app.webView().getParent();
	}

	private static VectorMap map(AppHarness app) {
		return stack(app).getVectorMap();
	}

	/** The error of an answer without a result. */
	private static String error(String answer) throws Exception {
		// The answer is wrapped in brackets so the "error,result" pair parses as a two-element
		// array.
		JSONArray errorAndResult = new JSONArray("[" + answer + "]");
		assertTrue(errorAndResult.isNull(1));
		return errorAndResult.getString(0);
	}

	/**
	 * Copies the data directory into the temporary folder, so a test can change files without
	 * affecting other tests.
	 */
	private File copyOfData() throws Exception {
		File data = temp.newFolder("data");
		FileUtils.copyDirectory(new File("stubs/data"), data);
		return data;
	}

	private static void awaitRequest(final AppHarness app) {
		AppHarness.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Server requests can be recorded on another thread, so this is polled through
				// AppHarness.await.
				return !app.server.getRequests().isEmpty();
			}
		});
	}

	private static void assertPosition(AppHarness app, double x, double y, double zoom) throws Exception {
		// Drops the "null," error part and parses the result object.
		JSONObject position = new JSONObject(app.call("getMapCenterZoom", "[]").substring("null,".length()));
		assertEquals(x, position.getDouble("x"), 1e-6);
		assertEquals(y, position.getDouble("y"), 1e-6);
		assertEquals(zoom, position.getDouble("zoom"), 0);
	}

	/** Where a smart unit point shows on the map's target view, in view pixels. */
	private static Point pixel(AppHarness app, Point su) {
		VectorMap map = map(app);
		MapView view = map.getTargetView();
		// With 25 units per pixel, a point 2500 units right of the center lands 100 px right of
		// the middle; y is subtracted because pixel y grows downward while smart unit y grows
		// upward.
		double suPerPixel = CoordUtil.getSmartUnitsPerPixel(view.getZoom());
		return new Point(map.getWidth() / 2.0 + (su.x - view.getCenter().x) / suPerPixel,
				map.getHeight() / 2.0 - (su.y - view.getCenter().y) / suPerPixel);
	}

	/** The elements in a layer of the map stand-in. */
	private static List<Object> elements(VectorMap map, String layer) {
		// Reads the layer's private fields mRoot and mChildren by reflection.
		Object root = ReflectionHelpers.getField(map.getLayer(layer), "mRoot");
		return ReflectionHelpers.getField(root, "mChildren");
	}

	private static void drag(View view, float x0, float y0, float x1, float y1) {
		// All three events share one timestamp; the single move jumps straight to the end point.
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x0, y0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x1, y1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	/** Whether a touch at the pixel reaches the web view (else the map). */
	private static boolean isWebTouch(View stack, float x, float y) {
		SizedWebView.touches.clear();
		// A drag of zero length; any touch recorded means the page got it.
		drag(stack, x, y, x, y);
		return !SizedWebView.touches.isEmpty();
	}

	/** Makes the window's visible frame this many pixels shorter than at the start, then lays out. */
	private void shrinkVisibleFrame(AppHarness app, int pixels) {
		if (fullHeight == 0) {
			Rect frame = new Rect();
			ShadowDisplay.getDefaultDisplay().getRectSize(frame);
			fullHeight = frame.height();
		}
		// Lowers the display height and fires a global layout, so the activity measures the
		// visible frame again; at hdpi, 301 px less height is read as a 200.67 dp keyboard.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(fullHeight - pixels);
		app.webView().getViewTreeObserver().dispatchOnGlobalLayout();
	}

	private static Intent contact(String row) {
		// Contacts reads the row id from the last path segment of this URI.
		return new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, row));
	}

	/** Starts pickContactAddress, answers the picker with the result and returns the answer. */
	private static String pick(AppHarness app, int resultCode, Intent result) {
		// The request id in the prefix matches only this pickContactAddress answer.
		final String prefix = "javascript:nativeRpcClient.onRpcResponse(" + app.exec("pickContactAddress", "[]") + ",";
		IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, started.intent.getAction());
		// The picker must ask for a postal address content type.
		assertEquals(StructuredPostal.CONTENT_TYPE, started.intent.getType());
		shadowOf(app.activity).receiveResult(started.intent, resultCode, result);
		String url = AppHarness.await(new Callable<String>() {
			@Override
			public String call() {
				return AppHarness.find(prefix);
			}
		});
		// Strips the prefix and the closing parenthesis, leaving the "error,result" text.
		return url.substring(prefix.length(), url.length() - 1);
	}
}
