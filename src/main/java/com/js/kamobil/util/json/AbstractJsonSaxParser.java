/*
 * Parses JSON text one character at a time as a state machine, calling a JsonHandler for each
 * object and array boundary, key and value instead of building a tree. Subclasses supply the
 * characters through readNextChar, hasNextChar and back, and supply positions for callbacks and
 * messages. parseWithState keeps the next expected token in mState and the open brackets on a
 * local stack. It hands each scalar to the handler through a per-kind ValueReader that is created
 * on first use and then reused. After the handler returns, the loop calls skip so the input is
 * positioned past the value before the next token is read.
 */
package com.js.kamobil.util.json;

import java.util.Stack;

/**
 * A simple JSON SAX parser.
 * <p>
 * This is not a full JSON SAX parser, nor a parser validator. Particularly, comments in JSON code are not detected and
 * throw a parse error. You should hence use a validator to check the JSON file prior to parsing it. This parser will
 * fail or behave strangely when the file structure is not correct.
 * <p>
 * This parser does not read the entire input into a DOM model, so it requires little RAM.
 * <p>
 * Use this by subclassing the class, implement the readNextChar() method and the other abstract methods, and use the
 * given methods.
 */
public abstract class AbstractJsonSaxParser {
    /**
     * IDLE between parses; assertIdle relies on it to refuse a new parse while one is running.
     */
    private State mState = State.IDLE;
    /**
     * The readers below are created on first use and reset for every value, so a reader passed to
     * onValue only holds that value during the callback.
     */
    private BooleanValueReader mBooleanValueReader;
    private NumberValueReader mNumberValueReader;
    private StringValueReader mStringValueReader;

    /**
     * Parse the content of the input.
     * <p>
     * The handler should extend JsonHandlerImpl and only implement the methods of interest.
     *
     * @param handler The handler
     */
    public void parse(JsonHandler handler) {
        // A whole document begins with a value, so the loop starts in EXPECT_VALUE.
        parseWithState(State.EXPECT_VALUE, handler);
    }

    /**
     * Runs the main loop until input runs out or the state returns to IDLE, then calls onEnd.
     * Starting in another state lets a caller begin mid-document: with EXPECT_KEY and nothing on
     * the bracket stack, the first ',' or '}' of the enclosing object sets IDLE and ends the parse
     * after one key and value. Exceptions thrown by readers or subclasses leave the loop without
     * resetting mState.
     */
    protected void parseWithState(State startState, JsonHandler handler) {
        assertIdle();
        mState = startState;
        // Holds '{' or '[' for each open container; its top decides whether a comma is followed by
        // a key or by a value.
        Stack<Character> objectStack = new Stack<>();
        // Stops as soon as the state becomes IDLE, so text after the end of the requested value is
        // not read.
        while (hasNextChar() && mState != State.IDLE) {
            char nextChar = readNextChar();
            boolean success = true;
            switch (nextChar) {
                case ' ':
                case '\n':
                case '\r':
                case '\t':
                    continue; // Skip whitespace
                // An object is only allowed where a value is expected; after it a key or '}' must
                // follow.
                case '{':
                    if (mState == State.EXPECT_VALUE) {
                        objectStack.push(nextChar);
                        mState = State.EXPECT_KEY;
                        handler.onObjectStart(getPosition());
                    } else {
                        success = false;
                    }
                    break;
                case '}':
                    if (mState == State.EXPECT_KEY || mState == State.EXPECT_COMMA) {
                        // An empty stack means the brace closes a container opened before parsing
                        // started, which ends the parse.
                        if (objectStack.empty()) {
                            mState = State.IDLE;
                        } else {
                            char last = objectStack.pop();
                            if (last == '{') {
                                mState = State.EXPECT_COMMA;
                                handler.onObjectEnd(getPosition());
                            } else {
                                handler.onError(getPosition(), "Unexpected end of object " + getDebugPosition());
                            }
                        }
                    } else {
                        success = false;
                    }
                    break;
                case '[':
                    // The state stays EXPECT_VALUE after '[', which also lets ']' close an empty
                    // array.
                    if (mState == State.EXPECT_VALUE) {
                        objectStack.push(nextChar);
                        handler.onArrayStart(getPosition());
                    } else {
                        success = false;
                    }
                    break;
                case ']':
                    // EXPECT_VALUE here covers an empty array such as "[]", where ']' directly
                    // follows '['.
                    if (mState == State.EXPECT_VALUE || mState == State.EXPECT_COMMA) {
                        if (objectStack.empty()) {
                            mState = State.IDLE;
                        } else {
                            char last = objectStack.pop();
                            if (last == '[') {
                                mState = State.EXPECT_COMMA;
                                handler.onArrayEnd(getPosition());
                            } else {
                                handler.onError(getPosition(), "Unexpected end of array " + getDebugPosition());
                            }
                        }
                    } else {
                        success = false;
                    }
                    break;
                case '"':
                case '\'':
                    // Either quote style is accepted; the string reader stops only at the same
                    // quote character that opened the string.
                    if (mState == State.EXPECT_KEY || mState == State.EXPECT_VALUE) {
                        // Taken before the reader consumes anything, so callbacks get the offset
                        // of the opening quote.
                        long position = getPosition();
                        ValueReader reader = getValueReader(nextChar);
                        if (mState == State.EXPECT_KEY) {
                            // getString consumes the key through its closing quote, so the next
                            // token read is the ':'.
                            handler.onKey(position, reader.getString());
                            mState = State.EXPECT_COLON;
                        } else {
                            handler.onValue(position, reader);
                            // skip consumes whatever the handler left unread, for example a string
                            // the handler never looked at, so the next token starts after the
                            // value.
                            reader.skip();
                            mState = State.EXPECT_COMMA;
                        }
                    } else {
                        success = false;
                    }
                    break;
                case ':':
                    if (mState == State.EXPECT_COLON) {
                        mState = State.EXPECT_VALUE;
                    } else {
                        success = false;
                    }
                    break;
                case ',':
                    if (mState == State.EXPECT_COMMA) {
                        // Same empty-stack rule as for closers: a comma after a value at the
                        // outermost level ends the parse.
                        if (objectStack.empty()) {
                            mState = State.IDLE;
                        } else {
                            // Inside an object the comma is followed by a key; inside an array it
                            // is followed by another value.
                            if (objectStack.lastElement() == '{') {
                                mState = State.EXPECT_KEY;
                            } else {
                                mState = State.EXPECT_VALUE;
                            }
                        }
                    } else {
                        success = false;
                    }
                    break;
                default:
                    // Any other character in value position must start a boolean, null or number;
                    // getValueReader returns null for anything else, such as 'x', which becomes an
                    // "Unexpected" error.
                    if (mState == State.EXPECT_VALUE) {
                        long position = getPosition();
                        ValueReader reader = getValueReader(nextChar);
                        if (reader != null) {
                            handler.onValue(position, reader);
                            reader.skip();
                            mState = State.EXPECT_COMMA;
                        } else {
                            success = false;
                        }
                    } else {
                        success = false;
                    }
            }
            // Setting IDLE ends the loop after the first error, so onError is followed by onEnd.
            if (!success) {
                mState = State.IDLE;
                handler.onError(getPosition(), "Unexpected '" + nextChar + "' " + getDebugPosition());
            }
        }
        // Resetting here lets the same parser be used again once the loop finishes without an
        // exception.
        mState = State.IDLE;
        handler.onEnd(getPosition());
    }

    /**
     * Picks the reader for a value's first character and positions it. Booleans and numbers are
     * read in full by their reset methods, and strings are read later on demand. Null is matched
     * here by reading the next three characters, and anything but "ull" throws
     * IllegalStateException. The number case also starts on '.', 'e' and '+', which the number
     * reader keeps as part of the literal.
     */
    private ValueReader getValueReader(char c) {
        switch (c) {
            case '"':
            case '\'':
                if (mStringValueReader == null) {
                    mStringValueReader = new StringValueReader();
                }
                mStringValueReader.reset(c);
                return mStringValueReader;
            case 't':
            case 'f':
                if (mBooleanValueReader == null) {
                    mBooleanValueReader = new BooleanValueReader();
                }
                mBooleanValueReader.reset(c);
                return mBooleanValueReader;
            case 'n':
                if (readNextChar() != 'u' || readNextChar() != 'l' || readNextChar() != 'l') {
                    throw new IllegalStateException("Expected 'null' " + getDebugPosition());
                }
                return NULL_VALUE_READER;
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            case '-':
            case '+':
            case '.':
            case 'e':
            case 'E':
                if (mNumberValueReader == null) {
                    mNumberValueReader = new NumberValueReader();
                }
                mNumberValueReader.reset(c);
                return mNumberValueReader;
        }
        return null;
    }

    /**
     * Shared by every parser instance because it holds no state; skip does nothing because "null"
     * was already consumed in getValueReader.
     */
    private static ValueReader NULL_VALUE_READER = new ValueReader() {
        @Override
        public Type getType() {
            return Type.NULL;
        }

        @Override
        public String getString() {
            return null;
        }

        @Override
        public char getNextChar() {
            throw new IllegalStateException("Value is a null, not a string");
        }

        @Override
        public long getLong() {
            throw new IllegalStateException("Value is a null, not a number");
        }

        @Override
        public int getInt() {
            throw new IllegalStateException("Value is a null, not a number");
        }

        @Override
        public double getDouble() {
            throw new IllegalStateException("Value is a null, not a number");
        }

        @Override
        public boolean getBoolean() {
            throw new IllegalStateException("Value is a null, not a boolean");
        }

        @Override
        public Object getValue() {
            return null;
        }

        @Override
        public boolean isNull() {
            return true;
        }

        @Override
        public void skip() {

        }
    };

    /**
     * Reads a quoted string lazily from the parser's input, so a handler can stream a long value
     * character by character with getNextChar instead of building it.
     */
    private class StringValueReader implements ValueReader {

        /**
         * The opening quote; only the same character closes the string, so in 'a"b' the double
         * quote is an ordinary character.
         */
        private char mQuote;
        /**
         * Set when the closing quote is read; after that getNextChar keeps returning DONE without
         * reading input.
         */
        private boolean mDone;

        void reset(char quote) {
            mQuote = quote;
            mDone = false;
        }

        @Override
        public Type getType() {
            return Type.STRING;
        }

        @Override
        public String getString() {
            // Collects characters up to the closing quote, starting wherever earlier getNextChar
            // calls stopped, so after partial reads it returns only the remainder.
            StringBuilder builder = new StringBuilder();
            while (true) {
                char value = getNextChar();
                if (value != ValueReader.DONE) {
                    builder.append(value);
                } else {
                    break;
                }
            }
            return builder.toString();
        }

        @Override
        public char getNextChar() {
            if (mDone) {
                return ValueReader.DONE;
            }
            char nextChar = readNextChar();
            switch (nextChar) {
                // A raw line break or NUL inside quotes throws IllegalStateException instead of
                // being returned.
                case '\0':
                case '\n':
                case '\r':
                    throw new IllegalStateException("Unterminated string at " + getDebugPosition());
                case '\\':
                    // Escapes n, r, t, f and b map to control characters; any other escaped
                    // character is returned as-is, so \" gives a quote and \\ gives a backslash.
                    char next = readNextChar();
                    switch (next) {
                        case 'n':
                            return '\n';
                        case 'r':
                            return '\r';
                        case 't':
                            return '\t';
                        case 'f':
                            return '\f';
                        case 'b':
                            return '\b';
                        case 'u':
                            StringBuilder builder = new StringBuilder();
                            for (int i = 0; i < 4; i++) {
                                builder.append(readNextChar());
                            }
                            return (char) Integer.parseInt(builder.toString(), 16);
                    }
                    return next;
                default:
                    if (nextChar == mQuote) {
                        mDone = true;
                        return ValueReader.DONE;
                    }
                    return nextChar;
            }
        }

        @Override
        public long getLong() {
            throw new IllegalStateException("Value is a string, not a number");
        }

        @Override
        public int getInt() {
            throw new IllegalStateException("Value is a string, not a number");
        }

        @Override
        public double getDouble() {
            throw new IllegalStateException("Value is a string, not a number");
        }

        @Override
        public boolean getBoolean() {
            throw new IllegalStateException("Value is a string, not a boolean");
        }

        /**
         * Builds from the remaining characters, so a second call after a full read returns an
         * empty string.
         */
        @Override
        public Object getValue() {
            return getString();
        }

        @Override
        public boolean isNull() {
            return false;
        }

        @Override
        public void skip() {
            // Drains up to the closing quote so the parse loop resumes after the string.
            while (!mDone) {
                getNextChar();
            }
        }
    }

    /**
     * Reads the whole number literal eagerly in reset, stopping at the first character that cannot
     * belong to it.
     */
    private class NumberValueReader implements ValueReader {

        /**
         * Reused for every number; reset clears it first.
         */
        private StringBuilder mStringBuilder = new StringBuilder();
        /**
         * INTEGER unless '.', 'e' or 'E' appears anywhere in the literal.
         */
        private Type mType;
        private long mIntegerValue;
        private double mFloatingValue;

        /**
         * For "-12.5e3," the loop collects "-12.5e3" and marks it FLOATING on '.'. On ',' it calls
         * back so the parse loop reads the comma next, and Double.parseDouble gives -12500.0. If
         * input ends inside the literal, the loop stops without calling back. A sequence such as
         * "1-2" makes Long.parseLong throw NumberFormatException.
         */
        void reset(char firstChar) {
            mType = Type.INTEGER;
            boolean done = false;
            mStringBuilder.delete(0, mStringBuilder.length());
            char nextChar = firstChar;
            while (!done) {
                switch (nextChar) {
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                    case '-':
                    case '+':
                        mStringBuilder.append(nextChar);
                        break;
                    case '.':
                    case 'e':
                    case 'E':
                        mStringBuilder.append(nextChar);
                        mType = Type.FLOATING;
                        break;
                    default:
                        back();
                        done = true;
                }
                if (!done) {
                    if (hasNextChar()) {
                        nextChar = readNextChar();
                    } else {
                        done = true;
                    }
                }
            }
            if (mType == Type.INTEGER) {
                mIntegerValue = Long.parseLong(mStringBuilder.toString());
            } else {
                mFloatingValue = Double.parseDouble(mStringBuilder.toString());
            }
        }

        @Override
        public Type getType() {
            return mType;
        }

        /**
         * Rebuilt from the parsed value, so it can differ from the source text: "1e3" becomes
         * "1000.0".
         */
        @Override
        public String getString() {
            if (mType == Type.INTEGER) {
                return Long.toString(mIntegerValue);
            } else {
                return Double.toString(mFloatingValue);
            }
        }

        @Override
        public char getNextChar() {
            throw new IllegalStateException("Value is a number, not a string");
        }

        @Override
        public long getLong() {
            // The cast truncates floating values toward zero, so 2.9 gives 2 and -2.9 gives -2.
            return (mType == Type.INTEGER) ? mIntegerValue : (long) mFloatingValue;
        }

        @Override
        public int getInt() {
            // Narrowing keeps only the low 32 bits, so 4294967297 becomes 1.
            return (int) getLong();
        }

        @Override
        public double getDouble() {
            return (mType == Type.INTEGER) ? mIntegerValue : mFloatingValue;
        }

        @Override
        public boolean getBoolean() {
            throw new IllegalStateException("Value is a number, not a boolean");
        }

        @Override
        public Object getValue() {
            // Returns a Double for both kinds, so an integer literal 42 comes back as 42.0.
            return (mType == Type.INTEGER) ? (double) mIntegerValue : mFloatingValue;
        }

        @Override
        public boolean isNull() {
            return false;
        }

        /**
         * Nothing to skip because reset already consumed the literal.
         */
        @Override
        public void skip() {

        }
    }

    /**
     * Checks the literal in full in reset, reading three more characters after 't' or four after
     * 'f'. A mismatch throws IllegalStateException instead of being reported through onError.
     */
    private class BooleanValueReader implements ValueReader {

        private boolean mValue;

        void reset(char firstChar) {
            if (firstChar == 't') {
                if (readNextChar() != 'r' || readNextChar() != 'u' || readNextChar() != 'e') {
                    throw new IllegalStateException("Expected 'true' " + getDebugPosition());
                }
                mValue = true;
            } else if (firstChar == 'f') {
                if (readNextChar() != 'a' || readNextChar() != 'l' || readNextChar() != 's' || readNextChar() != 'e') {
                    throw new IllegalStateException("Expected 'false' " + getDebugPosition());
                }
                mValue = false;
            } else {
                throw new IllegalStateException("Expected 'true' or 'false' " + getDebugPosition());
            }
        }

        @Override
        public Type getType() {
            return Type.BOOLEAN;
        }

        @Override
        public String getString() {
            return (getBoolean()) ? "true" : "false";
        }

        @Override
        public char getNextChar() {
            throw new IllegalStateException("Value is a boolean, not a string");
        }

        @Override
        public long getLong() {
            throw new IllegalStateException("Value is a boolean, not a number");
        }

        @Override
        public int getInt() {
            throw new IllegalStateException("Value is a boolean, not a number");
        }

        @Override
        public double getDouble() {
            throw new IllegalStateException("Value is a boolean, not a number");
        }

        @Override
        public boolean getBoolean() {
            return mValue;
        }

        @Override
        public Object getValue() {
            return mValue;
        }

        @Override
        public boolean isNull() {
            return false;
        }

        @Override
        public void skip() {

        }
    }

    /**
     * Refuses to start while mState is not IDLE, which includes a parse that an exception left
     * unfinished.
     */
    protected void assertIdle() {
        if (mState != State.IDLE) {
            throw new IllegalStateException("Parser is already in use");
        }
    }

    /**
     * Must make the next readNextChar return the last character again; only the number reader
     * calls it, at most once per literal.
     */
    protected abstract void back();

    protected abstract boolean hasNextChar();

    protected abstract char readNextChar();

    /**
     * Offset of the last character read; callbacks receive it as the position of the token that
     * triggered them.
     */
    protected abstract long getPosition();

    /**
     * Text appended to error and exception messages to locate the problem.
     */
    protected abstract String getDebugPosition();

    /**
     * The parse loop ends whenever the state becomes IDLE.
     */
    protected enum State {
        // Not parsing
        IDLE,
        // After '{' or ',' inside an object
        EXPECT_KEY,
        // After key and before ':'
        EXPECT_COLON,
        // After ',' or ':' or '['
        EXPECT_VALUE,
        // After a value or the end of an object or array
        EXPECT_COMMA
    }
}
