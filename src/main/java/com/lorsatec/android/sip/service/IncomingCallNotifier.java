/*
 * Drives the alerts for incoming calls through one shared instance: startRingtone arms a 60-second
 * guard timer on its first run. It then either plays an in-call beep with ringing and vibration
 * silenced, when several calls are present, or rings and vibrates according to the current ringer
 * mode. stopRingtone counts the remaining unanswered calls and tears everything down only when
 * none are left; the guard timer calls it with null. A broadcast receiver re-applies ringer-mode
 * changes while a notification is active and no beep is playing. State changes run under one lock
 * object, and ringing loops on its own thread.
 */
package com.lorsatec.android.sip.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class IncomingCallNotifier {
	private static final String LOG_TAG = "[RC]IncomingCallNotification";
	/**
	 * Vibrator pattern: start at once, vibrate 400 ms, pause 2500 ms. startVibration repeats it
	 * from index 0 until cancel().
	 */
	private static final long[] vibratePattern = { 0, 400, 2500 };

	private static IncomingCallNotifier instance = null;
	Map<TelephonyCall, Integer> callRingCounts = new HashMap<TelephonyCall, Integer>();
	/**
	 * True from the first startRingtone until stopRingtone finds no unanswered call; it keeps
	 * repeated starts from adding more guard timers and gates the ringer-mode receiver.
	 */
	private boolean notifying;
	private RingThread ringThread;
	/**
	 * Set only by startVibration and stopVibration, so repeated start or stop calls do nothing
	 * extra.
	 */
	private boolean vibrating ;
	private BeepCallNotification secondCallBeep;
	private ScheduledExecutorService timeoutScheduler;
	/**
	 * Guards notifying, ringThread, vibrating and timeoutScheduler; Java monitors are reentrant,
	 * so startRingtone can hold it while startRing and the other helpers take it again.
	 */
	private final Object lock = new Object();   
	private AudioManager audioManager=(AudioManager)IxleVanApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);
	private Vibrator vibrator=(Vibrator)IxleVanApp.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
	private RingerModeReceiver ringerModeReceiver;

	public static synchronized IncomingCallNotifier getInstance() {
		if (IncomingCallNotifier.instance == null) {
			IncomingCallNotifier.instance = new IncomingCallNotifier();
		}
		return IncomingCallNotifier.instance;
	}

	/**
	 * Runs once, when getInstance first builds the instance, so the ringer-mode receiver is
	 * registered a single time on the application context.
	 */
	private IncomingCallNotifier() {
		//prepare the objects
		secondCallBeep = new BeepCallNotification(IxleVanApp.getAppContext());

		//register receiver in case of ring mode change
		ringerModeReceiver = new RingerModeReceiver();
		IxleVanApp.getAppContext().registerReceiver(ringerModeReceiver,
				new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));
	}

	/**
	 * Can be called again for each new incoming call: later calls skip the timer setup and only
	 * switch between beep mode and ringing mode, so a second call arriving turns the ring into a
	 * beep.
	 */
	public void startRingtone(boolean multipleCalls,TelephonyCall call) {
		synchronized(lock) {
			if (!notifying) {
				Logger3.verbose(LOG_TAG, "startRingtone(), mNotifying : false, multipleCalls : " + multipleCalls);

				// Set the guard timer that shuts the notification down after 60 seconds
				notifying = true;
				// A new executor is created each time notifying turns true. stopRingtone shuts it
				// down and clears it.
				timeoutScheduler = Executors.newSingleThreadScheduledExecutor();
				// 1000*60 = 60 000 ms; when it fires, NotificationTimeoutTask runs
				// stopRingtone(null).
				timeoutScheduler.schedule(new NotificationTimeoutTask(), 1000*60, TimeUnit.MILLISECONDS);

			}
			// With several calls the mode is forced to silent, which stops vibration and ringing
			// and leaves only the beep; otherwise the beep stops and the device's current ringer
			// mode decides.
			if (multipleCalls) {
				Logger3.info(LOG_TAG, "startRingtone(), multiple calls, switching to in-call beeps ");
				startSecondCallBeep();
				updateRingerMode(AudioManager.RINGER_MODE_SILENT);
			} else {
				stopSecondCallBeep();
				updateRingerMode(audioManager.getRingerMode());
			}
		}
	}

	/**
	 * Call this on incoming call leave to update the ringer status
	 */
	public void stopRingtone(TelephonyCall realStoppedCall) {
		synchronized(lock) {
			int incomingCalls = 0;
			//count all unanswered calls
			for(TelephonyCall c:PhoneManager.calls()){
				final boolean isInitState=c.state()== CallState.INITIAL;
				if(c.callInfo().to()!=null&&!c.callInfo().to().isEmpty()&&c!=realStoppedCall&& isInitState){
					incomingCalls++;
				}
			}
			Logger3.verbose(LOG_TAG, "stopRingtone(), incomingCalls: " + incomingCalls);
			// The beep, vibration and ring are stopped even when notifying was already false.
			if (incomingCalls == 0) {
				if (notifying) {
					Logger3.verbose(LOG_TAG, "stopRingtone(), mNotifying : true");
					notifying = false;

					// stop timer
					if(timeoutScheduler!=null&&!timeoutScheduler.isShutdown()){
						// shutdownNow cancels the pending timeout so it cannot fire during a later
						// notification; clearing the field lets startRingtone build a fresh
						// executor.
						timeoutScheduler.shutdownNow();
						timeoutScheduler = null;
					}
				}
				stopSecondCallBeep();
				stopVibration();
				stopRing();
			}
		}
	}

	/**
	 * Sets vibration and ringing according to the given ringer mode.
	 */
	private void updateRingerMode(int mode) {
		if (mode == AudioManager.RINGER_MODE_SILENT) {
			Logger3.info(LOG_TAG, "updateRingerMode(), AudioManager.RINGER_MODE_SILENT");
			stopVibration();
			stopRing();

		} else if (mode == AudioManager.RINGER_MODE_VIBRATE) {
			Logger3.info(LOG_TAG, "updateRingerMode(), AudioManager.RINGER_MODE_VIBRATE");
			startVibration();
			stopRing();

		} else { // NORMAL and all the rest
			Logger3.info(LOG_TAG, "updateRingerMode(), AudioManager.RINGER_MODE_NORMAL or some undefined or carrier specific constant");
			startVibration();
			startRing();
		}
	}

	private void startRing() {
		synchronized(lock) {
			// A non-null ringThread means a ring is in progress, so repeated calls start only one
			// thread.
			boolean alreadyRinging = ringThread != null;
			if (!alreadyRinging) {
				Logger3.info(LOG_TAG, "startRing()");
				ringThread = new RingThread(createRingtone()); 
				ringThread.start();
			}
		}
	}

	private void stopRing() {
		synchronized(lock) {
			boolean wasRinging = ringThread != null;
			if (wasRinging) {
				Logger3.info(LOG_TAG, "stopRing()");
				try {
					if (ringThread != null) {
						// The stop flag ends the loops at their next check, interrupt breaks a
						// Thread.sleep at once, and join waits at most 100 ms so the caller
						// holding the lock is not held up long; clearing the field lets startRing
						// create a new thread.
						ringThread.requestStop();
						ringThread.interrupt();
						ringThread.join(100);
						ringThread = null;
					}
				}catch (Throwable e) {
					Logger3.error(LOG_TAG, "stopRing(), exception : " + e);
				}
			}
		}
	}

	private class RingThread extends Thread{
		/**
		 * Set by requestStop; both loops in run check it before each play and each sleep.
		 */
		private boolean stopRequested;
		private final Ringtone ringtone;

		/**
		 * Plays the given ringtone repeatedly until a stop is requested.
		 */
		public RingThread(Ringtone ringtone) {
			super("[RC]IncomingCallNotification:RingThread");
			this.ringtone = ringtone;
		}

		public void requestStop() {
			Logger3.info(LOG_TAG, "RingThread.setStopped()");
			this.stopRequested = true;
		}

		@Override
		public void run() {
			try {
				Logger3.info(LOG_TAG, "Starting ringer thread, ringtone : " + (ringtone == null ? "null" : ringtone.getTitle(IxleVanApp.getAppContext())));
			} catch (Exception e){
				Logger3.errorWithException(LOG_TAG, e);
			}

			try {
				// A null ringtone, when createRingtone found no URI, makes the loop exit at once.
				// Each pass calls play() again after the tone ends, so a short tone repeats.
				while (ringtone != null && !stopRequested) {
					ringtone.play();
					// Poll until the ringtone finishes or a stop is requested.
					while (ringtone.isPlaying() && !stopRequested) {
						Thread.sleep(1000);
					}
				}
			} catch (InterruptedException e) {
				Logger3.info(LOG_TAG, "Thread interrupted, stop ringing");
			} catch(Throwable e){
				Logger3.errorWithStack(LOG_TAG, "General error, aborting rings", e);
			} finally {
				// Stop the ringtone playing.
				if (ringtone != null) {
					ringtone.stop();
				}
			}
			Logger3.info(LOG_TAG, "Ringer thread stopped.");
		}
	}

	/**
	 * Creates an Android default ring tone.
	 */
	private Ringtone createRingtone() {
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		
		// On API 24 tablets, fall back to a valid ringtone URI
		if(Build.VERSION.SDK_INT== 24 && ActivityUtils.isTablet()){
			uri=RingtoneManager.getValidRingtoneUri(IxleVanApp.getAppContext());
		}

		return uri != null ? RingtoneManager.getRingtone(IxleVanApp.getAppContext(), uri) : null;
	}

	private void startVibration() {
		synchronized(lock) {
			if(vibrator!=null){
				if (!isVibrating()) {
					Logger3.info(LOG_TAG, "startVibration()");
					vibrator.vibrate(vibratePattern, 0);
					vibrating = true;
				}
			}

		}
	}

	private void stopVibration() {
		synchronized(lock) {
			if (vibrator != null && isVibrating()) {
				Logger3.info(LOG_TAG, "stopVibration()");
				vibrator.cancel();
				vibrating = false;
			}
		}
	}

	private boolean isVibrating() {
		return vibrating ;
	}

	private void startSecondCallBeep() {
		synchronized(lock) {
			// Checking isBeepActive first keeps a repeated call from restarting a beep already
			// playing.
			if (!secondCallBeep.isBeepActive()) {
				Logger3.info(LOG_TAG, "startSeconCallBeep()");
				secondCallBeep.startBeep();
			}
		}
	}

	private void stopSecondCallBeep() {
		synchronized(lock) {
			if (secondCallBeep.isBeepActive()) {
				Logger3.info(LOG_TAG, "stopSeconCallBeep()");
				secondCallBeep.stopBeep();
			}
		}
	}

	/**
	 * Listen to ring mode changes.
	 */
	private class RingerModeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action)) {
				// Falls back to NORMAL when the extra is missing, which means ring and vibrate.
				int mode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL);
				Logger3.info(LOG_TAG, "RingerModeReceiver.onReceive() : AudioManager.RINGER_MODE_CHANGED_ACTION, new mode : " + mode);
				synchronized (lock) {
					// A mode change cannot restart ringing while the second-call beep is active or
					// after the notification has ended.
					if (notifying && !secondCallBeep.isBeepActive()) {
						updateRingerMode(mode);
					}
				}				
			}
		}
	}

	// Duration before canceling the notifier.
	private class NotificationTimeoutTask extends TimerTask {
		@Override
		public void run() {
			Logger3.error(LOG_TAG, "GuardTimerTask.run(), notification timer exceeded, shutting down all notification");
			// Passing null excludes no call from the count, so the alerts stop only when no call
			// is left unanswered.
			stopRingtone(null);
		}
	}
}
