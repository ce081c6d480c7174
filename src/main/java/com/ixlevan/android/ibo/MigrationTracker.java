package com.ixlevan.android.ibo;

import android.os.SystemClock;

import com.lorsatec.android.logging.Logger3;

/**
 * Times the move of a login from the temporary database to the user's own one: start() when the
 * move begins, finish() when the session is authorized, which logs the time it took.
 */
public class MigrationTracker {

    private static long startTime;

    public static void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    /** Without a start() before it, nothing is logged. */
    public static void finish() {
        if (startTime > 0) {
            Logger3.info("[RC]MigrationTracker", "migration took " + (SystemClock.elapsedRealtime() - startTime) + " ms");
            startTime = 0;
        }
    }
}
