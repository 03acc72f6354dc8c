/*
 * Creates one observer when the class initializes and registers it with the instance returned by
 * AppStateSubject.getInstance(); its update callback ignores every notification, so that
 * registration is all the class does.
 */
package com.android.soulsense.util;

import com.android.soulsense.im.event.AppStateSubject;

import java.util.Observable;
import java.util.Observer;

public class AppStateObserver implements Observer {
    private static final String TAG = AppStateObserver.class.getSimpleName();
    private static int instanceCount = 0;
    private static AppStateObserver instance = new AppStateObserver();
    private final int state = 1;

    private AppStateObserver() {
        AppStateSubject.getInstance().addObserver(this);
    }

    public static AppStateObserver getInstance() {
        return instance;
    }

    @Override
    public void update(Observable observable, Object data) {
    }
}
