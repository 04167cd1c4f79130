/*
 * Exposes a promise's resolver outside the promise, so other code can settle it. When the promise
 * runs its execute step, the resolver is captured and the overridable execute hook runs; resolve
 * and reject forward to that captured resolver.
 */
package de.syreria.promise;

import java.util.concurrent.Executor;

public class Deferred<ValueType> implements Promise.Resolver<ValueType> {

	private Promise.Resolver<ValueType> mResolver;
	private Promise<ValueType> mPromise;

	public Deferred() {
		this(null);
	}

	public Deferred(Executor executor) {
		mPromise = new Promise<ValueType>(executor) {
			@Override
			protected void execute(Promise.Resolver<ValueType> resolver) {
				// Captured before the hook runs, so the hook can already resolve or reject; calls
				// made earlier find no resolver.
				Deferred.this.mResolver = resolver;
				Deferred.this.execute();
			}
		};
	}

	protected void execute() {

	}


	public Promise<ValueType> getPromise() {
		return mPromise;
	}

	@Override
	public void resolve(ValueType value) {
		mResolver.resolve(value);
	}

	@Override
	public void resolve(Promise<ValueType> promise) {
		mResolver.resolve(promise);
	}

	@Override
	public void reject(Throwable error) {
		mResolver.reject(error);
	}

	@Override
	public boolean isCancelled() {
		return mPromise.isCancelled();
	}
}
