/*
 * Callback that receives either a typed result or an exception with a message.
 */
package com.js.kamobil.data;

public interface LoadHandler<T> {
	void onSuccess(T result);
	void onError(Exception e, String message);
}
