/*
 * Shared helpers. A thread delegate is installed once through init, and the UI and background
 * executors and the thread checks sit behind it. Other helpers turn JSON coordinate fields into
 * Point objects and find their component-wise bounds, encode string sets as JSON arrays, and scan
 * a delta-encoded coordinate string for its bounding box. Any call that reaches the delegate
 * before init throws a NullPointerException, since mDelegate starts out null.
 */
package com.js.kamobil;

import android.util.Log;

import com.js.kamobil.util.json.ValueReader;
import com.garteren.android.map.geometry.Point;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {

    /**
     * Supplied by the activity; the executors and thread checks below only forward to it.
     */
    public interface Delegate {
        boolean isUiThread();
        void runOnUiThread(Runnable action);
        void runOnBackgroundThread(Runnable action);
    }

    /**
     * Decoded integer coordinates are divided by this, giving one decimal place: 13 becomes 1.3.
     */
    public static final double DELTA_ENCODING_FACTOR = 10;
    private static Delegate mDelegate;
    /**
     * The delegate is looked up at execute time, so init may run after class loading but must run
     * before first use.
     */
    private static Executor mUiExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            mDelegate.runOnUiThread(command);
        }
    };
    private static Executor mBackgroundExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            mDelegate.runOnBackgroundThread(command);
        }
    };

    private Util() {}

    public static void init(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Rewrites data's coords in place and returns the new value: an object becomes a Point, e.g.
     * {"x":1,"y":2} becomes Point(1, 2), and an array becomes a List of Points. Any other value is
     * put back unchanged. A missing coords, x or y throws JSONException.
     */
    public static Object normalizeCoords(JSONObject data) throws JSONException {
        Object result = data.get("coords");
        if (result instanceof JSONObject) {
            result = getPoint((JSONObject) result);
        } else if (result instanceof JSONArray) {
            JSONArray arr = (JSONArray) result;
            List<Point> points = new ArrayList<Point>(arr.length());
            for (int i = 0; i < arr.length(); i++) {
                JSONObject coord = arr.getJSONObject(i);
                points.add(getPoint(coord));
            }
            result = points;
        }
        data.put("coords", result);
        return result;
    }

    private static Point getPoint(JSONObject obj) throws JSONException {
        return new Point(obj.getDouble("x"), obj.getDouble("y"));
    }

    /**
     * Component-wise, so the result need not be one of the points: (1,5) and (3,2) give (1,2). An
     * empty list gives (+Infinity, +Infinity).
     */
    public static Point min(List<Point> points) {
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        for (Point point : points) {
            if (point.getX() < minX) {
                minX = point.getX();
            }
            if (point.getY() < minY) {
                minY = point.getY();
            }
        }
        return new Point(minX, minY);
    }

    /**
     * Mirror of min; an empty list gives (-Infinity, -Infinity).
     */
    public static Point max(List<Point> points) {
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (Point point : points) {
            if (point.getX() > maxX) {
                maxX = point.getX();
            }
            if (point.getY() > maxY) {
                maxY = point.getY();
            }
        }
        return new Point(maxX, maxY);
    }

    public static boolean isUiThread() {
        return mDelegate.isUiThread();
    }

    /**
     * Only logs a warning with a stack trace; execution continues on the current thread.
     */
    public static void assertUiThread() {
        if (!isUiThread()) {
            Log.w(Globals.LOG_ID, "Expected to run on the UI thread, but thread is: " + Thread.currentThread().getName(), new Exception("stack"));
        }
    }

    public static void assertBackgroundThread() {
        if (isUiThread()) {
            Log.w(Globals.LOG_ID, "Expected to run on a background thread (not the UI thread)", new Exception("stack"));
        }
    }

    public static Executor getUiExecutor() {
        return mUiExecutor;
    }

    public static Executor getBackgroundExecutor() {
        return mBackgroundExecutor;
    }

    /**
     * Writes the set as a JSON array string in the set's iteration order; decodeStringSet reverses
     * it.
     */
    public static String encodeStringSet(Set<String> values) {
        if (values == null) {
            throw new NullPointerException("values is null");
        }
        return new JSONArray(values).toString();
    }

    public static Set<String> decodeStringSet(String encodedValues) throws Exception {
        if (encodedValues == null) {
            throw new NullPointerException("encodedValues is null");
        }

        try {
            JSONArray list = new JSONArray(encodedValues);
            int count = list.length();

            // Duplicate entries in the array collapse into one set element.
            Set<String> values = new HashSet<String>(count);

            for (int i = 0; i < count; i++) {
                values.add(list.getString(i));
            }
            return values;
        } catch (JSONException e) {
            // JSON errors are rethrown as a plain Exception that carries the input text.
            throw new Exception("Parsing string set failed: '" + encodedValues + "'");
        }
    }

    /**
     * Decodes delta-encoded coordinate pairs from <code>reader</code> and stores minX, maxX, minY, maxY
     * (scaled by {@link #DELTA_ENCODING_FACTOR}) in <code>result</code>.
     * Returns false if the input is malformed or contains no coordinate pair.
     */
    public static boolean fillMinXMaxXMinYMaxY(ValueReader reader, double[] result) {
        // ValueReader.DONE marks the end of the input
        int ch = reader.getNextChar();

        // first stays true until one full X/Y pair has been read; that pair seeds the minimum and
        // maximum.
        boolean first = true;
        int varX = 0;
        int minX = 0;
        int maxX = 0;
        int varY = 0;
        int minY = 0;
        int maxY = 0;
        // The sign state carries over between deltas: each letter above 'J' flips it, and later
        // deltas keep that direction until the next flip.
        boolean negX = false;
        boolean negY = false;

        while (ch != ValueReader.DONE) {
            int next = reader.getNextChar();

            // The letter gives the leading digit: 'A'..'J' stand for 0..9 without a flip, 'K'..'S'
            // for 1..9 with a flip, and following digits extend the number in base ten. Example
            // "B3C4": 'B' and '3' give X 13, then 'C' and '4' give Y 24.
            if ('A' <= ch && ch <= 'S') { // starts an X delta
                boolean flipsSign = 'J' < ch; // letters above 'J' flip the sign
                int val = ch - (flipsSign ? 'J' : 'A');
                while (next != ValueReader.DONE && '0' <= next && next <= '9') { // following digits
                    val = val * 10 + (next - '0');
                    next = reader.getNextChar();
                }

                if (flipsSign) {
                    negX = !negX;
                }
                if (negX) {
                    val = -val;
                }
                varX += val;
                // An X delta at the end of input has no Y partner, so the input is rejected.
                if (next == ValueReader.DONE) {
                    return false;
                }
                // Reads one char past the Y letter; after the Y digit loop, ch holds the first
                // unconsumed char and drives the next iteration.
                ch = reader.getNextChar();

                // The X delta must be followed directly by a letter that starts the Y delta;
                // anything else rejects the input.
                if ('A' <= next && next <= 'S') { // starts a Y delta
                    flipsSign = 'J' < next; // letters above 'J' flip the sign
                    val = next - (flipsSign ? 'J' : 'A');
                    while (ch != ValueReader.DONE && '0' <= ch && ch <= '9') { // following digits
                        val = val * 10 + (ch - '0');
                        ch = reader.getNextChar();
                    }
                    if (flipsSign) {
                        negY = !negY;
                    }
                    if (negY) {
                        val = -val;
                    }
                    varY += val;
                    if (first) {
                        first = false;
                        minX = maxX = varX;
                        minY = maxY = varY;
                    } else {
                        // Continuing "B3C4" with "LA": 'L' flips X's sign and gives -2, so X
                        // becomes 11 and minX becomes 11; 'A' adds 0 to Y, leaving 24. Output:
                        // 1.1, 1.3, 2.4, 2.4.
                        if (varX < minX) {
                            minX = varX;
                        } else if (varX > maxX) {
                            maxX = varX;
                        }
                        // else-if is enough because the minimum never exceeds the maximum, so a
                        // new minimum cannot also be a new maximum.
                        if (varY < minY) {
                            minY = varY;
                        } else if (varY > maxY) {
                            maxY = varY;
                        }
                    }
                } else {
                    return false;
                }
            } else {
                // Characters that do not start an X delta are skipped.
                ch = next;
            }
        }
        if (first) {
            return false;
        } else {
            // result holds minX, maxX, minY, maxY in that order and needs at least four slots.
            result[0] = minX / DELTA_ENCODING_FACTOR;
            result[1] = maxX / DELTA_ENCODING_FACTOR;
            result[2] = minY / DELTA_ENCODING_FACTOR;
            result[3] = maxY / DELTA_ENCODING_FACTOR;
            return true;
        }
    }
}
