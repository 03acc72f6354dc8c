/*
 * A single lifecycle callback tracks whether any activity is in the foreground. A resume sets
 * resumed and cancels any pending check; a pause schedules a check 500 ms later that clears
 * resumed only if no resume came in between. Moving from one activity to another, with a pause and
 * then a resume within 500 ms, is therefore never reported as going to the background. State
 * changes only after register has been called, and isForeground is false until the first resume.
 */
package com.android.soulsense.helpers;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

/**
 * 监听Activity生命周期，判断应用是否在前台
 * isForeground() 为true在前台
 * false在后台
 */

public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
    /** Static Singleton Instance **/
    private static ForegroundTracker instance = new ForegroundTracker();
    private static String tag = ForegroundTracker.class.getSimpleName();

    /** Register this as a lifecycle callback **/
    public static void register(Application application) {
        application.registerActivityLifecycleCallbacks(instance);
    }

    /** Singleton private constructor **/
    private ForegroundTracker() {}

    /** Public Singleton Accessor **/
    public static ForegroundTracker getInstance() {
        return instance;
    }

    /**
     * Grace period between a pause and the background check.
     */
    private final int delayMillis = 500;
    private boolean resumed = false;
    /**
     * Starts true so that no activity counts as active before the first resume.
     */
    private boolean paused = true;
    private Runnable pendingBackgroundCheck;
    /**
     * new Handler() binds to the Looper of the thread that first initializes this class, so that
     * thread needs a Looper, usually the main thread.
     */
    private Handler handler = new Handler();

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Do nothing
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Do nothing
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // Do nothing
    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused = true;
        // Defer the background check so that a following resume can cancel it
        if (pendingBackgroundCheck != null) handler.removeCallbacks(pendingBackgroundCheck);
        // The runnable is stored as it is posted so a later pause or resume can remove it.
        handler.postDelayed(pendingBackgroundCheck = new Runnable() {
            @Override
            public void run() {
                // Pause at t=0 with no resume by t=500 leaves both flags true, so resumed is
                // cleared; a resume in between would have removed this runnable already.
                if (resumed && paused) {
                    resumed = false;
                    Log.i(tag, "went background");
                } else {
                    Log.i(tag, "still foreground");
                }
            }
        }, delayMillis);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
        resumed = true;
        if (pendingBackgroundCheck != null) handler.removeCallbacks(pendingBackgroundCheck);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Do nothing

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Do nothing
    }

    public boolean isForeground() { return resumed; }
}
