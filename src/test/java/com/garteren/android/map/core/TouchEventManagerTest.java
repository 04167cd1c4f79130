/*
 * Feeds MotionEvents into a LayeredMapView that uses intercepted touches and records, through
 * RecordingLayer, the TouchEvents its layers receive as short strings such as "tap 1 10,10".
 * take() drains that record, so each assertion sees only the events since the one before.
 * waitFor() advances Robolectric's main looper clock past the tap and long-press time limits.
 * RecordingLayer and touch() are package-private, so LayeredMapViewTest reuses them.
 */
package com.garteren.android.map.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.garteren.android.map.geometry.Point;
import com.garteren.android.map.layer.AbstractMapLayer;
import com.js.kamobil.AppHarness;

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
 * TouchEventManager as LayeredMapView joins it: MotionEvents dispatched to the map (in the
 * intercepting mode MainActivity sets) reach its layers as TouchEvents. The map package is
 * instrumented so that its System.currentTimeMillis() follows Robolectric's clock (the same
 * configuration as LayeredMapViewTest's animation test, so both share one sandbox).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class, instrumentedPackages = "com.garteren.android.map.core")
public class TouchEventManagerTest {

	/** Writes down the touch events and view changes it is told about */
	static class RecordingLayer extends AbstractMapLayer {
		/**
		 * Indexed by the action number onTouchEvent reads, so 2 prints as tap and 6 as longPress.
		 */
		static final String[] ACTIONS = {"", "start", "tap", "moveStart", "move", "end", "longPress"};
		final List<String> events = new ArrayList<String>();
		/**
		 * Filled by onViewChanged and read by LayeredMapViewTest.
		 */
		final List<Integer> masks = new ArrayList<Integer>();
		/**
		 * Null unless a test sets it; once set, the map adds it as a child view.
		 */
		View view;

		@Override
		public View getView() {
			return view;
		}

		@Override
		public void onViewChanged(MapChangedEvent evt) {
			masks.add(evt.getChangesMask());
		}

		@Override
		public boolean paint(Canvas canvas) {
			return false;
		}

		@Override
		public boolean onTouchEvent(TouchEvent evt) {
			String event = ACTIONS[evt.getAction()];
			// Taps and long presses also print their tap count, which the series checks below rely
			// on.
			if (evt.getAction() == 2 || evt.getAction() == 6) {
				event += " " + evt.getTapCount();
			}
			event += points(evt.getPoints());
			// Only move starts carry a second point set: the touch's start points, then the points
			// where the threshold was crossed.
			if (evt.getPoints2() != null) {
				event += " ->" + points(evt.getPoints2());
			}
			events.add(event);
			return false;
		}

		private static String points(Point[] points) {
			String result = "";
			// A null array prints nothing, so an event without points reads as the bare action
			// name.
			for (int i = 0; points != null && i < points.length; i++) {
				result += " " + Math.round(points[i].x) + "," + Math.round(points[i].y);
			}
			return result;
		}
	}

	private LayeredMapView map;
	private RecordingLayer layer;

	@Before
	public void setUp() {
		map = new LayeredMapView(RuntimeEnvironment.getApplication());
		map.setUseInterceptedTouchEvents(true);
		layer = new RecordingLayer();
		map.addLayer(layer, "recording");
	}

	/** Dispatches a MotionEvent with one pointer per x,y pair (ids 0, 1, ...) to the map */
	static void touch(View view, int action, float... xy) {
		// A trailing odd value has no partner and is dropped by the integer division.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Ids follow the argument order, so one finger keeps its id from call to call.
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down time and event time both come from Robolectric's clock, which waitFor() advances.
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static void waitFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private List<String> take() {
		List<String> events = new ArrayList<String>(layer.events);
		layer.events.clear();
		return events;
	}

	@Test
	public void quickTouchesAreTapsCountedInSeries() {
		touch(map, MotionEvent.ACTION_DOWN, 10, 10);
		touch(map, MotionEvent.ACTION_UP, 10, 10);
		assertEquals(Arrays.asList("start", "tap 1 10,10", "end"), take());

		touch(map, MotionEvent.ACTION_DOWN, 12, 10);
		touch(map, MotionEvent.ACTION_UP, 12, 10);
		// Close to the previous tap and soon after it, so it counts as the second tap of the
		// series.
		assertEquals(Arrays.asList("start", "tap 2 12,10", "end"), take());

		// a tap far from the last one starts a new series
		touch(map, MotionEvent.ACTION_DOWN, 200, 10);
		touch(map, MotionEvent.ACTION_UP, 200, 10);
		assertEquals(Arrays.asList("start", "tap 1 200,10", "end"), take());

		// held too long for a tap, too short for a long press
		touch(map, MotionEvent.ACTION_DOWN, 200, 10);
		// 50 ms past MAX_TOUCH_TIME is too late for a tap, so only start and end are recorded.
		waitFor(TouchEventManager.MAX_TOUCH_TIME + 50);
		touch(map, MotionEvent.ACTION_UP, 200, 10);
		assertEquals(Arrays.asList("start", "end"), take());
	}

	@Test
	public void movesPastTheThresholdStartAMove() {
		touch(map, MotionEvent.ACTION_DOWN, 100, 100);
		// This move is about 11 px from the down, under the 20 px threshold, so nothing follows
		// start.
		touch(map, MotionEvent.ACTION_MOVE, 105, 110);
		assertEquals(Arrays.asList("start"), take());

		// the move start reports the point reached at the 20 px threshold
		touch(map, MotionEvent.ACTION_MOVE, 100, 160);
		touch(map, MotionEvent.ACTION_MOVE, 100, 180);
		// Waiting past the long-press time once a move has started brings no longPress.
		waitFor(TouchEventManager.LONG_PRESS_DURATION + 100);
		// Worked: from 100,100 toward 100,160 the 20 px mark falls at 100,120; each MOVE then
		// reports its actual position.
		assertEquals(Arrays.asList("moveStart 100,100 -> 100,120", "move 100,160", "move 100,180"), take());

		// a second finger ends the move; the two must pass the threshold again
		touch(map, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 180, 200, 180);
		// A 5 px shift of both fingers stays under the threshold and reports nothing.
		touch(map, MotionEvent.ACTION_MOVE, 100, 185, 200, 185);
		touch(map, MotionEvent.ACTION_MOVE, 90, 180, 230, 180);
		touch(map, MotionEvent.ACTION_UP, 90, 180, 230, 180);
		// The second finger's 30 px move crosses 20 px at 220,180. The UP repeats the last
		// positions as a move before end.
		assertEquals(Arrays.asList("move 100,180", "moveStart 100,180 200,180 -> 90,180 220,180", "move 90,180 230,180",
				"move 90,180 230,180", "end"), take());
	}

	@Test
	public void aHeldTouchIsALongPressAndNoTap() {
		touch(map, MotionEvent.ACTION_DOWN, 50, 60);
		// Waiting exactly LONG_PRESS_DURATION lets the long press fire before the lift, which then
		// brings no tap.
		waitFor(TouchEventManager.LONG_PRESS_DURATION);
		touch(map, MotionEvent.ACTION_UP, 50, 60);
		assertEquals(Arrays.asList("start", "longPress 1 50,60", "end"), take());
	}
}
