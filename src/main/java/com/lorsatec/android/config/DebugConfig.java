/*
 * Being static final false, any if (DEBUG) block is left out at compile time.
 */
package com.lorsatec.android.config;

/**
 * Compile-time debug switch.
 */
public final class DebugConfig {
    public static final boolean DEBUG = false;

    private DebugConfig() {
    }
}
