/*
 * For each broadcast, starts a new named thread that opens the database and sends NS.WakeUpCmd to
 * NotificationService, which calls handleWakeUpEvent once the manager runs. Any Throwable is
 * swallowed.
 */
package com.ixlevan.android.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixlevan.android.provider.RCMProviderBase;

import java.util.concurrent.atomic.AtomicInteger;

public class PubNubWakeUpReceiver extends BroadcastReceiver {
    /**
     * Gives each thread a distinct name suffix, starting at 1.
     */
    private static final AtomicInteger threadCounter = new AtomicInteger();

    @Override public void onReceive(final Context context, Intent intent) {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    RCMProviderBase.openDatabase();
                    NotificationService.sendCommand(context, "NS.WakeUpCmd");
                } catch (Throwable th) {}
            }
        }, "[RC]PubNubWakeUpReceiver-thread-" + threadCounter.incrementAndGet()).start();
    }
}
