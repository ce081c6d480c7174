/*
 * For each broadcast, starts a new named thread that opens the database and sends
 * NS.TEST_RENEW_SUBSCRIPTION, which NotificationService turns into an immediate poll. Any failure
 * is logged with its stack trace.
 */
package com.ixlevan.android.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.provider.RCMProviderBase;

import java.util.concurrent.atomic.AtomicInteger;

public class PlatformRenewSubscriptionReceiver extends BroadcastReceiver {
    /**
     * Gives each thread a distinct name suffix, starting at 1.
     */
    private static final AtomicInteger threadCounter = new AtomicInteger();

    @Override public void onReceive(final Context context, Intent intent) {
        // The work runs on its own thread, so onReceive returns at once.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    RCMProviderBase.openDatabase();
                    NotificationService.sendCommand(context, "NS.TEST_RENEW_SUBSCRIPTION");
                } catch (Throwable th) {
                    Logger3.errorWithStack("[RC]PlatformRenewSubscriptionReceiver", "Try renew subscription.", th);
                }
            }
        }, "[RC]PlatformRenewSubscriptionReceiver-thread-" + threadCounter.incrementAndGet()).start();
    }
}
