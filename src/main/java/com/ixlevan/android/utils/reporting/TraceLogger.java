package com.ixlevan.android.utils.reporting;

/**
 * Final holder for a single static trace entry point.
 */
public final class TraceLogger {

    /**
     * Trace output is disabled; the message is ignored.
     */
    public static void trace(final String traceMessage) {
    }
}
