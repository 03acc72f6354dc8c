/*
 * Counts down against an end time on the elapsed-realtime clock and shows the rounded-up time left
 * as mm:ss. start fixes the end time and posts a main-thread runnable. Every 100 ms the runnable
 * recomputes the time left, updates the text and calls dispatchTick, until the time reaches zero
 * and it calls dispatchEnd. pause and stop save the time left and cancel the runnable, and resume
 * restarts from the saved time. Subclasses hook in through the two dispatch methods.
 */
package com.android.soulsense.custom.countdown;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows the time left as mm:ss and counts it down. start, pause, resume, stop, and an end
 * listener; updateTime only changes the shown time.
 */
public class CountdownView extends TextView {

    /**
     * Called when the countdown reaches zero. The callers implement one of the two names.
     */
    public interface CountdownEndListener {
        /**
         * Both methods default to doing nothing, so an implementer overrides only the one it uses;
         * dispatchEnd calls both.
         */
        default void onCountdownEnd(CountdownView cv) {
        }

        default void onEnd(CountdownView cv) {
        }
    }

    /**
     * Called every interval while the countdown runs, with the milliseconds left.
     */
    public interface CountdownIntervalListener {
        void onInterval(CountdownView cv, long remainTime);
    }

    /**
     * Refresh period of the running countdown, in milliseconds.
     */
    private static final long TICK = 100L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long remainTime;
    /**
     * Deadline on SystemClock.elapsedRealtime, which keeps counting through deep sleep, so the
     * time left stays correct even when ticks are delayed.
     */
    private long endTime;
    private boolean running;
    private CountdownEndListener endListener;
    private CountdownIntervalListener intervalListener;
    private long interval;
    private long lastIntervalTime;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            // Each tick recomputes the time left from the deadline rather than subtracting a fixed
            // step, so late callbacks do not make the count drift.
            long left = endTime - SystemClock.elapsedRealtime();
            if (left <= 0) {
                running = false;
                remainTime = 0;
                updateShow(0);
                dispatchEnd();
                return;
            }
            remainTime = left;
            updateShow(left);
            dispatchTick(left);
            // A listener called from dispatchTick may have paused or stopped the countdown; in
            // that case no further tick is posted.
            if (running) {
                // Waits at most the time left, so the final tick lands at the deadline rather than
                // up to 100 ms after it; with 40 ms left it waits 40 ms.
                handler.postDelayed(this, Math.min(TICK, left));
            }
        }
    };

    public CountdownView(Context context) {
        this(context, null);
    }

    public CountdownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountdownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setGravity(Gravity.CENTER);
        updateShow(0);
    }

    /**
     * Starts counting down from ms.
     */
    public void start(long ms) {
        // Drops any pending tick first, so a restart does not leave two posts of the runnable
        // counting.
        handler.removeCallbacks(tick);
        // A zero or negative duration does nothing beyond cancelling the pending tick.
        if (ms <= 0) {
            return;
        }
        remainTime = ms;
        endTime = SystemClock.elapsedRealtime() + ms;
        // Interval listeners measure from the starting time.
        lastIntervalTime = ms;
        running = true;
        updateShow(ms);
        handler.postDelayed(tick, Math.min(TICK, ms));
    }

    public void pause() {
        if (running) {
            // Clamped at zero in case the deadline passed before a final tick ran.
            remainTime = Math.max(0, endTime - SystemClock.elapsedRealtime());
            running = false;
        }
        handler.removeCallbacks(tick);
    }

    /**
     * Goes on from the time left at pause.
     */
    public void resume() {
        if (!running && remainTime > 0) {
            // start resets lastIntervalTime to the new duration. Restoring it afterwards keeps
            // interval listeners measuring from their last firing before the pause.
            long last = lastIntervalTime;
            start(remainTime);
            lastIntervalTime = last;
        }
    }

    public void restart() {
        resume();
    }

    public void stop() {
        if (running) {
            remainTime = Math.max(0, endTime - SystemClock.elapsedRealtime());
        }
        running = false;
        handler.removeCallbacks(tick);
    }

    /**
     * Shows ms without running.
     */
    public void updateTime(long ms) {
        remainTime = ms;
        updateShow(ms);
    }

    public void updateShow(long ms) {
        // Rounds up: 61001 ms gives 62 s, shown as 01:02, and 1 ms still shows 00:01. Only 0 shows
        // 00:00.
        long seconds = (ms + 999) / 1000;
        setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
    }

    public long getRemainTime() {
        if (running) {
            return Math.max(0, endTime - SystemClock.elapsedRealtime());
        }
        return remainTime;
    }

    /**
     * Seconds part (0-59) of the time left.
     */
    public int getSecond() {
        // Truncates, unlike the rounded-up display: 61999 ms gives 1 while the text shows 01:02.
        return (int) (getRemainTime() % 60000 / 1000);
    }

    public void setOnCountdownEndListener(CountdownEndListener listener) {
        this.endListener = listener;
    }

    public void setOnCountdownIntervalListener(long interval, CountdownIntervalListener listener) {
        this.interval = interval;
        this.intervalListener = listener;
    }

    /**
     * Called on every tick while running, with the milliseconds left.
     */
    protected void dispatchTick(long left) {
        // Fires once the time left has dropped at least one interval below the last firing. With
        // an interval of 1000 starting from 10000, it fires at the first tick at or below 9000.
        if (intervalListener != null && interval > 0 && lastIntervalTime - left >= interval) {
            lastIntervalTime = left;
            intervalListener.onInterval(this, left);
        }
    }

    /**
     * Called once when the time is up.
     */
    protected void dispatchEnd() {
        if (endListener != null) {
            endListener.onCountdownEnd(this);
            // Both names are called, so an implementer that overrides both gets two calls.
            endListener.onEnd(this);
        }
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // After a reattach the countdown catches up at once, instead of waiting for a tick that
        // detaching cancelled. Time spent detached still counts because the deadline is fixed, and
        // if the deadline has already passed, this tick ends the countdown.
        if (running) {
            handler.removeCallbacks(tick);
            handler.post(tick);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels ticks while detached but leaves running as it is, so onAttachedToWindow can pick
        // them up again.
        handler.removeCallbacks(tick);
    }
}
