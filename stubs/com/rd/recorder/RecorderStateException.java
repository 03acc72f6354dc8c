// Stand-in for the RD SDK RecorderStateException: a recorder refusal with its result code (a
// RemoteException, as the in-tree RecorderManager throws it where RemoteException is declared).
package com.rd.recorder;

import android.os.RemoteException;

public class RecorderStateException extends RemoteException {
    private final int result;

    public RecorderStateException(String message) {
        this(-1, message);
    }

    public RecorderStateException(int result, String message) {
        super(message);
        this.result = result;
    }

    public int getResult() {
        return result;
    }
}
