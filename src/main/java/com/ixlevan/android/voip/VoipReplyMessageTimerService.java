/*
 * Runs a 60-second countdown for the reply screen. It publishes the count both as
 * ACTION_TIME_CHANGED broadcasts carrying the seconds left and as the static remainingSeconds. The
 * count is reset to 60 on service creation and destruction. The service stops itself one second
 * after the count reaches 1, following a final broadcast of 0, or earlier on an
 * ACTION_SOTO_TIME_SERVICE broadcast; the stopped flag then silences any further ticks.
 */
package com.ixlevan.android.voip;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;

import com.lorsatec.android.logging.Logger3;

public class VoipReplyMessageTimerService extends Service {

    private static final String LOG_TAG = "[AC]VoipReplyMessageActivity";

    /**
     * Static so the reply activity can read it without binding to the service.
     */
    public static long remainingSeconds = 60;

    private StopServiceReceiver stopReceiver;

    private boolean stopped = false;

    class ReplyCountDownTimer extends CountDownTimer {

        public ReplyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The timer keeps running after a stop, so this flag keeps later ticks from
            // broadcasting.
            if (stopped) {
                return;
            }
            Intent intent = new Intent("com.android.action.ACTION_TIME_CHANGED");
            // Whole seconds, rounded down, so a tick with 59,990 ms left reports 59.
            remainingSeconds = millisUntilFinished / 1000;
            intent.putExtra("voip_reply_message_left_time", remainingSeconds);
            sendBroadcast(intent);
            if (remainingSeconds == 1) {
                // The same Intent is reused with 0; the broadcast just sent has already gone out
                // carrying 1.
                intent.putExtra("voip_reply_message_left_time", remainingSeconds - 1);
                // The Handler is created on the thread running onTick, so the final broadcast and
                // the stop happen on that thread one second later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendBroadcast(intent);
                        stopped = true;
                        stopSelf();
                    }
                }, 1000);
            }
        }

        @Override
        public void onFinish() {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        remainingSeconds = 60;
        // 60,000 ms counted down in 1,000 ms steps.
        ReplyCountDownTimer timer = new ReplyCountDownTimer(60000, 1000);
        timer.start();
        stopReceiver = new StopServiceReceiver();
        IntentFilter filter = new IntentFilter("com.android.action.ACTION_SOTO_TIME_SERVICE");
        registerReceiver(stopReceiver, filter);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Reset so the next reply screen reads 60 before a new service starts ticking.
        remainingSeconds = 60;
        if (stopReceiver != null) {
            unregisterReceiver(stopReceiver);
            stopReceiver = null;
        }
        super.onDestroy();
    }

    private class StopServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger3.error(LOG_TAG, "Stop service");
            // Set before stopSelf so any tick still pending does nothing.
            stopped = true;
            stopSelf();
        }
    }

    public static long getRemainingSeconds() {
        return remainingSeconds;
    }
}
