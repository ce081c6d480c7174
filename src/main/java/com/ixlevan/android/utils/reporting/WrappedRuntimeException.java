package com.ixlevan.android.utils.reporting;

/**
 * Runtime exception that wraps another exception as its cause.
 */
public class WrappedRuntimeException extends RuntimeException {
    /**
     * Carries a checked exception through code that cannot declare it. The cause must be an
     * Exception, not an Error.
     */
    public WrappedRuntimeException(String detailMessage,
                                   Exception cause) {
        super(detailMessage, cause);
    }
}
