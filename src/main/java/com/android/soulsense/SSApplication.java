package com.android.soulsense;

import android.content.Context;

import com.android.soulsense.base.BaseApplication;
import com.android.soulsense.helpers.ForegroundTracker;

public class SSApplication extends BaseApplication {
    /** The user accepted playback on a mobile network (util/ActivityLauncher). */
    private boolean inForeground;

    public static Context getAppContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ForegroundTracker.register(this);
    }

    public boolean getInForeground() {
        return inForeground;
    }

    public void setInForeground(boolean inForeground) {
        this.inForeground = inForeground;
    }
}
