// Stand-in for the RD SDK ReconnectManager: the live reconnect timeout and attempt bookkeeping.
// Live pushing is not available here (the licence refuses it), so reconnect always gives up (-1).
package com.rd.recorder;

public class ReconnectManager {
    private static int timeout = 30000;
    private static int attempts;

    public static void setTimeout(int timeoutMs) {
        timeout = timeoutMs;
    }

    public static int getTimeout() {
        return timeout;
    }

    public static void reset() {
        attempts = 0;
    }

    /** Returns -1: no push connection can be made again. */
    public static int reconnect() {
        attempts++;
        return -1;
    }
}
