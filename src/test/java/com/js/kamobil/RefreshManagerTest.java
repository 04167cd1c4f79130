/*
 * Drives RefreshManager with Counter runnables over Robolectric's paused main looper, checking
 * when each runnable runs across start, pause, resume and forced refresh, both per runnable and
 * for all at once. Each test gets a fresh manager and fresh counters. Runs are counted after
 * idle() moves the clock by exact milliseconds, so a run that comes one millisecond early or late
 * shows up as a wrong count.
 */
package com.js.kamobil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The refresh rules. RefreshManager is instrumented so that its System.currentTimeMillis() is
 * Robolectric's clock, which idle() moves on together with the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.js.kamobil.RefreshManager")
public class RefreshManagerTest {

	private final RefreshManager manager = new RefreshManager();
	private final Counter a = new Counter();
	private final Counter b = new Counter();

	/**
	 * Counts its runs; the tests read runs directly after each clock step.
	 */
	static class Counter implements Runnable {
		int runs;

		@Override
		public void run() {
			runs++;
		}
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void startRunsEveryIntervalAndAtOnceOnlyWhenImmediateAndNew() {
		manager.start(a, 1000, true);
		manager.start(b, 1000, false);
		assertEquals(1, a.runs);
		assertEquals(0, b.runs);
		idle(999);
		assertEquals(1, a.runs);
		// At exactly 1000 ms both fire: a for the second time, and b, which was not started at
		// once, for the first time.
		idle(1);
		assertEquals(2, a.runs);
		assertEquals(1, b.runs);

		// A second start of a runnable that is already registered does not run it at once, even
		// with immediate set, and the 1000 ms rhythm carries on.
		manager.start(b, 1000, true);
		assertEquals(1, b.runs);
		idle(1000);
		assertEquals(3, a.runs);
		assertEquals(2, b.runs);
	}

	@Test
	public void resumeWaitsForTheRestOfTheIntervalOrRunsWhenOverdue() {
		manager.start(a, 1000, true);
		manager.start(b, 1000, true);
		idle(300);
		manager.pause(a);
		manager.pause(b);
		idle(200);
		// Paused at 300 ms and resumed at 500 ms, a waits 1000 - 500 = 500 ms more, so the
		// interval counts from its last run at 0 with the paused time included.
		manager.resume(a);
		idle(499);
		assertEquals(1, a.runs);
		idle(1);
		assertEquals(2, a.runs);
		assertEquals(1, b.runs);

		idle(5000);
		assertEquals(1, b.runs);
		// By now 5300 ms have passed since b's last run, so resume finds it overdue and runs it at
		// once.
		manager.resume(b);
		assertEquals(2, b.runs);
	}

	@Test
	public void forceRefreshOnNextResumeRunsAtOnce() {
		manager.start(a, 1000, true);
		idle(100);
		manager.pause(a);
		manager.forceRefreshOnNextResume(a);
		// The forced flag overrides the 900 ms still left; the next run follows a full interval
		// after this one.
		manager.resume(a);
		assertEquals(2, a.runs);
		idle(999);
		assertEquals(2, a.runs);
		idle(1);
		assertEquals(3, a.runs);
	}

	@Test
	public void globalPauseStopsAllAndResumeRestartsOnlyThoseNotPausedThemselves() {
		manager.start(a, 1000, true);
		manager.start(b, 1000, true);
		manager.pause(b);
		manager.pause();
		idle(5000);
		assertEquals(1, a.runs);

		Counter c = new Counter();
		// While everything is paused, a new immediate start still runs at once but schedules no
		// later runs.
		manager.start(c, 1000, true);
		assertEquals(1, c.runs);
		idle(5000);
		assertEquals(1, c.runs);

		// The global resume runs the overdue a and c at once and leaves b, which was paused on its
		// own, untouched.
		manager.resume();
		assertEquals(2, a.runs);
		assertEquals(1, b.runs);
		assertEquals(2, c.runs);
		idle(1000);
		assertEquals(3, a.runs);
		assertEquals(1, b.runs);
		assertEquals(3, c.runs);
	}
}
