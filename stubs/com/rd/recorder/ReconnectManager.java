// Stand-in for the RD SDK ReconnectManager: reconnect timeout bookkeeping.
package com.rd.recorder;

public class ReconnectManager {
}
