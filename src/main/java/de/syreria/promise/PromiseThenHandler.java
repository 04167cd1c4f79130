/*
 * Maps a success value to the further promise that then() adopts; errors skip it.
 */
package de.syreria.promise;

public interface PromiseThenHandler<ValueType, ResultType> {
	/**
	 * Returns the promise that the promise returned by then() settles like.
	 */
	Promise<ResultType> onValue(ValueType value) throws Exception;
}
