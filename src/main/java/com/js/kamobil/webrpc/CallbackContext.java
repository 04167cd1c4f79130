/*
 * Reports an RPC call's outcome: success with an optional JSON, text or number value, or an error.
 */
package com.js.kamobil.webrpc;

import org.json.JSONArray;
import org.json.JSONObject;

public interface CallbackContext {
    void success(JSONObject result);

    void success(JSONArray result);

    void success(String result);

    void success(Number result);

    void success();

    void error(String error);
}
