/*
 * Checked exception for app errors, offering the four standard combinations of message and cause.
 */
package com.ixlevan.android.utils.reporting;

public class AppException extends Exception {
    public AppException() {
    }

    public AppException(String detailMessage) {
        super(detailMessage);
    }

    public AppException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public AppException(Throwable throwable) {
        super(throwable);
    }
}
