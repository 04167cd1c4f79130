/*
 * Settles one value or error and runs chained steps after it. Each promise builds its own Resolver
 * in its constructor; execute() reports through it, and settle() stores the first outcome under
 * the promise's lock and then runs the queued callbacks in the order they were added, on the
 * thread that settles. onValue, onError, always and then all go through follow(). follow() builds
 * a promise whose execute() hooks a callback onto this one. When this promise settles, the step
 * runs on the given executor, else the default one, else inline, and settles the new promise.
 */
package de.syreria.promise;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * A value or an error that arrives later. A promise settles once; handlers registered before or
 * after that run once, on the executor given, else on the default executor, else at once.
 */
public abstract class Promise<ValueType> {

	public interface Resolver<ValueType> {
		void resolve(ValueType value);

		/** Adopts the outcome of the given promise. */
		void resolve(Promise<ValueType> promise);

		void reject(Throwable error);

		boolean isCancelled();
	}

	/**
	 * Read when a step is dispatched, not when its handler is added, so a change also reaches
	 * steps whose promise settles later.
	 */
	private static volatile Executor sDefaultExecutor;

	private boolean mSettled;
	private ValueType mValue;
	/**
	 * A null error means success, so reject(null) settles like a resolve with a null value.
	 */
	private Throwable mError;
	/**
	 * Guarded by this promise's lock. settle() swaps it for null, so it is only touched while
	 * mSettled is false.
	 */
	private List<Runnable> mCallbacks = new ArrayList<Runnable>();

	public static void setDefaultExecutor(Executor executor) {
		sDefaultExecutor = executor;
	}

	public static <ValueType> Promise<ValueType> resolvedPromise(final ValueType value) {
		return new Promise<ValueType>(null) {
			@Override
			protected void execute(Resolver<ValueType> resolver) {
				resolver.resolve(value);
			}
		};
	}

	/**
	 * Runs execute() on the executor, or at once without one.
	 */
	public Promise(Executor executor) {
		// All four methods end in settle(), which ignores every outcome after the first, so a late
		// resolve or the catch's reject below changes nothing.
		final Resolver<ValueType> resolver = new Resolver<ValueType>() {
			@Override
			public void resolve(ValueType value) {
				settle(value, null);
			}

			@Override
			public void resolve(Promise<ValueType> promise) {
				// A null promise throws here; inside execute() or a step, that exception rejects
				// the promise instead.
				promise.addCallback(new Runnable() {
					@Override
					public void run() {
						settle(promise.mValue, promise.mError);
					}
				});
			}

			@Override
			public void reject(Throwable error) {
				settle(null, error);
			}

			@Override
			public boolean isCancelled() {
				return Promise.this.isCancelled();
			}
		};
		Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					execute(resolver);
				} catch (Throwable t) {
					resolver.reject(t);
				}
			}
		};
		// Without an executor, execute() runs inside this constructor, before a subclass's own
		// field initializers. The promise may already be settled when new returns.
		if (executor != null) {
			executor.execute(run);
		} else {
			run.run();
		}
	}

	protected abstract void execute(Resolver<ValueType> resolver) throws Exception;

	/** Nothing cancels a promise yet. */
	public boolean isCancelled() {
		return false;
	}

	public Promise<ValueType> onValue(PromiseValueHandler<ValueType> handler) {
		return onValue(null, handler);
	}

	/**
	 * The returned promise settles like this one once the handler ran; a throwing handler rejects it.
	 */
	public Promise<ValueType> onValue(Executor executor, final PromiseValueHandler<ValueType> handler) {
		return follow(executor, new Step<ValueType>() {
			@Override
			public void run(Resolver<ValueType> resolver) throws Exception {
				// A throwing handler skips pass(), so follow() rejects the new promise with the
				// handler's exception.
				if (mError == null) {
					handler.onValue(mValue);
				}
				pass(resolver);
			}
		});
	}

	public Promise<ValueType> onError(PromiseErrorHandler handler) {
		return onError(null, handler);
	}

	public Promise<ValueType> onError(Executor executor, final PromiseErrorHandler handler) {
		return follow(executor, new Step<ValueType>() {
			@Override
			public void run(Resolver<ValueType> resolver) {
				if (mError != null) {
					handler.onError(mError);
				}
				pass(resolver);
			}
		});
	}

	public Promise<ValueType> always(Runnable action) {
		return always(null, action);
	}

	public Promise<ValueType> always(Executor executor, final Runnable action) {
		return follow(executor, new Step<ValueType>() {
			@Override
			public void run(Resolver<ValueType> resolver) {
				action.run();
				pass(resolver);
			}
		});
	}

	public <ResultType> Promise<ResultType> then(PromiseThenHandler<ValueType, ResultType> handler) {
		return then(null, handler);
	}

	/**
	 * The returned promise settles like the handler's promise; a rejection passes on untouched.
	 */
	public <ResultType> Promise<ResultType> then(Executor executor, final PromiseThenHandler<ValueType, ResultType> handler) {
		return follow(executor, new Step<ResultType>() {
			@Override
			public void run(Resolver<ResultType> resolver) throws Exception {
				if (mError != null) {
					resolver.reject(mError);
				} else {
					// The Promise overload adopts the handler's promise, so the new promise waits
					// for it; a null return ends in a NullPointerException that rejects it.
					resolver.resolve(handler.onValue(mValue));
				}
			}
		});
	}

	private interface Step<ResultType> {
		void run(Resolver<ResultType> resolver) throws Exception;
	}

	/**
	 * Only called from steps, which run after this promise settled, so mValue and mError no longer
	 * change.
	 */
	private void pass(Resolver<ValueType> resolver) {
		if (mError != null) {
			resolver.reject(mError);
		} else {
			resolver.resolve(mValue);
		}
	}

	/** Returns a promise that the step settles once this promise settled. */
	private <ResultType> Promise<ResultType> follow(final Executor executor, final Step<ResultType> step) {
		// With a null executor, execute() runs at once, so the callback is hooked onto this
		// promise before follow() returns.
		return new Promise<ResultType>(null) {
			@Override
			protected void execute(final Resolver<ResultType> resolver) {
				Promise.this.addCallback(new Runnable() {
					@Override
					public void run() {
						Executor target = executor != null ? executor : sDefaultExecutor;
						Runnable run = new Runnable() {
							@Override
							public void run() {
								try {
									step.run(resolver);
								} catch (Throwable t) {
									resolver.reject(t);
								}
							}
						};
						if (target != null) {
							target.execute(run);
						} else {
							run.run();
						}
					}
				});
			}
		};
	}

	private void addCallback(Runnable callback) {
		synchronized (this) {
			// The check and the add share the lock with settle(), so a callback is either queued
			// before the swap to null or run right here.
			if (!mSettled) {
				mCallbacks.add(callback);
				return;
			}
		}
		callback.run();
	}

	private void settle(ValueType value, Throwable error) {
		List<Runnable> callbacks;
		synchronized (this) {
			if (mSettled) {
				return;
			}
			mSettled = true;
			mValue = value;
			mError = error;
			callbacks = mCallbacks;
			mCallbacks = null;
		}
		// Callbacks run after the lock is released, in the order they were added.
		for (Runnable callback : callbacks) {
			callback.run();
		}
	}
}
