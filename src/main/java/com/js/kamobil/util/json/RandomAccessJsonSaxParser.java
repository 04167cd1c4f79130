package com.js.kamobil.util.json;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A random access JSON SAX parser.
 * <p>
 * See AbstractJsonSaxParser for more information.
 * <p>
 * Parsing can start at any given file offset, e.g. one taken from an index.
 */
public class RandomAccessJsonSaxParser extends AbstractJsonSaxParser {
    public static int DEFAULT_BUFFER_SIZE = 4096;
    private File mInputFile;
    private RandomAccessFile mInput;
    private long mInputLength;
    private byte[] mBuffer;
    /**
     * File offset of mBuffer[0]. mBufferPosition is the index of the last byte read, or -1 if
     * none.
     */
    private long mBufferOffset;
    private int mBufferPosition;
    private int mBufferLength;
    private long mCurrentCharPosition;
    private char mCurrentChar;
    private boolean mStayOnCurrentChar;

    /**
     * Creates a RandomAccessJsonSaxParser with the default buffer size to parse the given file.
     *
     * @param file An input file.
     */
    public RandomAccessJsonSaxParser(File file) throws IOException {
        this(file, DEFAULT_BUFFER_SIZE);
    }

    /**
     * Creates a RandomAccessJsonSaxParser with the given buffer size to parse the given file.
     *
     * @param file       An input file.
     * @param bufferSize The buffer size.
     */
    public RandomAccessJsonSaxParser(File file, int bufferSize) throws IOException {
        mInputFile = file;
        mInput = new RandomAccessFile(file, "r");
        mInputLength = mInput.length();
        mBuffer = new byte[bufferSize];
        mBufferOffset = 0;
        mBufferPosition = -1;
        mBufferLength = 0;
        mCurrentCharPosition = -1;
        mStayOnCurrentChar = false;
    }

    /**
     * Returns the parsed file.
     *
     * @return The file
     */
    public File getFile() {
        return mInputFile;
    }

    /**
     * Closes this parser and all underlying streams.
     */
    public void close() throws IOException {
        mInput.close();
    }

    /**
     * Parse a value at the given position. The position can be obtained via an index (list) that points to a given JSON
     * value or key offset.
     *
     * @param position The position
     */
    public void parseValueAt(long position, JsonHandler handler) {
        assertIdle();
        seek(position);
        parse(handler);
    }

    /**
     * Parse the key and value at the given position, and only them. The position can be obtained via an index (map)
     * that points to a given JSON value or key offset.
     *
     * @param position The position
     */
    public void parseKeyValueAt(long position, JsonHandler handler) {
        // Parsing stops at the ',' or '}' that follows the value.
        assertIdle();
        seek(position);
        parseWithState(State.EXPECT_KEY, handler);
    }

    private void seek(long position) {
        // Sets mBufferPosition one before the target so the next read returns it, e.g. offset 4096
        // and position 4100 give 3. A target just past the buffered bytes also stays here, and the
        // next read refills from there.
        long positionInBuffer = position - mBufferOffset - 1;
        if (positionInBuffer >= -1 && positionInBuffer < mBufferLength) {
            mBufferPosition = (int) positionInBuffer;
        } else {
            try {
                mInput.seek(position);
            } catch (IOException e) {
                throw new IllegalStateException("Seeking to " + position + " in " + mInputFile.getAbsolutePath() + " failed: " + e.getMessage());
            }
            // The buffer is emptied so the next read refills from the new file pointer.
            mBufferOffset = position;
            mBufferPosition = -1;
            mBufferLength = 0;
        }
        // back() is not possible right after a seek.
        mCurrentCharPosition = -1;
        mStayOnCurrentChar = false;
    }

    @Override
    protected void back() {
        // Only one char can be pushed back, and only after a read.
        if (mStayOnCurrentChar) {
            throw new IllegalStateException("Going back two chars is not supported");
        } else if (mCurrentCharPosition == -1) {
            throw new IllegalStateException("Going back failed: We are at the start");
        } else {
            mStayOnCurrentChar = true;
        }
    }

    @Override
    protected boolean hasNextChar() {
        if (mStayOnCurrentChar) {
            return true;
        } else {
            return hasNextByte();
        }
    }

    @Override
    protected char readNextChar() {
        if (mStayOnCurrentChar) {
            mStayOnCurrentChar = false;
            return mCurrentChar;
        }
        int result;
        try {
            byte b0 = readNextByte();
            // Taken after the first byte is read, because a refill moves mBufferOffset. It is the
            // offset of the char's first byte.
            mCurrentCharPosition = mBufferOffset + mBufferPosition;
            // Decode UTF-8 sequences of up to three bytes
            if ((b0 & 0x80) == 0) {
                result = b0 & 0xFF;
            } else if ((b0 & 0xE0) == 0xC0) {
                // Two-byte form, e.g. C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
                result = ((b0 & 0x1F) << 6) | (readNextByte() & 0x3F);
            } else if ((b0 & 0xF0) == 0xE0) {
                result = ((b0 & 0x0F) << 12) | ((readNextByte() & 0x3F) << 6) | (readNextByte() & 0x3f);
            } else {
                // Four-byte sequences do not fit in one char.
                throw new IllegalStateException("Unsupported 16+ bit unicode char at " + getDebugPosition());
            }
        } catch (IOException e) {
            throw new IllegalStateException("Reading failed at " + getDebugPosition() + ": " + e.getMessage());
        }
        mCurrentChar = (char) result;
        return mCurrentChar;
    }

    private boolean hasNextByte() {
        // Uses the file length read at construction.
        return mBufferOffset + mBufferPosition + 1 < mInputLength;
    }

    private byte readNextByte() throws IOException {
        if (mBufferPosition + 1 >= mBufferLength) {
            // The file pointer sits at mBufferOffset + mBufferLength, so the next read continues
            // right after the buffered bytes.
            mBufferOffset += mBufferLength;
            mBufferPosition = -1;
            mBufferLength = mInput.read(mBuffer);
            if (mBufferLength <= 0) {
                throw new IllegalStateException("End of file");
            }
        }
        mBufferPosition++;
        return mBuffer[mBufferPosition];
    }

    @Override
    protected long getPosition() {
        // A byte offset in the file, not a char count, so it can be passed back to parseValueAt or
        // parseKeyValueAt.
        return mCurrentCharPosition;
    }

    @Override
    protected String getDebugPosition() {
        return "at " + getPosition() + " in " + mInputFile.getAbsolutePath();
    }
}
