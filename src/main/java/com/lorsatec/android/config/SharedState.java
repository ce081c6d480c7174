package com.lorsatec.android.config;

/**
 * Process-wide switches shared by all modules.
 */
public final class SharedState {
    /** Debug logging on: set from the feature switches and the config screen. */
    public static boolean debugEnabled = false;
    /** Compile-time debug code paths. */
    public static final boolean __DEBUG = false;

    private SharedState() {
    }
}
