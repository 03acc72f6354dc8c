// Stand-in for the RD SDK recorder listener: a callback that also hears about reconnections.
package com.rd.recorder;

public interface IRecorderListener {
    void onReconnection(int result, String info);
}
