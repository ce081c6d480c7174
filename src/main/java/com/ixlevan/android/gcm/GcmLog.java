/*
 * Sends error messages to Logger3 under a tag prefixed with "GCMLog "; debug calls produce no
 * output.
 */
package com.ixlevan.android.gcm;

import com.lorsatec.android.logging.Logger3;

public class GcmLog {

    // Debug output is disabled
    public static void logDebug(String tag, String msg) {
    }

    public static void logError(String tag, String msg) {
        Logger3.error("GCMLog " + tag, msg);
    }
}
