package com.android.soulsense.im.login;

import android.content.Context;

/**
 * Called with the log level before each IM login, where other screens call ImInitHelper.init.
 */
public class ErrorReporter {

    public static void init(Context context, int logLevel) {
        ImInitHelper.init(context, logLevel);
    }
}
