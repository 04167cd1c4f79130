/*
 * Called by onError() steps only when the promise settled with an error.
 */
package de.syreria.promise;

public interface PromiseErrorHandler {
	void onError(Throwable error);
}
