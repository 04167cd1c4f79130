/*
 * Builds an org.json JSONObject tree from parser callbacks, keeping open containers on a stack and
 * adding each value or nested container to the one on top. The first onObjectStart after onEnd
 * starts a new root object and clears the error. onEnd drops the stack so the handler can be used
 * again. getJsonObject returns the root or rethrows the first error recorded.
 */
package com.js.kamobil.util.json;

import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple JSON to JSONObject builder.
 * <p>
 * This handler uses org.json for simplicity purpose.
 */
public class JsonObjectHandler implements JsonHandler {

    /**
     * Keeps only the first error, whether it came from the parser or from JSONObject.put.
     */
    Exception mError;
    JSONObject mJsonObject;
    private Stack<Object> mContainerStack;
    /**
     * Set by onKey and used by the next addition into an object.
     */
    String mLastKey;

    @Override
    public void onObjectStart(long position) {
        JSONObject object = new JSONObject();
        // A null stack means no document is in progress, so this object becomes the root.
        if (mContainerStack == null) {
            mContainerStack = new Stack<>();
            mJsonObject = object;
            mError = null;
        } else {
            addToContainer(object);
        }
        mContainerStack.push(object);
    }

    @Override
    public void onObjectEnd(long position) {
        mContainerStack.pop();
    }

    @Override
    public void onArrayStart(long position) {
        JSONArray array = new JSONArray();
        addToContainer(array);
        mContainerStack.push(array);

    }

    @Override
    public void onArrayEnd(long position) {
        mContainerStack.pop();
    }

    @Override
    public void onKey(long position, String key) {
        mLastKey = key;
    }

    @Override
    public void onValue(long position, ValueReader reader) {
        addToContainer(reader.getValue());
    }

    private void addToContainer(Object object) {
        // Arrays get values appended in order, while objects store them under the most recent key.
        Object container = mContainerStack.peek();
        if (container instanceof JSONObject) {
            try {
                ((JSONObject) container).put(mLastKey, object);
            } catch (JSONException e) {
                if (mError == null) {
                    mError = e;
                }
            }
        } else {
            ((JSONArray) container).put(object);
        }
    }

    @Override
    public void onError(long position, String error) {
        if (mError == null) {
            mError = new Exception(error);
        }
    }

    @Override
    public void onEnd(long position) {
        mContainerStack = null;
        mLastKey = null;
    }

    public Throwable getError() {
        return mError;
    }

    public JSONObject getJsonObject() throws Exception {
        if (mError != null) {
            throw mError;
        } else {
            return mJsonObject;
        }
    }
}
