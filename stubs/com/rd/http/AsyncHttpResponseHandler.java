// Stand-in for the RD SDK HTTP response handler: callbacks delivered on the given Looper.
package com.rd.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AsyncHttpResponseHandler {
    private final Handler handler;

    public AsyncHttpResponseHandler(Looper looper) {
        this.handler = new Handler(looper == null ? Looper.getMainLooper() : looper);
    }

    public void onSuccess(String content) {
    }

    public void onFailure(Throwable error, String content) {
        Log.w("AsyncHttpResponseHandler", "request failed: " + error);
    }

    public void sendFailureMessage(final Throwable error, final String content) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onFailure(error, content);
            }
        });
    }
}
