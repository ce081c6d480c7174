/*
 * Broadcast receiver that, on each alarm, starts a new named background thread which opens the
 * database and passes event code 4 to the CallLogPollPolicy singleton.
 */
package com.ixlevan.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.provider.RCMProviderBase;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * This receiver handles periodic account state polling
 *
 */
public class CallLogRepeatingAlarmReceiver extends BroadcastReceiver {
    /**
     * Static, so thread names are numbered across all instances, starting at 1.
     */
    private final static AtomicInteger threadCounter = new AtomicInteger();

    @Override
    public void onReceive(final Context context, Intent intent) {
        Logger3.info(
                "[RC]CallLogRepeatingAlarmReceiver",
                "onReceive(). Get account state polling timer expired"
        );
        // Database access and policy handling run off the main thread, so onReceive returns right
        // after starting the thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // open database
                RCMProviderBase.openDatabase();

                CallLogPollPolicy pollingPolicy = CallLogPollPolicy.getInstance(context);
                pollingPolicy.handleEvent(context, 4);
            }
        }, "[RC]CallLogRepeatingAlarmReceiver-thread-" + threadCounter.incrementAndGet()).start();
    }
}
