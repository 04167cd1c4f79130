package com.js.kamobil.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Iterates over delta encoded integer values and commands stored in an ASCII
 * string. Each value is relative to the previous value of the same dimension.
 */
public class DeltaIterator {

    private final String str;
    private final int dimensions;
    private final boolean useDeltaNegative;
    private final int initialValue;
    /**
     * Last decoded value per dimension; each new value is added to it.
     */
    private int[] prev;
    private boolean[] prevDeltaNegative;
    private int pos;
    private int currentDimension;

    /**
     * Same as {@link #deltaDecode(String, int)} with dimensions=1.
     * @see #deltaDecode(String, int)
     */
    public static List<Integer> deltaDecode(String vals) throws Exception {
        return deltaDecode(vals, 1);
    }

    /**
     * Same as {@link #deltaDecode(String, int, boolean)}  with useDeltaNegative=false.
     * @see #deltaDecode(String, int, boolean)
     */
    public static List<Integer> deltaDecode(String vals, int dimensions)
            throws Exception {
        return deltaDecode(vals, dimensions, false);
    }

    /**
     * Convenience method to decode a delta encoding with a single method call. 
     */
    public static List<Integer> deltaDecode(String vals, int dimensions, boolean useDeltaNegative)
            throws Exception {
        List<Integer> values = new ArrayList<Integer>();
        DeltaIterator it = new DeltaIterator(vals, dimensions, useDeltaNegative);
        while (it.hasNext()) {
            values.add(it.nextValue());
        }
        return values;
    }

    /**
     * Same as {@link #DeltaIterator(String, int)}, with dimensions=1.
     * @see #DeltaIterator(String, int)
     */
    public DeltaIterator(String str) {
        this(str, 1);
    }

    /**
     * Same as {@link #DeltaIterator(String, int, boolean)}, with
     * useDeltaNegative=false.
     * @see #DeltaIterator(String, int, boolean)
     */
    public DeltaIterator(String str, int dimensions) {
        this(str, dimensions, false);
    }

    /**
     * Same as {@link #DeltaIterator(String, int, boolean, int)}, with
     * initialValue=0.
     * @see #DeltaIterator(String, int, boolean, int)
     */
    public DeltaIterator(String str, int dimensions, boolean useDeltaNegative) {
        this(str, dimensions, useDeltaNegative, 0);
    }

    /**
     * @param str String with encoded delta values. A value starts with a
     * character between 'A' and 'S' and may be followed by decimal digits;
     * any other character is a command.
     * @param dimensions How many interleaved values this iterator represents.
     * The delta-base values are distributed in round-robin fashion to the
     * dimensions. Must be greater than zero.
     * @param useDeltaNegative If true, a negative value flips the sign applied
     * to this and the following values of its dimension.
     * @param initialValue Every value is relative to a previous value. For the
     * first value, the previous value is initialized to this.
     */
    public DeltaIterator(String str, int dimensions, boolean useDeltaNegative, int initialValue) {
        this.str = str;
        this.dimensions = dimensions;
        this.useDeltaNegative = useDeltaNegative;
        this.initialValue = initialValue;
        pos = 0;
        reset();
    }

    public boolean hasNext() {
        // Commands also count as next elements, so deltaDecode throws on any string that contains
        // a command.
        return pos < str.length();
    }

    public boolean nextIsValue() {
        return hasNext() && isSigned(str.charAt(pos));
    }

    public boolean nextIsCommand() {
        return hasNext() && !isSigned(str.charAt(pos));
    }

    /**
     * Commands are not consumed here; a command at the position makes this throw.
     */
    public int nextValue() throws Exception {
        if (!nextIsValue()) {
            throw new Exception("Next is not a value");
        }
        int value = nextRawValue();
        int d = currentDimension;
        // A negative delta flips the sign for its dimension. For example, deltas C, L, C yield 2,
        // 0, -2 because the last C is negated as well.
        if (useDeltaNegative) {
            if (value < 0) {
                prevDeltaNegative[d] = !prevDeltaNegative[d];
                value = -value;
            }
            if (prevDeltaNegative[d]) {
                value = -value;
            }
        }
        value += prev[d];
        updateDimension(value);
        return value;
    }

    private int nextRawValue() throws Exception {
        char c = str.charAt(pos++);
        // 'A'..'J' start a non-negative value, 'K'..'S' a negative one
        boolean negative = c > 'J';
        // 'A'..'J' map to 0..9 and 'K'..'S' to -1..-9, and any digits that follow are appended.
        // For example, "C5" is 25 and "L3" is -23. Long digit runs are not checked and wrap around
        // int.
        int value = c - (negative ? 'J' : 'A');
        while (hasNext()) {
            c = str.charAt(pos);
            if (isUnsigned(c)) {
                pos++;
                value = value * 10 + (c - '0');
            } else {
                break;
            }
        }
        if (negative)
            value = -value;
        return value;
    }

    public int nextValue(int defaultValue) {
        try {
            return nextValue();
        } catch (Exception e) {
            // On failure the default is stored as the previous value and the dimension advances,
            // but the position does not, so a pending command can still be read.
            updateDimension(defaultValue);
            return defaultValue;
        }
    }

    private void updateDimension(int value) {
        prev[currentDimension] = value;
        // Dimensions are assigned round robin, and a dimension count of zero makes this modulo
        // throw.
        currentDimension = (currentDimension + 1) % dimensions;
    }

    public char nextCommand() throws Exception {
        if (!nextIsCommand()) {
            throw new Exception("Next is not a command");
        }
        // Commands leave the previous values and the current dimension unchanged.
        return str.charAt(pos++);
    }

    public int getPosition() {
        return pos;
    }

    /**
     * Decoding after a seek restarts at dimension 0 from initialValue, so the target position must
     * be where the encoding starts over.
     */
    public void seek(int pos) {
        this.pos = pos;
        reset();
    }

    public void reset() {
        currentDimension = 0;
        prev = new int[dimensions];
        prevDeltaNegative = new boolean[dimensions];
        Arrays.fill(prev, initialValue);
        Arrays.fill(prevDeltaNegative, false);
    }

    public static boolean isSigned(char c) {
        return 'A' <= c && c <= 'S';
    }

    public static boolean isUnsigned(char c) {
        return '0' <= c && c <= '9';
    }
}
