/*
 * Plays a short tone on the voice-call stream when the audio route changes, but only when no call
 * is live and the user has both VoIP and incoming calls enabled. A static flag, checked and set
 * under the class lock, lets one request through at a time. Requests that arrive while one is
 * pending are dropped, not queued. The work runs on AsyncTask's serial executor. The single static
 * ToneGenerator is released before a new one is made, so at most one generator is held between
 * beeps.
 */
package com.ixlevan.android.wtl.support;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;

import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;

public class BeepGenerator {

    /**
     * Set under the class lock and cleared by the background task when it ends; volatile so the
     * clear made on the executor thread is seen by the next caller's check.
     */
    private static volatile boolean beepInProgress = false;

    /**
     * Kept after the tone starts so the next beep can release this generator's native resources
     * first.
     */
    private static ToneGenerator lastToneGenerator;

    public static void playRouteChangeBeep() {
        // Check and set happen together under the lock, so two callers cannot both start a task.
        synchronized (BeepGenerator.class) {
            if (beepInProgress) {
                return;
            }
            beepInProgress = true;
        }
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                int liveCallsCount = 0;
                // Every call that is neither FINISHED nor TERMINATED counts as live, and any live
                // call suppresses the beep.
                for (TelephonyCall tCall: PhoneManager.calls()) {
                    if (tCall.state() != CallState.FINISHED
                            && tCall.state() != CallState.TERMINATED) {
                        liveCallsCount++;
                    }
                }
                if (liveCallsCount == 0) {
                    com.lorsatec.android.logging.Logger3.verbose("BeepGenerator", "ChangeAudioRoute Start TONE");
                    if (RcmProviderHelper.isUserVoipEnabled(IxleVanApp.getAppContext())
                            && RcmProviderHelper.isUserIncomingCallsEnabled(IxleVanApp.getAppContext())) {
                        com.lorsatec.android.logging.Logger3.warn("BeepGenerator", "start beep");
                        try {
                            // Releasing the previous generator here keeps beeps from piling up
                            // held generators.
                            if (lastToneGenerator != null) {
                                lastToneGenerator.release();
                                lastToneGenerator = null;
                            }
                            // The second argument is the volume on ToneGenerator's 0 to 100 scale.
                            ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 50);
                            lastToneGenerator = toneGenerator;
                            toneGenerator.startTone(88);
                        } catch (RuntimeException e) {
                            String errorMsg = "Error creating tone generator: " + e.getMessage();
                            com.lorsatec.android.logging.Logger3.debugWithException("BeepGenerator", errorMsg, e);
                        }
                    }
                    com.lorsatec.android.logging.Logger3.verbose("BeepGenerator", "ChangeAudioRoute Stop TONE");
                }
                // Cleared on the no-beep path as well as after a beep, so later route changes can
                // beep again.
                beepInProgress = false;
                return null;
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
}
