/*
 * Checked exception that pairs a message with the underlying cause.
 */
package com.android.soulsense.mixvideo.api.error;

public class ApiException extends Exception {

    public ApiException(final String detailMessage, final Throwable throwable) {
        super(detailMessage, throwable);
    }

}
