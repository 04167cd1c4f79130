/*
 * Runs a named method with JSON array arguments and reports its outcome through the given callback
 * context.
 */
package com.js.kamobil.webrpc;

import org.json.JSONArray;

public interface RpcService {
    boolean execute(String methodName, JSONArray arguments, CallbackContext callbackContext) throws Exception;
}
