/*
 * Handles install broadcasts by logging the referrer extra and passing the same intent to a new
 * GetJarTrackingReceiver. Anything that receiver throws is logged with its stack trace instead of
 * failing the broadcast handling.
 */
package com.ixlevan.android.statistics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorsatec.android.logging.Logger3;

import getjar.android.sdk.GetJarTrackingReceiver;

public class InstallTrackingReceiver extends BroadcastReceiver {

    private static String logTag = "[RC]" + InstallTrackingReceiver.class.getSimpleName();

    /**
     * Logs the install referrer and forwards the intent to the GetJar tracking receiver.
     * 
     * @param context
     * @param intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives null, which is logged as "null".
        String referrer = intent.getStringExtra("referrer");

        Logger3.verbose(logTag, "onReceive referrer = " + referrer);
        {
            Logger3.verbose(logTag, "GetJar agent enabled");

            try {
                new GetJarTrackingReceiver().onReceive(context, intent);
            } catch (Throwable ex) {
                Logger3.errorWithStack(logTag, "Exception when processing getJar install tracking.", ex);
            }
        }
    }
}
