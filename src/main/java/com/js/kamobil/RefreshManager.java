package com.js.kamobil;

import android.os.Handler;

import java.util.HashMap;

/**
 * Simple refresh manager. Maintains timers for all registered views to periodically refresh their contents.
 * The RefreshManager can be paused and resumed for any refresh client individually, as well as globally.
 */
public class RefreshManager {
    
    /**
     * Holds the timing state of one registered runnable.
     */
    private class RefreshHandler {
        
        /**
         * null means timing starts fresh at the next timer start.
         */
        private Long mLastRefresh = null;
        private Runnable mTargetRunnable;
        private Runnable mTimer;
        private long mInterval = 0;
        /**
         * mInterval 0 marks a handler that was never started; it starts paused.
         */
        private boolean mPaused = true;
        private boolean mForce = false;
        
        public RefreshHandler(Runnable targetRunnable) {
            mTargetRunnable = targetRunnable;
            
            // Construct a timer that checks other criteria and then runs the target runnable
            mTimer = new Runnable() {

                @Override
                public void run() {
                    // The next post is made before running the target, so the period is measured
                    // from the start of each refresh, not from its end.
                    if (!mPaused && !mAllPaused) {
                        // Timer has run out and both the individual and the global pause state are fine
                        mLastRefresh = Long.valueOf(System.currentTimeMillis());
                        mHandler.postDelayed(mTimer, mInterval);
                        mTargetRunnable.run();
                    }
                }
                
            };
        }
        
        /**
         * Starts a refresh timer with a fixed <code>interval</code>.
         * @param interval The interval to set the refresh timer
         * @param immediate Should the refresh timer start the child immediatey with the first refresh?
         */
        public void start(long interval, boolean immediate) {
            // The interval must be positive; 0 is also the "never started" marker checked by
            // resume and resumeAll.
            if (interval <= 0) {
                throw new IllegalArgumentException("Illegal refresh interval: " + interval);
            }
            
            // Cancelling first ensures repeated starts never leave a stale post of mTimer behind.
            cancelTimer();
            mPaused = false;
            mInterval = interval;
            
            // An immediate start runs the target below, so a pending force is cleared to avoid a
            // second run right away.
            if (immediate) {
                mLastRefresh = null;
                mForce = false;
            }
            
            // During global pause no timer is posted. The current time is recorded so the wait
            // after resumeAll is measured from now.
            if (mAllPaused) {
                // Global pause is active
                if (mLastRefresh == null) {
                    mLastRefresh = Long.valueOf(System.currentTimeMillis());
                }
            } else {
                startTimer();
            }
            if (immediate) {
                // This also runs during a global pause.
                mTargetRunnable.run();
            }
        }
        
        /**
         * Pauses the individual refresh timer for the child.
         */
        public void pause() {
            mPaused = true;
            cancelTimer();
        }
        
        /**
         * Resumes the individual refresh timer for the child, using the last remembered <code>mInterval</code>.
         * This might be paused from a previous call to {@link #pause()}, or by the global pause state.
         */
        public void resume() {
            if (mInterval > 0) {
                // Previously started
                start(mInterval, false);
            }
        }
        
        /**
         * Forces an instant refresh at the next {@link #resume()} call.
         */
        public void forceRefreshOnNextResume() {
            // The flag is honoured by the next startTimer, which comes from resume, resumeAll or a
            // non-immediate start.
            mForce = true;
        }
        
        /**
         * Called when the global pause state is set to paused.
         * Pauses this refresh handler no matter what state it was in before.
         */
        public void pauseAll() {
            // mPaused is left untouched so resumeAll can tell whether this handler was
            // individually paused.
            cancelTimer();
        }
        
        /**
         * Called when the global pause state is removed.
         * Resumes this refresh handler if it wasn't paused before {@link #pauseAll()} was called.
         */
        public void resumeAll() {
            if (mInterval > 0 && !mPaused) {
                // Previously started and not paused
                start(mInterval, false);
            }
        }
        
        /**
         * Sets the actual timer and remembers the time at which the next refresh is expected to get posted.
         * In between we let the thread wait a specific amount of time until we re-check if a refresh is neccessary.
         */
        private void startTimer() {
            long timestamp = System.currentTimeMillis();
            if (mLastRefresh == null) {
                mLastRefresh = Long.valueOf(timestamp);
            }
            // For example, with an interval of 60000 and the last refresh 45000 ms ago, the wait
            // is 15000 ms.
            long sleep = mInterval - (timestamp - mLastRefresh);
            if (sleep <= 0 || mForce) {
                mForce = false;
                mLastRefresh = Long.valueOf(timestamp);
                mHandler.postDelayed(mTimer, mInterval);
                mTargetRunnable.run();
            } else {
                // The wait can exceed the interval only when the wall clock moved backwards since
                // mLastRefresh.
                if (sleep > mInterval) {
                    // sleep interval must be less/equal mIntervall
                    sleep = mInterval;
                }
                mHandler.postDelayed(mTimer, sleep);
            }
        }
        
        /**
         * Stops the timer.
         */
        private void cancelTimer() {
            mHandler.removeCallbacks(mTimer);
        }
    }
    
    // The handler to execute the refresh on. Runnables are expected to contain their own threadded logic, if neccessary.
    private Handler mHandler = new Handler();
    // A separate RefreshHandler instance for every Runnable that is simultaneously registered
    private HashMap<Runnable, RefreshHandler> mClientMap = new HashMap<Runnable, RefreshHandler>();
    // Whether the RefreshManager is globally paused
    private boolean mAllPaused = false;
    
    /**
     * Re-starting a known runnable keeps its mLastRefresh, so the new interval counts from the
     * previous refresh. Runnables are matched with equals and hashCode.
     */
    public void start(Runnable targetRunnable, long interval, boolean immediate) {
        RefreshHandler clientHandler = mClientMap.get(targetRunnable);
        // An immediate refresh only applies to newly registered runnables
        boolean startImmediately = false;
        if (clientHandler == null) {
            clientHandler = new RefreshHandler(targetRunnable);
            mClientMap.put(targetRunnable, clientHandler);
            if (immediate) {
                startImmediately = true;
            }
        }
        clientHandler.start(interval, startImmediately);
    }
        
    public void pause(Runnable targetRunnable) {
        RefreshHandler clientHandler = mClientMap.get(targetRunnable);
        if (clientHandler != null) {
            clientHandler.pause();
        }
    }
    
    public void resume(Runnable targetRunnable) {
        RefreshHandler clientHandler = mClientMap.get(targetRunnable);
        if (clientHandler != null) {
            clientHandler.resume();
        }
    }
    
    public void forceRefreshOnNextResume(Runnable targetRunnable) {
        RefreshHandler clientHandler = mClientMap.get(targetRunnable);
        if (clientHandler != null) {
            clientHandler.forceRefreshOnNextResume();
        }
    }
    
    public void stop(Runnable targetRunnable) {
        RefreshHandler clientHandler = mClientMap.get(targetRunnable);
        if (clientHandler != null) {
            // The handler is paused before removal so its pending timer post is cancelled.
            clientHandler.pause();
            mClientMap.remove(targetRunnable);
        }
    }
    
    public boolean hasRunnable(Runnable targetRunnable) {
        return mClientMap.containsKey(targetRunnable);
    }
    
    public void pause() {
        // Individual pause states are kept, so resume restores only the handlers that were
        // running.
        mAllPaused = true;
        for (RefreshHandler refreshHandler : mClientMap.values()) {
            refreshHandler.pauseAll();
        }
    }
    
    public void resume() {
        mAllPaused = false;
        for (RefreshHandler refreshHandler : mClientMap.values()) {
            refreshHandler.resumeAll();
        }
    }
}
