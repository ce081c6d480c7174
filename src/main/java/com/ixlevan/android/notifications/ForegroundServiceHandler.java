/*
 * Puts starts and stops of a foreground service in order through a four-state machine, fed by the
 * service's own calls to onStartForegroundFinished and onDestroyed. Each executed start stamps its
 * intent with an increasing count, and only the finish callback carrying the latest count moves
 * the state to ACTIVE. A new start drops any pending stop, and a stop drops every queued start.
 */
package com.ixlevan.android.notifications;

import android.content.Context;
import android.content.Intent;

import com.lorsatec.android.logging.Logger3;

import java.util.ArrayList;
import java.util.List;

/**
 * Orders foreground service starts and stops. Starts made while STOPPING wait for onDestroyed; a
 * stop made while STARTING waits for onStartForegroundFinished.
 */
public class ForegroundServiceHandler {

    private enum ServiceState {
        DESTROY,
        STARTING,
        ACTIVE,
        STOPPING
    }

    private final Context appContext;
    private final String tag;
    private final String startNumberKey = "starting_number";

    private List<Intent> pendingStartIntents = new ArrayList<Intent>();
    private Intent pendingStopIntent;
    private ServiceState state = ServiceState.DESTROY;
    private int startCount = 0;

    public ForegroundServiceHandler(Context context, String tag) {
        this.appContext = context.getApplicationContext();
        this.tag = "ForegroundServiceHandler(" + tag + ")";
        Logger3.info(this.tag, "ForegroundServiceHandler initialed");
    }

    public void onStartForegroundFinished(final Intent intent) {
        if (null == intent) {
            Logger3.info(tag, "onStartForegroundFinished(), intent==null");
            return;
        }
        int startCounterInIntent = intent.getIntExtra(startNumberKey, -1);
        Logger3.info(tag, "onStartForegroundFinished startNumber: " + startCounterInIntent);
        // Example: two starts in a row stamp 1 and 2; the finish for 1 arrives while startCount is
        // 2 and is ignored, so the state stays STARTING until the finish for 2.
        if (startCounterInIntent == startCount) {
            state = ServiceState.ACTIVE;
            // Runs the stop that was deferred while STARTING; stopService clears this field before
            // it acts.
            if (null != pendingStopIntent) {
                stopService(pendingStopIntent);
            }
        }
    }

    public void onDestroyed() {
        Logger3.info(tag, "onDestroyed mPendingStartIntents size: " + pendingStartIntents.size());
        // execute pending starts
        state = ServiceState.DESTROY;
        for (int i = 0; i < pendingStartIntents.size(); i++) {
            // Each queued intent is started with its own count, so only the last one's finish
            // makes the state ACTIVE.
            startForegroundService(pendingStartIntents.get(i));
        }
        pendingStartIntents.clear();
    }

    public void startForegroundService(Intent intent) {
        if (null == intent) {
            Logger3.info(tag, "startForegroundService(), intent==null");
            return;
        }
        // A start cancels a stop that was waiting for the service to become ACTIVE.
        pendingStopIntent = null;
        if (state == ServiceState.STOPPING) {
            Logger3.info(tag, "pending startService(), Service State: " + state);
            pendingStartIntents.add(intent);
        } else {
            // Incremented before stamping, so the first stamped count is 1 and the default of -1
            // read back from an intent never matches.
            startCount++;
            Logger3.info(tag, "execute startService(), Service State: " + state + " startCount: " + startCount);
            intent.putExtra(startNumberKey, startCount);
            appContext.startForegroundService(intent);
            // Any state other than STOPPING, including ACTIVE and STARTING, starts again and goes
            // back to STARTING.
            state = ServiceState.STARTING;
        }
    }

    public void stopService(final Intent pendingStopIntent) {
        if (null == pendingStopIntent) {
            Logger3.info(tag, "stopService(), intent == null");
            return;
        }
        // A stop discards every start that was waiting for the previous service to be destroyed.
        pendingStartIntents.clear();
        this.pendingStopIntent = null;
        switch (state) {
            case ACTIVE:
                Logger3.info(tag, "execute stopService(), Service State: " + state);
                state = ServiceState.STOPPING;
                appContext.stopService(pendingStopIntent);
                break;
            case STARTING:
                Logger3.info(tag, "stopService(), will do after Service is ACTIVE Service State: " + state);
                this.pendingStopIntent = pendingStopIntent;
                break;
            // DESTROY and STOPPING leave the state unchanged.
            default:
                Logger3.info(tag, "ignore stopService(), Service State: " + state);
                break;
        }
    }
}
