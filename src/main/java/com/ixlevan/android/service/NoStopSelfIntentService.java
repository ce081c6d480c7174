/*
 * Runs each start intent on one background HandlerThread, in arrival order, by queueing it as a
 * message for a Handler bound to that thread's Looper. onCreate must run first, since it creates
 * the thread and the handler that onStart uses. onDestroy quits the looper, which discards queued
 * intents not yet handled. Subclasses do the work in handleIntent and decide when the service
 * stops, because nothing here calls stopSelf.
 */
package com.ixlevan.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.lorsatec.android.logging.Logger3;

/**
 * Works like IntentService, but does not call stopSelf(startId) after each handled intent.
 */

public abstract class NoStopSelfIntentService extends Service {
    private final String serviceName;
    private volatile Looper looper;
    private volatile IntentHandler serviceHandler;

    public NoStopSelfIntentService(String name) {
        serviceName = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("Service[" + serviceName + "]");
        thread.start();

        looper = thread.getLooper();
        serviceHandler = new IntentHandler(looper);
        Logger3.info(serviceName, "onCreate(): ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // This will kill/stop the service thread!!
        looper.quit();
        Logger3.info(serviceName, "onDestroy(): ");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Message msg = serviceHandler.obtainMessage();
        // The start id travels in arg1 so handleIntent receives it unchanged.
        msg.arg1 = startId;
        msg.obj = intent;
        serviceHandler.sendMessage(msg);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);

        // If the process is killed, the service is not restarted until a new start request
        // arrives.
        return START_NOT_STICKY;
    }

    protected abstract void handleIntent(Intent intent, int startId);

    private final class IntentHandler extends Handler {
        public IntentHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            handleIntent((Intent) msg.obj, msg.arg1);
        }
    }
}
