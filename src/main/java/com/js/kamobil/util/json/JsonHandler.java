package com.js.kamobil.util.json;

/**
 * A simple interface for parsing JSON files with the JSON SAX parsers.
 */
public interface JsonHandler {
    void onObjectStart(long position);

    void onObjectEnd(long position);

    void onArrayStart(long position);

    void onArrayEnd(long position);

    void onKey(long position, String key);

    /**
     * The reader is shared by the parser and is only valid during this call.
     */
    void onValue(long position, ValueReader reader);

    void onError(long position, String error);

    void onEnd(long position);
}
