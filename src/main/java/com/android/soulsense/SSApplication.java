package com.android.soulsense;

import android.content.Context;

import com.android.soulsense.base.BaseApplication;
import com.android.soulsense.helpers.ForegroundTracker;
import com.rd.vecore.RdVECore;
import com.rd.vecore.exception.InitializeException;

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
        try {
            // The video SDK: its licence check decides what it may do.
            RdVECore.initialize(this, getFilesDir().getAbsolutePath(), "YOUR_RDVECORE_APP_KEY", "YOUR_RDVECORE_APP_SECRET", false);
        } catch (InitializeException e) {
            e.printStackTrace();
        }
    }

    public boolean getInForeground() {
        return inForeground;
    }

    public void setInForeground(boolean inForeground) {
        this.inForeground = inForeground;
    }
}
