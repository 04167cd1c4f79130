/*
 * Checks Promise and Deferred through a shared log of what each handler saw. A deferred settles
 * only once, and each handler runs once whether added before or after settling. A handler runs on
 * the executor given, else the default one, else at once. then chains into the promise its
 * function returns and passes a rejection on untouched. A throw from execute or from a value
 * handler becomes a rejection, and resolving with a promise adopts its outcome.
 */
package de.syreria.promise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Test;

public class PromiseTest {

	/** Keeps what is given to it until run() */
	static class QueueExecutor implements Executor {
		final List<Runnable> queue = new ArrayList<Runnable>();

		@Override
		public void execute(Runnable command) {
			queue.add(command);
		}

		void run() {
			while (!queue.isEmpty()) {
				// Each task is removed before it runs, so a task that queues another is run by the
				// same call, in order.
				queue.remove(0).run();
			}
		}
	}

	/**
	 * JUnit makes a new instance per test, so the log starts empty each time.
	 */
	private final List<Object> seen = new ArrayList<Object>();

	@After
	public void resetDefaultExecutor() {
		// The default executor is static, so clearing it keeps a later test's handlers running at
		// once.
		Promise.setDefaultExecutor(null);
	}

	private <T> Promise<T> record(Promise<T> promise) {
		// onError is attached to the promise onValue returns, so it also gets a throw from the
		// value handler, as the throwing-handler test shows.
		return promise.onValue(value -> seen.add(value)).onError(error -> seen.add(error));
	}

	@Test
	public void settlesOnceAndRunsEachHandlerOnce() {
		Deferred<String> deferred = new Deferred<String>();
		record(deferred.getPromise());
		deferred.resolve("first");
		deferred.resolve("second");
		deferred.reject(new Exception("late"));
		record(deferred.getPromise());
		// The second resolve and the reject change nothing; the handler added after settling still
		// gets "first", once.
		assertEquals(list("first", "first"), seen);
	}

	@Test
	public void handlersRunOnTheGivenExecutorElseTheDefaultElseAtOnce() {
		QueueExecutor given = new QueueExecutor();
		QueueExecutor fallback = new QueueExecutor();
		Promise<String> promise = Promise.resolvedPromise("v");

		promise.onValue(value -> seen.add("at once"));
		// With no executor given and no default set, the handler runs inside onValue.
		assertEquals(list("at once"), seen);

		Promise.setDefaultExecutor(fallback);
		promise.onValue(given, value -> seen.add("given"));
		promise.onValue(value -> seen.add("default"));
		// Both handlers are queued, one on given and one on fallback, and neither has run yet.
		assertEquals(1, seen.size());
		given.run();
		assertEquals(list("at once", "given"), seen);
		fallback.run();
		assertEquals(list("at once", "given", "default"), seen);

		// The constructor passes execute to the given executor, so nothing runs until given.run().
		new Promise<String>(given) {
			@Override
			protected void execute(Resolver<String> resolver) {
				seen.add("execute");
			}
		};
		assertEquals(3, seen.size());
		given.run();
		assertEquals("execute", seen.get(3));
	}

	@Test
	public void thenChainsAndPassesARejectionUntouched() {
		final Deferred<Integer> inner = new Deferred<Integer>();
		Promise<Integer> chained = Promise.resolvedPromise(2).then(value -> {
			seen.add(value);
			return inner.getPromise();
		});
		record(chained);
		// The function ran at once on the resolved 2; chained stays pending until inner settles.
		assertEquals(list(2), seen);
		inner.resolve(6);
		assertEquals(list(2, 6), seen);

		Exception error = new Exception("failed");
		Deferred<Integer> failing = new Deferred<Integer>();
		record(failing.getPromise().then(value -> {
			seen.add("handler ran");
			return Promise.resolvedPromise(value);
		}));
		failing.reject(error);
		// The then function never ran for the rejection, and the same Exception object reached
		// onError.
		assertEquals(list(2, 6, error), seen);
	}

	@Test
	public void aThrowingExecuteOrValueHandlerRejects() {
		final Exception fromExecute = new Exception("execute");
		// With a null executor, execute runs at once: fromExecute is logged with no run() call.
		record(new Promise<String>(null) {
			@Override
			protected void execute(Resolver<String> resolver) throws Exception {
				throw fromExecute;
			}
		});
		final Exception fromHandler = new Exception("handler");
		record(Promise.resolvedPromise("v").onValue(value -> {
			throw fromHandler;
		}));
		assertEquals(list(fromExecute, fromHandler), seen);
	}

	@Test
	public void resolveWithAPromiseAdoptsItsOutcome() {
		Deferred<String> adopted = new Deferred<String>();
		Deferred<String> deferred = new Deferred<String>();
		record(deferred.getPromise());
		deferred.resolve(adopted.getPromise());
		// Resolving with a pending promise settles nothing yet.
		assertTrue(seen.isEmpty());
		Exception error = new Exception("adopted");
		adopted.reject(error);
		assertEquals(1, seen.size());
		assertSame(error, seen.get(0));

		Deferred<String> other = new Deferred<String>();
		// An already resolved promise passes its value on, so a handler added later gets "value".
		other.resolve(Promise.resolvedPromise("value"));
		record(other.getPromise());
		assertEquals("value", seen.get(1));
	}

	private static List<Object> list(Object... values) {
		List<Object> result = new ArrayList<Object>();
		for (Object value : values) {
			result.add(value);
		}
		return result;
	}
}
