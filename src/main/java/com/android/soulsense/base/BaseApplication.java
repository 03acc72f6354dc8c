/*
 * Publishes the application object through a static field, which is set when onCreate runs.
 */
package com.android.soulsense.base;

import android.app.Application;

public class BaseApplication extends Application {
    public static  BaseApplication instance;
    @Override
    public void onCreate() {
        super.onCreate();
        instance =this;
    }

}
