package com.js.kamobil.util.json;

/**
 * A simple implementation of JsonHandler for simple parsing needs.
 * <p>
 * The methods onError and onEnd should always be overridden to at least handle results.
 */
public class JsonHandlerImpl implements JsonHandler {
    /**
     * Empty callbacks let subclasses override only the events they need.
     */
    @Override
    public void onObjectStart(long position) {

    }

    @Override
    public void onObjectEnd(long position) {

    }

    @Override
    public void onArrayStart(long position) {

    }

    @Override
    public void onArrayEnd(long position) {

    }

    @Override
    public void onKey(long position, String key) {

    }

    @Override
    public void onValue(long position, ValueReader reader) {

    }

    /**
     * Throwing aborts the parse. The exception leaves parse, and onEnd is not called.
     */
    @Override
    public void onError(long position, String error) {
        throw new RuntimeException("Parse error: " + error);
    }

    @Override
    public void onEnd(long position) {

    }
}
