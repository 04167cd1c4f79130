/*
 * Called by onValue() only on success; a throw rejects the chained promise.
 */
package de.syreria.promise;

public interface PromiseValueHandler<ValueType> {
	void onValue(ValueType value) throws Exception;
}
