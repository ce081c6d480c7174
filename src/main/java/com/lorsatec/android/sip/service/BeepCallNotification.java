/*
 * Plays a short tone on the voice-call stream about every 2.5 seconds while active, driven by a
 * Handler on the main looper. startBeep sets beepActive and posts message 0 at once. handleMessage
 * calls repeatBeep, which plays the tone and reposts itself with a 2500 ms delay for as long as
 * the flag stays set. stopBeep clears the flag and removes the pending message. The public methods
 * and repeatBeep synchronize on the instance, so starts and stops from other threads do not race
 * the loop.
 */
package com.lorsatec.android.sip.service;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.utils.KeyToneGenerator;

class BeepCallNotification {

	private KeyToneGenerator notificator = null;
	private Handler handler = null;
	private boolean beepActive = false;

	BeepCallNotification(final Context context) {

		notificator = new KeyToneGenerator(context, AudioManager.STREAM_VOICE_CALL, 50);

		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(final Message msg) {
				Logger3.warn("[RC]BeepCallNotification", "m_notificator : BEEP");
				if (msg.what == 0) {
					repeatBeep();
				}
			}
		};

	}

	public synchronized void startBeep() {

		Logger3.warn("[RC]BeepCallNotification", "startBeep : isUsed: " + beepActive);
		// Without this guard, a second start would post another message and run two loops in
		// parallel.
		if (!beepActive) {
			beepActive = true;
			handler.sendEmptyMessageDelayed(0, 0);
		}

	}

	public synchronized void stopBeep() {
		Logger3.warn("[RC]BeepCallNotification", "stopBeep : isUsed: " + beepActive);
		// Clears the flag and removes the pending message, so a later start runs a single loop.
		beepActive = false;
		handler.removeMessages(0);
	}

	public synchronized boolean isBeepActive() {
		return beepActive;
	}

	private synchronized void repeatBeep() {
		// Checked again when each message arrives, so a message already being handled after
		// stopBeep plays no tone and posts nothing.
		if (beepActive) {
			emitBeep();
			handler.sendEmptyMessageDelayed(0, 2500);
		}

	}

	private void emitBeep() {
		if (notificator != null) {
			notificator.playTone(25, 100);
		}
	}

}
