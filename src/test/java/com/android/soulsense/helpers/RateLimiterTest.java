/*
 * Checks that a limiter configured with (2, 1) grants two acquisitions, refuses the third, and
 * grants again once 1.1 s have passed.
 */
package com.android.soulsense.helpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RateLimiterTest {
    @Test
    public void allowsMaxCountPerWindowThenRefusesUntilTheWindowEnds() throws Exception {
        RateLimiter limiter = new RateLimiter();
        limiter.configure(2, 1);
        assertTrue(limiter.tryAcquire());
        assertTrue(limiter.tryAcquire());
        assertFalse(limiter.tryAcquire());
        Thread.sleep(1100);
        assertTrue(limiter.tryAcquire());
    }
}
