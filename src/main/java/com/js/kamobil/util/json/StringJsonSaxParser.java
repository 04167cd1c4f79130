/*
 * Feeds the parser from an in-memory String, using the index of the last character read as the
 * position.
 */
package com.js.kamobil.util.json;

/**
 * A simple String JSON SAX parser.
 * <p>
 * See AbstractJsonSaxParser for more information.
 */
public class StringJsonSaxParser extends AbstractJsonSaxParser {
    private String mInput;
    /**
     * -1 before the first read, so hasNextChar compares mPosition + 1 with the length.
     */
    private int mPosition;

    public StringJsonSaxParser(String input) {
        mInput = input;
        mPosition = -1;
    }

    @Override
    protected void back() {
        // Stepping the index back makes the next readNextChar return the same character again.
        mPosition--;
    }

    @Override
    protected boolean hasNextChar() {
        return mPosition + 1 < mInput.length();
    }

    @Override
    protected char readNextChar() {
        mPosition++;
        return mInput.charAt(mPosition);
    }

    @Override
    protected long getPosition() {
        return mPosition;
    }

    @Override
    protected String getDebugPosition() {
        return "at " + getPosition();
    }
}
