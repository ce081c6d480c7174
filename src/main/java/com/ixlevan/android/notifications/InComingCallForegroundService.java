/*
 * Keeps the app in the foreground while an incoming call rings, using
 * IncomingCallHeadsUpNotification's notification. The static start and stop methods send an
 * explicit intent for this class through a shared, final ForegroundServiceHandler. In
 * onStartCommand the service calls startForeground before reporting completion to the handler, and
 * onDestroy reports teardown.
 */
package com.ixlevan.android.notifications;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.IxleVanApp;

/**
 * call this service to start or stop foreground notification through {@link #start()} and {@link #stop()}
 */
public class InComingCallForegroundService extends Service {

    private static final ForegroundServiceHandler serviceHelper;

    public static void start() {
        Context context = IxleVanApp.getAppContext();
        Intent startIntent = new Intent(context, InComingCallForegroundService.class);
        serviceHelper.startForegroundService(startIntent);
    }

    public static void stop() {
        Context context = IxleVanApp.getAppContext();
        Intent stopIntent = new Intent(context, InComingCallForegroundService.class);
        serviceHelper.stopService(stopIntent);
    }

    static {
        // Created at class load with the app context, so that context must exist before the first
        // start or stop call. The tag distinguishes this helper from the active-call one.
        serviceHelper = new ForegroundServiceHandler(IxleVanApp.getAppContext(), "InComingCallForegroundService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger3.info("InComingCallForegroundService", "service started");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Uses id 1433, which is distinct from the 1432 used by ActiveCallForegroundService, so
        // the two services' notifications can coexist.
        startForeground(1433, IncomingCallHeadsUpNotification.getInstance().getNotification());
        serviceHelper.onStartForegroundFinished(intent);
        Logger3.info("InComingCallForegroundService", "startForeground finished");
        // START_NOT_STICKY means a killed service is not recreated until start is called again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        serviceHelper.onDestroyed();
        Logger3.info("InComingCallForegroundService", "onDestroy");
    }
}
