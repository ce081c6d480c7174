/*
 * Promotes the app to a foreground service while a call is active, showing RcmStatusNotification's
 * notification. The static start and stop methods build an explicit intent for this class against
 * the app context and route it through one shared ForegroundServiceHandler. When the system
 * delivers the start command, onStartCommand calls startForeground and then tells the handler it
 * has finished, and onDestroy also notifies the handler.
 */
package com.ixlevan.android.notifications;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.RcmStatusNotification;
import com.ixlevan.android.IxleVanApp;

/**
 * call this service to start or stop foreground notification through {@link #start()} and {@link #stop()}
 */
public class ActiveCallForegroundService extends Service {

    private static ForegroundServiceHandler serviceHelper;

    public static void start() {
        android.content.Context context = IxleVanApp.getAppContext();
        Intent startIntent = new Intent(context, ActiveCallForegroundService.class);
        serviceHelper.startForegroundService(startIntent);
    }

    public static void stop() {
        android.content.Context context = IxleVanApp.getAppContext();
        Intent stopIntent = new Intent(context, ActiveCallForegroundService.class);
        serviceHelper.stopService(stopIntent);
    }

    static {
        // Runs once when the class loads, so IxleVanApp.getAppContext() must already return a
        // context before start or stop is first called.
        serviceHelper = new ForegroundServiceHandler(IxleVanApp.getAppContext(), "ActiveCallForegroundService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger3.info("ActiveCallForegroundService", "service started");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Id 1432 is the same notification id that InComingCallToVoiceMailService cancels.
        // startForeground has to run before the handler is told that startup finished.
        startForeground(1432, RcmStatusNotification.getInstance().getNotification());
        serviceHelper.onStartForegroundFinished(intent);
        Logger3.info("ActiveCallForegroundService", "startForeground finished");
        // START_NOT_STICKY tells the system not to recreate this service after it is killed; a new
        // start call is needed.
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
        Logger3.info("ActiveCallForegroundService", "onDestroy");
    }

}
