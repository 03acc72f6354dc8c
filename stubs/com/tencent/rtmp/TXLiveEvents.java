// Stand-in for Tencent LiteAV: posts the events that follow a call to the listeners on the main thread (no class of
// the real SDK; the stand-in plays and pushes nothing).
package com.tencent.rtmp;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

final class TXLiveEvents {
    private TXLiveEvents() {
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static Bundle bundle(String msg) {
        Bundle b = new Bundle();
        b.putString("EVT_MSG", msg);
        b.putLong("EVT_TIME", System.currentTimeMillis());
        return b;
    }
}
