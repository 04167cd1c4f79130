/*
 * Checks LayeredMapView's nested bulk mode, the stacking of layers and their views, and animation
 * of the visible view toward the target. The last test checks a drag on the full app's map. Each
 * test builds a fresh map holding a RecordingLayer under the name recording. The view-change masks
 * that layer receives are compared as OR-ed bit sums. The animation test advances Robolectric's
 * main looper clock to step through time.
 */
package com.garteren.android.map.core;

import static com.garteren.android.map.core.TouchEventManagerTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.garteren.android.map.core.TouchEventManagerTest.RecordingLayer;
import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.util.CoordUtil;
import com.garteren.android.vectormap.VectorMap;
import com.js.kamobil.AppHarness;
import com.js.kamobil.ui.WebMapStackView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The rules of LayeredMapView that the map jobs rest on. The class keeps the configuration of the
 * other AppHarness tests, so that all share one server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public class LayeredMapViewTest {

	private LayeredMapView map;
	private RecordingLayer layer;

	@Before
	public void setUp() {
		map = new LayeredMapView(RuntimeEnvironment.getApplication());
		layer = new RecordingLayer();
		map.addLayer(layer, "recording");
		// Cleared so the list holds only the changes the test itself causes.
		layer.masks.clear();
	}

	/**
	 * Only a layer with a view adds a child to the map; a plain RecordingLayer's view is null.
	 */
	private static RecordingLayer layerWithView() {
		RecordingLayer result = new RecordingLayer();
		result.view = new View(RuntimeEnvironment.getApplication());
		return result;
	}

	@Test
	public void bulkModeFiresOneOredEventAndThrowsOnAnExtraEnd() {
		MapView target = map.getTargetView();
		Point center = target.getCenter();
		// Nested twice: the first endBulkMode only closes the inner level, so nothing fires until
		// the matching second one.
		map.startBulkMode();
		map.startBulkMode();
		target.setCenter(new Point(center.x + 1000, center.y));
		target.setZoom(2);
		map.endBulkMode();
		assertTrue(layer.masks.isEmpty());
		map.endBulkMode();
		// target zoom 1 and center 4, the visible view following them: zoom 8, center 32
		assertEquals(Arrays.asList(1 | 4 | 8 | 32), layer.masks);

		// A third end has no matching start and throws IllegalStateException, and the map stays
		// out of bulk mode.
		try {
			map.endBulkMode();
			fail("an extra endBulkMode must throw");
		} catch (IllegalStateException expected) {
		}
		assertFalse(map.inBulkMode());
		// Outside bulk mode a single change fires its own event at once: center 4 plus the visible
		// center 32, so 36.
		target.setCenter(center);
		assertEquals(Arrays.asList(1 | 4 | 8 | 32, 4 | 32), layer.masks);
	}

	@Test
	public void addLayerStacksInOrderInsertsBeforeAndRejectsADuplicateName() {
		RecordingLayer a = layerWithView();
		RecordingLayer noView = new RecordingLayer();
		RecordingLayer b = layerWithView();
		RecordingLayer c = layerWithView();
		map.addLayer(a, "a");
		map.addLayer(noView, "noView");
		map.addLayer(b, "b");
		// The third argument inserts c just before a, giving layer, c, a, noView, b.
		map.addLayer(c, "c", a);

		assertEquals(Arrays.<MapLayer>asList(layer, c, a, noView, b), map.layerList);
		// layer views in layer order, below the top-level view container
		assertSame(c.view, map.getChildAt(0));
		assertSame(a.view, map.getChildAt(1));
		assertSame(b.view, map.getChildAt(2));
		// noView adds no child, so only three layer views precede the container.
		assertTrue(map.getChildAt(3) instanceof AbsoluteLayout);
		assertTrue(layer.masks.contains(512));

		try {
			// The rejected duplicate changes nothing: the name still finds a and the list keeps
			// five layers.
			map.addLayer(new RecordingLayer(), "a");
			fail("a duplicate name must throw");
		} catch (IllegalArgumentException expected) {
		}
		assertSame(a, map.getLayer("a"));
		assertEquals(5, map.layerList.size());
	}

	/** The map package is instrumented so that its System.currentTimeMillis() follows Robolectric's clock */
	@Test
	@Config(instrumentedPackages = "com.garteren.android.map.core")
	public void anAnimationBringsTheVisibleViewToTheTargetAndEntersTheStableView() {
		MapView target = map.getTargetView();
		MapView visible = map.getVisibleView();
		Point start = visible.getCenter();
		Point end = new Point(start.x + 100000, start.y);

		// After startAnimation() a target change leaves the visible center in place until the
		// looper runs.
		map.startAnimation();
		target.setCenter(end);
		assertEquals(start, visible.getCenter());
		assertFalse(map.inStableView());

		// 150 ms in, the center lies strictly between start and end; after 350 ms in all it has
		// arrived.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		double x = visible.getCenter().x;
		assertTrue(start.x < x && x < end.x);
		assertFalse(map.inStableView());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(end, visible.getCenter());
		assertTrue(map.inStableView());
		assertTrue(layer.masks.contains(1024));
	}

	@Test
	public void aDragOnTheAppsMapPansTheTargetView() {
		// The full app builds its own map in MainActivity, so this test uses that map's target
		// view, not the one from setUp().
		AppHarness app = new AppHarness();
		VectorMap vectorMap = ((WebMapStackView) app.webView().getParent()).getVectorMap();
		MapView target = vectorMap.getTargetView();
		Point before = target.getCenter();
		final List<Integer> masks = new ArrayList<Integer>();
		target.addMapViewChangedListener(new MapViewChangedListener() {
			@Override
			public void onMapViewChanged(int changesMask) {
				masks.add(changesMask);
			}
		});
		// Counted before the drag, since the app's earlier center changes are already recorded.
		int centerChanges = AppHarness.sent("kamobil.onMapCenterChanged(").size();

		touch(vectorMap, MotionEvent.ACTION_DOWN, 100, 100);
		touch(vectorMap, MotionEvent.ACTION_MOVE, 100, 200);
		touch(vectorMap, MotionEvent.ACTION_UP, 100, 200);

		// dragged down by 100 px, less the 20 px threshold: the map shows what lies north
		Point after = target.getCenter();
		assertEquals(before.x, after.x, 1e-6);
		assertEquals(before.y + 80 * CoordUtil.getSmartUnitsPerPixel(target.getZoom()), after.y, 1e-6);
		// The pan adds 80 times the units per pixel of the current zoom to y, and the whole drag
		// fires a single center event, mask 4.
		assertEquals(Arrays.asList(4), masks);
		assertEquals(centerChanges + 1, AppHarness.sent("kamobil.onMapCenterChanged(").size());
	}
}
