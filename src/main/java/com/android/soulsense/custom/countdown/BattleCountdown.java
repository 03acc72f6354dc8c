/*
 * Extends CountdownView with three more kinds of listener fed from its tick and end hooks. Two
 * interval listeners fire whenever the time left has dropped by their interval since they last
 * fired. A seconds listener fires when the whole-second count changes. start resets the
 * bookkeeping for all of them before the base timer begins, and dispatchEnd sends a final zero
 * before calling the end listener.
 */
package com.android.soulsense.custom.countdown;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The battle stage timer: a CountdownView with the battle screens' listener names.
 */
public class BattleCountdown extends CountdownView {

    public interface CountdownEndListener {
        void onCountdownEnd(BattleCountdown countdown);
    }

    public interface TickListener {
        void onTick(BattleCountdown countdown, long millisLeft);
    }

    public interface CountdownTickListener {
        void onTick(BattleCountdown countdown, long millisLeft);
    }

    /**
     * Called about once a second with the whole seconds left.
     */
    public interface OnCountdownTimeListener {
        void onCountdownTick(int secondsLeft);
    }

    private CountdownEndListener battleEndListener;
    private TickListener tickListener;
    private long tickInterval;
    private CountdownTickListener countdownTickListener;
    private long countdownTickInterval;
    private OnCountdownTimeListener timeListener;
    /**
     * Time left when each interval listener last fired, plus the last whole-second count reported;
     * start resets all three.
     */
    private long lastTick;
    private long lastCountdownTick;
    private long lastSecond;

    public BattleCountdown(Context context) {
        super(context);
    }

    public BattleCountdown(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BattleCountdown(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void start(long ms) {
        lastTick = ms;
        lastCountdownTick = ms;
        // Rounds up to whole seconds, so 2500 ms gives 3, matching the base class's mm:ss display.
        lastSecond = (ms + 999) / 1000;
        super.start(ms);
    }

    public void startCountdown(long ms) {
        start(ms);
    }

    /**
     * Stops the timer and drops the listeners.
     */
    public void release() {
        stop();
        battleEndListener = null;
        tickListener = null;
        countdownTickListener = null;
        timeListener = null;
    }

    public void setOnCountdownEndListener(CountdownEndListener listener) {
        this.battleEndListener = listener;
    }

    public void setOnTickListener(long interval, TickListener listener) {
        this.tickInterval = interval;
        this.tickListener = listener;
    }

    public void setOnCountdownIntervalListener(long interval, CountdownTickListener listener) {
        this.countdownTickInterval = interval;
        this.countdownTickListener = listener;
    }

    public void setOnCountdownTimeListener(OnCountdownTimeListener listener) {
        this.timeListener = listener;
    }

    @Override
    protected void dispatchTick(long left) {
        super.dispatchTick(left);
        // Fires once the time left has fallen at least one interval below the last firing. With an
        // interval of 1000 starting from 5000, it fires at the first tick at or below 4000, then
        // measures the next interval from that tick's value.
        if (tickListener != null && tickInterval > 0 && lastTick - left >= tickInterval) {
            lastTick = left;
            tickListener.onTick(this, left);
        }
        if (countdownTickListener != null && countdownTickInterval > 0
                && lastCountdownTick - left >= countdownTickInterval) {
            lastCountdownTick = left;
            countdownTickListener.onTick(this, left);
        }
        // Each new rounded-up count goes to the seconds listener as it changes; for example, 3 is
        // sent at the first tick at or below 3000 ms. A tick that stays within the same second
        // reports nothing.
        long second = (left + 999) / 1000;
        if (second != lastSecond) {
            lastSecond = second;
            if (timeListener != null) {
                timeListener.onCountdownTick((int) second);
            }
        }
    }

    @Override
    protected void dispatchEnd() {
        super.dispatchEnd();
        // Ticks only run while time is left, so their count never reaches 0. Zero is sent here,
        // once, before the end listener is called.
        if (timeListener != null && lastSecond != 0) {
            lastSecond = 0;
            timeListener.onCountdownTick(0);
        }
        if (battleEndListener != null) {
            battleEndListener.onCountdownEnd(this);
        }
    }
}
