/*
 * Collects named lap timings in wall-clock milliseconds. The constructor starts the clock, and
 * each addPoint records the time since the last start along with the calling thread, adds it to
 * the total and restarts the clock. getResult joins the title, the total and the laps into one
 * multi-line string.
 */
package com.js.kamobil.util;

import com.js.kamobil.Util;

import java.util.ArrayList;

public class Profiler {

    private long measureStartTime;
    private ArrayList<String> measureList = new ArrayList<String>();
    private long overallDuration;
    private String mTitle;

    public Profiler(String title) {
        mTitle = title;
        startMeasure();
    }

    public void startMeasure() {
        measureStartTime = System.currentTimeMillis();
    }

    /**
     * Time between the previous lap and a manual startMeasure call is left out of the total.
     */
    public synchronized void addPoint(String title) {
        long duration = System.currentTimeMillis() - measureStartTime;
        String threadInfo = Util.isUiThread() ? "UI thread" : "BG thread " + Thread.currentThread().getName();
        measureList.add(title + " (" + duration + " ms on " + threadInfo + ")");
        overallDuration += duration;
        startMeasure();
    }

    public synchronized String getResult() {
        StringBuilder b = new StringBuilder();
        b.append(mTitle + " took " + overallDuration + " ms:");
        for (String measure : measureList) {
            b.append("\n  " + measure);
        }
        return b.toString();
    }

    public long getOverallDuration() {
        return overallDuration;
    }
}
