package com.js.kamobil.util.json;

/**
 * A generic way to read values from the JSON parser.
 */
public interface ValueReader {
    /**
     * Returned by getNextChar once the closing quote is read. U+FFFF is a Unicode noncharacter.
     */
    char DONE = Character.MAX_VALUE;

    enum Type {
        STRING,
        INTEGER,
        FLOATING,
        BOOLEAN,
        NULL
    }

    Type getType();

    /**
     * Returns the current value as a string.
     *
     * @return The string value or null if the value is a null
     */
    String getString();

    char getNextChar();

    long getLong();

    int getInt();

    double getDouble();

    boolean getBoolean();

    Object getValue();

    boolean isNull();

    void skip();
}
