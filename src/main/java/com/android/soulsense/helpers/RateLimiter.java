/*
 * A fixed-window limiter that allows up to maxCount calls within each window of periodSeconds,
 * with a new window starting at the first call after the old one expires. configure resets the
 * window; before it is called maxCount is 0, so every call is refused.
 */
package com.android.soulsense.helpers;

public class RateLimiter {
    private int maxCount = 0;       // 最大的调用次数
    private int periodSeconds = 0;  // 时间段
    private int count = 0;          // 已经调用的次数
    private long windowStart = 0;   // 计时的初始时间

    public void configure(int maxCount, int periodSeconds) {
        this.maxCount = maxCount;
        this.periodSeconds = periodSeconds;
        count = 0;
        windowStart = 0;
    }

    public boolean tryAcquire() {
        boolean ok = false;             // 是否允许执行
        long now = System.currentTimeMillis();
        // A windowStart of 0 means no window is open. With maxCount 3 and a 10-second period,
        // calls at 0, 1 and 2 s pass and a fourth at 3 s is refused until more than 10000 ms have
        // passed since the first.
        if (windowStart == 0 || now - windowStart > periodSeconds * 1000) {
            windowStart = now;
            count = 0;                  // 超过计时周期
        }
        if (count < maxCount) {
            count += 1;
            ok = true;
        }
        return ok;
    }
}
