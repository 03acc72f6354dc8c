// Stand-in for the RD SDK on-screen-display builder: the overlay drawn into recordings.
package com.rd.recorder;

import android.content.Context;

public class OSDBuilder {
    private final Context context;

    public OSDBuilder(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
