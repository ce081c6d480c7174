/*
 * Manages call audio on Android. It switches the audio route among internal, speaker and
 * Bluetooth, sets the AudioManager mode, and keeps the route in step with headset, Bluetooth and
 * audio-focus events. A session starts with startAudio and ends with stopAudio. Route requests
 * from callers, the Bluetooth wrapper and the headset receiver all pass through setAudioRoute,
 * which applies the hardware change in onAudioRouteChange and then reports it through
 * notifyRouteChanged. State shared across calls is mMode, mAudioRoute and the recovery fields, and
 * most public methods are synchronized on the instance to guard it.
 */
package com.lorsatec.android.utils.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.utils.bluetooth.BluetoothAPIWrapper;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.HeadsetStateReceiver;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.client.media.MediaSettings;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

// Audio routes: 0 internal, 1 speaker, 2 bluetooth, 3 wired headset.
public class RCMediaManager extends RCMediaBase {
	private static final String TAG = "[RC]RCMediaManager";

	/**
	 * Compared with the signed-in account user id in prepareSwitchBTcode to decide which Bluetooth
	 * API version the wrapper should use.
	 */
	private static final String RC_ACCOUNT_ID = "YOUR_ACCOUNT_ID";

	/**
	 * Registered in the constructor and unregistered and nulled in destroy; the route methods that
	 * read isConnected on it assume destroy has not yet run.
	 */
	private RCMediaManagerHeadsetStateReceiver mHeadsetReceiver = null;

	/**
	 * Optional listener told of every route notification; it may be null and is cleared by
	 * destroy.
	 */
	private AudioRouteChangedCallback mAudioRouteChangedCallback = null;

	/**
	 * Set by markRecoverAudioRoute when focus is lost during a native call. Together with
	 * recoverAudioState it tells recoverAudioRoute what to restore, and the two are always cleared
	 * together.
	 */
	private boolean needRecoverAudioRoute = false;
	private AudioState recoverAudioState = null;

	/**
	 * Pending one-second re-check used only when DeviceUtils.isHtcDevice() is true; each recovery
	 * replaces it and destroy cancels it.
	 */
	private Timer recoverAudioRouteCheckTimer = null;

	/**
	 * Replaced in prepareSwitchBTcode and nulled in destroy, which is why most uses check it for
	 * null first.
	 */
	private BluetoothAPIWrapper mBluetoothManager;

	// Marks the audio route for recovery when focus is lost during a native
	// call, and recovers it when focus is gained again.
	private AudioManager.OnAudioFocusChangeListener focusChangedListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            Logger3.info(TAG, "Focus changed:" + focusChange);

            // Every gain case calls recoverAudioRoute, which does nothing unless an earlier loss
            // during a native call marked a route. A loss outside a native call leaves the route
            // alone.
            switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                Logger3.error(TAG, "Focus changed: AUDIOFOCUS_GAIN_TRANSIENT");
                recoverAudioRoute();
                break;

            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE:
                Logger3.info(TAG, "Focus changed: AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE");
                recoverAudioRoute();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Logger3.info(TAG, "Focus changed: AUDIOFOCUS_LOSS_TRANSIENT");
                if (isNativeCallActive()) {
                    markRecoverAudioRoute();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                Logger3.info(TAG, "Focus changed: AUDIOFOCUS_LOSS");
                if (isNativeCallActive()) {
                    markRecoverAudioRoute();
                }
                break;

            case AudioManager.AUDIOFOCUS_GAIN:
                Logger3.error(TAG, "Focus changed: AUDIOFOCUS_GAIN");
                recoverAudioRoute();
                break;
            }
        }
	};

	/**
	 * Builds a manager with no route callback; one can be attached later with
	 * setAudioRouteChangedCallback.
	 */
	public RCMediaManager() {
		this(null);
	}

	public RCMediaManager(
			AudioRouteChangedCallback audioRouteChangedCallback) {
		super(3);
		Logger3.verbose(TAG, "create()");

		// Starts idle: mode 0 means no session, so an early stopAudio has nothing to undo.
		mMode = 0;
		mPrefs = IxleVanApp.getAppContext().getSharedPreferences("audio",
				Context.MODE_PRIVATE);

		mTelephonyManager = (TelephonyManager) IxleVanApp.getAppContext()
				.getSystemService(Context.TELEPHONY_SERVICE);

		mAudioManager = (AudioManager) IxleVanApp.getAppContext()
				.getSystemService(Context.AUDIO_SERVICE);
		if (mAudioManager.isSpeakerphoneOn()) {
			Logger3.error(TAG, "Constructor:Speaker is ON");
		}

		// The false flag is the same account-match value that prepareSwitchBTcode later passes to
		// getInstance when it rebuilds the wrapper.
		mBluetoothManager = BluetoothAPIWrapper.getInstance(false);
		// The wrapper receives this manager so it can call back into it when Bluetooth state
		// changes.
		mBluetoothManager.init(mAudioManager, this);

		// Plug events reach notifyHeadsetRouteChanged through the inner receiver below.
		mHeadsetReceiver = new RCMediaManagerHeadsetStateReceiver();
		IxleVanApp
				.getAppContext()
				.registerReceiver(mHeadsetReceiver,
						new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));

		mAudioRouteChangedCallback = audioRouteChangedCallback;

		// The volume-capping receiver is registered only when MediaSettings asks for volume
		// adjustment; otherwise _AudioRouteChangeEventMSG stays null and destroy skips it.
		if (MediaSettings.isNeedAdjustVolume()) {
			_AudioRouteChangeEventMSG = new AudioRouteChangeEventMSG();
			IxleVanApp
					.getAppContext()
					.registerReceiver(
							_AudioRouteChangeEventMSG,
							new IntentFilter(WtlInstance.ACTION_VOIP_SPEAKER_ON));
			IxleVanApp
					.getAppContext()
					.registerReceiver(
							_AudioRouteChangeEventMSG,
							new IntentFilter(
									WtlInstance.ACTION_VOIP_VOLUME_CHANGE));
		}

	}

	public void setAudioRouteChangedCallback(
			AudioRouteChangedCallback audioRouteChangedCallback) {
		mAudioRouteChangedCallback = audioRouteChangedCallback;
	}

	/**
	 * Order matters: the session is stopped while the Bluetooth wrapper and headset receiver still
	 * exist, because stopAudio reroutes through them and notifyRouteChanged reads the headset
	 * state. Only after that are they released. Ending with mMode 0 lets a later startAudio begin
	 * fresh.
	 */
	public synchronized void destroy() {
		Logger3.verbose(TAG, "destroy()");

		stopDoubleCheckCallTimer();

		stopAudio();

		if (mBluetoothManager != null) {
			mBluetoothManager.destroy();
			mBluetoothManager = null;
		}

		if (mHeadsetReceiver != null) {
			IxleVanApp.getAppContext()
					.unregisterReceiver(mHeadsetReceiver);
			mHeadsetReceiver = null;
		}

		if (_AudioRouteChangeEventMSG != null) {
			IxleVanApp.getAppContext()
					.unregisterReceiver(_AudioRouteChangeEventMSG);
			_AudioRouteChangeEventMSG = null;
		}

		mAudioRouteChangedCallback = null;

		if (recoverAudioRouteCheckTimer != null) {
			recoverAudioRouteCheckTimer.cancel();
			recoverAudioRouteCheckTimer = null;
		}

		mMode = 0;
	}

	/**
	 * Mode 0 returns at once and leaves mMode unchanged. Any other mode is stored and its settings
	 * are applied again, even if it equals the current mode. Example: startAudio(3, true) with a
	 * Bluetooth headset connected routes to 2. With no Bluetooth, no earpiece and no wired headset
	 * it routes to 1.
	 */
	public synchronized void startAudio(int mode, boolean setDefaultRoute) {
		if (mode != mMode) {
			Logger3.info(TAG,
					"startAudio(), TRY " + getModeTag(mMode) + "->"
							+ getModeTag(mode));
		}

		if (mode == 0)
			return;

		Logger3.verbose(TAG, "startAudio(): " + getModeTag(mode));

		mMode = mode;

		// Modes 1 and 2 raise the voice-call stream to its maximum and pick route 1 or route 0.
		// Their two-argument setAudioRoute also calls setAudioMode(true).
		if (mMode == 1) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
					mAudioManager
							.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
					0);
			setAudioRoute(1, false);
		} else if (mMode == 2) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
					mAudioManager
							.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
					0);
			setAudioRoute(0, false);
		} else if (mMode == 3) {
			// Mode 3 sets the call mode here, so the three-argument calls below pass resetMode
			// false and leave that mode as it is.
			setAudioMode(true);

			Logger3.info(TAG,
					"startAudio(), current route : "
							+ getRouteTag(computeAudioRoute())
							+ " setDefaultRoute: " + setDefaultRoute);

			// Without setDefaultRoute the current route is kept; setAudioMode() relies on this
			// when it restarts a session.
			if (setDefaultRoute) {
				if (isBTHeadsetConnected()) {
					setAudioRoute(2, false, false);
				} else if (hasEarpiece() || mHeadsetReceiver.isConnected()) {
					setAudioRoute(0, false, false);
				} else {
					setAudioRoute(1, false, false);
				}
			}
		}

		// The focus listener is installed for every non-zero mode, so loss and gain events drive
		// route recovery until stopAudio removes it.
		setAudioFocusChangeListener(focusChangedListener);
		focus();
	}

	/**
	 * Only a running session is undone, but pending recovery is cleared on every call so a saved
	 * route cannot be applied to a later session.
	 */
	public synchronized void stopAudio() {
		Logger3.verbose(TAG, "stopAudio() mode : " + getModeTag(mMode));

		if (mMode != 0) {
			Logger3.verbose(TAG, "stopAudio()");

			// mMode drops to 0 before rerouting, so the notify handlers that require mode 3 return
			// early from then on.
			mMode = 0;

			// Stopping true makes setAudioRoute call setAudioMode(false), which restores
			// MODE_NORMAL.
			setAudioRoute(0, true);

			setAudioMode(false);

			// Stop listening for focus changes.
			setAudioFocusChangeListener(null);
			unFocus();
		}

		resetRecoverAudioRoute();
	}

	public void prepareSendCompareBTFlurryEvent() {
		if (mBluetoothManager != null) {
			mBluetoothManager.prepareSendCompareFlurryEvent();
		}
	}

	/**
	 * Entering a call chooses MODE_IN_CALL while a native phone call is active and
	 * MODE_IN_COMMUNICATION otherwise, skipping the set if that mode is already current. Leaving
	 * always sets MODE_NORMAL.
	 */
	private void setAudioMode(boolean incall) {
		int curMode = mAudioManager.getMode();
		Logger3.verbose(TAG, "setAudioMode(" + incall
				+ "), current AudioManager Mode: " + curMode);
		if (incall) {

			if (isNativeCallActive()) {

				mAudioManager.setMode(AudioManager.MODE_IN_CALL);
				Logger3.verbose(TAG, "setAudioMode(true), set AudioManager Mode: "
								+ curMode + " -> MODE_IN_CALL");

			} else if (AudioManager.MODE_IN_COMMUNICATION != mAudioManager.getMode()) {
				mAudioManager
						.setMode(AudioManager.MODE_IN_COMMUNICATION);
				Logger3.verbose(TAG,
						"setAudioMode(true), set AudioManager Mode: " + curMode
								+ " -> MODE_IN_COMMUNICATION");
			}
		} else {
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
			Logger3.verbose(TAG, "setAudioMode(false), set AudioManager Mode: "
					+ curMode + " -> MODE_NORMAL");
		}
	}

	/**
	 * Runs on each tick of the double-check timer. It counts calls that are neither FINISHED nor
	 * TERMINATED, and how many of those are on hold.
	 */
	public void setAudioMode() {
		int activeCalls = 0;
		int callsOnHold = 0;
		for (TelephonyCall call : PhoneManager.calls()) {
			if (call.state() != CallState.FINISHED
					&& call.state() != CallState.TERMINATED) {
				activeCalls++;
				if (call.getMedia().isHold()) {
					callsOnHold++;
				}
			}
		}

		// Example: 2 live calls with 1 on hold gives 2 > 1, so the mode is checked, and if it is
		// neither call mode, a mode-3 session restarts with the route kept. With every call on
		// hold, or during a native call, the timer is stopped instead.
		if (activeCalls > callsOnHold && !isNativeCallActive()) {
			if (mAudioManager.getMode() != AudioManager.MODE_IN_CALL
					&& mAudioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
				Logger3.verbose(
						TAG,
						"Audio Mode is not correct. The current mode="
								+ mAudioManager.getMode() + " activeCalls="
								+ activeCalls + " callsOnHold=" + callsOnHold);
				startAudio(3, false);
			}
		} else {
			stopDoubleCheckCallTimer();
		}
	}

	@Override
	public synchronized void routeInternal() {
		Logger3.info(TAG,
				"routeInternal(), current : " + getRouteTag(mAudioRoute));
		setAudioRoute(0, false);
	}

	@Override
	public synchronized void routeSpeaker() {
		Logger3.info(TAG,
				"routeSpeaker(), current : " + getRouteTag(mAudioRoute));

		// Speaker is refused while a wired headset is plugged in, matching the speaker-disabled
		// flag that getAudioState reports.
		if (!mHeadsetReceiver.isConnected()) {
			setAudioRoute(1, false);
		} else {
			Logger3.warn(TAG,
					"routeSpeaker(), route speaker event when headset connecting, aborting request");
		}
	}

	@Override
	public synchronized void routeBluetooth() {
		Logger3.info(TAG,
				"routeBluetooth(), current : " + getRouteTag(mAudioRoute));

		// Without a connected Bluetooth headset the request is only logged.
		if (isBTHeadsetConnected()) {
			setAudioRoute(2, false);
		} else {
			Logger3.warn(TAG,
					"routeBluetooth(), route bluetooth, when BT is not connected, ignoring");
		}
	}

	@Override
	public synchronized void toggleSpeaker() {
		Logger3.info(TAG, "before toggleSpeaker(), audio mode="
				+ mAudioManager.getMode() + ", audio volume="
				+ mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
				+ ", isSpeakerphoneOn=" + mAudioManager.isSpeakerphoneOn()
				+ ", isMusicActivie=" + mAudioManager.isMusicActive());
		// Reads the live route from AudioManager rather than mAudioRoute, then flips it. Any route
		// other than 1, Bluetooth included, goes to speaker, and route 1 goes back to 0.
		if (!mHeadsetReceiver.isConnected()) {
			int audioRoute = computeAudioRoute();
			Logger3.info(TAG,
					"toggleSpeaker(), current : " + getRouteTag(audioRoute));

			setAudioRoute(
					(audioRoute == 1 ? 0
							: 1), false);
		} else {
			Logger3.warn(
					TAG,
					"toggleSpeaker(), toggle speaker event when headset connecting, strange issue");
		}
		Logger3.info(TAG, "after toggleSpeaker(), audio mode="
				+ mAudioManager.getMode() + ", audio volume="
				+ mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
				+ ", isSpeakerphoneOn=" + mAudioManager.isSpeakerphoneOn()
				+ ", isMusicActivie=" + mAudioManager.isMusicActive());
	}

	@Override
	public synchronized void toggleBluetooth() {
		// Flips between Bluetooth and a fallback. The fallback is 0 with an earpiece, or with a
		// wired headset and no earpiece, and 1 when there is neither. Example: no earpiece and no
		// headset, current 2 becomes 1 and current 1 becomes 2.
		int audioRoute = computeAudioRoute();
		Logger3.info(TAG,
				"toggleBluetooth(), current : " + getRouteTag(audioRoute));

		if (!hasEarpiece()) {
			if (mHeadsetReceiver.isConnected()) {
				setAudioRoute(
						(audioRoute == 2 ? 0
								: 2), false);
			} else {
				setAudioRoute(
						((audioRoute == 2) ? 1
								: 2), false);
			}
		} else {
			setAudioRoute(
					((audioRoute == 2) ? 0
							: 2), false);
		}

	}

	/**
	 * Acts only during a mode-3 session. On connect it makes sure SCO is on and announces the
	 * change without rerouting; on disconnect it falls back to another route.
	 */
	@Override
	public synchronized void notifyBluetoothConnectedState(boolean connected) {
		Logger3.info(TAG, "notifyBluetoothConnectedState(), state="
				+ connected + " current audio route="
				+ getRouteTag(mAudioRoute));

		if (3 != mMode) {
			Logger3.info(TAG,
					"notifyBluetoothConnectedState(), mode is not in call, opt=return");
			return;
		}

		if (connected) {
			if (!mAudioManager.isBluetoothScoOn()) {
				Logger3.info(TAG,
						"notifyBluetoothConnectedState(), make sure bluetoothSco is ON");
				mAudioManager.setBluetoothScoOn(true);
			}
			notifyRouteChanged();
		} else {
			// Fallback after Bluetooth drops. A wired headset gives 0. Without one, a device with
			// no earpiece must use speaker, and a device with an earpiece keeps speaker only if it
			// was already on it. Example: earpiece present and mAudioRoute 1 gives 1, while
			// mAudioRoute 2 gives 0.
			int toRoute = 0;
			if (!mHeadsetReceiver.isConnected()) {
				if (!hasEarpiece()) {
					toRoute = 1;
				} else if (1 == mAudioRoute) {
					toRoute = 1;
				}
			}

			if (isNativeCallActive()) {
				Logger3.info(
						TAG,
						"notifyBluetoothConnectedState(), telephony state ="
								+ mTelephonyManager.getCallState());
				setAudioRoute(toRoute, false);
			} else {
				setAudioRoute(toRoute, false);
			}
		}
	}
    
	/**
	 * Ignored during a native call or outside mode 3. forceRoute sends audio to Bluetooth;
	 * otherwise the same fallback as a Bluetooth disconnect is applied.
	 */
	@Override
	public synchronized void notifyBluetoothRouteChanged(boolean forceRoute) {
		Logger3.info(TAG, "notifyBluetoothRouteChanged(), forceRoute="
				+ forceRoute + " current audio route="
				+ getRouteTag(mAudioRoute));

		if (isNativeCallActive()) {
			Logger3.info(TAG,
					"notifyBluetoothRouteChanged(), telephony state ="
							+ mTelephonyManager.getCallState());
		} else if (3 != mMode) {
			Logger3.info(TAG,
					"notifyBluetoothRouteChanged(), mode is not in call, opt=return");
		} else if (forceRoute) {
			setAudioRoute(2, false);
		} else {
			int toRoute = 0;
			if (!mHeadsetReceiver.isConnected()) {
				if (!hasEarpiece()) {
					toRoute = 1;
				} else if (1 == mAudioRoute) {
					toRoute = 1;
				}
			}

			setAudioRoute(toRoute, false);
		}
	}

	/**
	 * Plugging in selects route 0. Unplugging prefers Bluetooth if a headset is connected, then
	 * speaker on devices without an earpiece, and otherwise 0.
	 */
	@Override
	public synchronized void notifyHeadsetRouteChanged(boolean connected) {
		Logger3.info(TAG, "notifyHeadsetRouteChanged(), current : "
				+ getRouteTag(mAudioRoute) + ", connected : " + connected);

		if (3 != mMode) {
			Logger3.info(TAG,
					"notifyHeadsetRouteChanged(), mode is not in call, opt=return");
			return;
		}

		if (connected) {
			setAudioRoute(0, false);
		} else {
			// The ternary reduces to isBTHeadsetConnected().
			if (2 == (isBTHeadsetConnected() ? 2
					: 0)) {
				setAudioRoute(2, false);
			} else if (!hasEarpiece()) {
				setAudioRoute(1, false);
			} else {
				setAudioRoute(0, false);
			}
		}

		Logger3.info(TAG, "notifyHeadsetRouteChanged(), current : "
				+ getRouteTag(mAudioRoute) + ", connected : " + connected);
	}

	/**
	 * Builds a snapshot. Bluetooth counts as active only with a connected headset and mAudioRoute
	 * 2, speaker reflects AudioManager directly, and speaker is offered only while no wired
	 * headset is plugged in. Without a Bluetooth wrapper, the Bluetooth flags keep AudioState's
	 * defaults.
	 */
	public synchronized AudioState getAudioState() {
		AudioState state = new AudioState();

		if (mBluetoothManager != null) {
			state.setBluetooth(
					mBluetoothManager.bluetoothHeadsetConnected()
							&& mAudioRoute == 2);
			state.setBluetoothEnabled(mBluetoothManager.bluetoothHeadsetConnected());
		}
		state.setSpeaker(mAudioManager.isSpeakerphoneOn());
		state.setSpeakerEnabled(!mHeadsetReceiver.isConnected());
		state.setHeadset(mHeadsetReceiver.isConnected());

		return state;
	}

	/**
	 * Reapplies the recorded route, first replacing the unknown value -1 with the route computed
	 * from live hardware state.
	 */
	public synchronized void reSetCurrentAudioRoute() {
		if (-1 == mAudioRoute) {
			Logger3.error(TAG,
					"reSetCurrentAudioRoute() current audio-route= ROUTE_UNKONW");
			mAudioRoute = computeAudioRoute();
		}

		Logger3.info(TAG, "reSetCurrentAudioRoute() current audio-route="
				+ getRouteTag(mAudioRoute));

		setAudioRoute(mAudioRoute, false);
	}

	/**
	 * Acts only when the wrapper's version differs from the version chosen for the current
	 * account. The old wrapper is destroyed and the singleton cleared, then getInstance is asked
	 * again and the result is initialised with this manager. Each switch logs an event with an
	 * empty property map.
	 */
	public synchronized void prepareSwitchBTcode() {

		boolean isRCaccount = RC_ACCOUNT_ID.equals(UserInfoUtils
				.getAccountUserId(IxleVanApp.getAppContext()));
		if (mBluetoothManager != null
				&& mBluetoothManager.getOldApiVersion() != BluetoothAPIWrapper
						.getNewApiVersion(isRCaccount)) {
			mBluetoothManager.destroy();
			mBluetoothManager = null;
			BluetoothAPIWrapper.clearInstance();
			// recreate Bluetooth Manager
			mBluetoothManager = BluetoothAPIWrapper.getInstance(isRCaccount);
			if (mBluetoothManager != null) {
				mBluetoothManager.init(mAudioManager, this);
				Logger3.info(
						TAG,
						"ReCreate Bluetooth Manager:"
								+ mBluetoothManager.getOldApiVersion());
			}
			// send flurry event
			HashMap<String, String> paramsMap = new HashMap<String, String>();

			FlurryEvents.logEventWithProperties("Bluetooth code switch",
					paramsMap);
		}

	}

	/**
	 * Applies the hardware settings, then, if resetMode is set, the AudioManager mode (call mode
	 * unless stopping), then notifies. During a native phone call nothing is announced, and
	 * onAudioRouteChange leaves mAudioRoute as it was.
	 */
	private synchronized void setAudioRoute(int audioRoute, boolean stopping,
			boolean resetMode) {
		Logger3.verbose(TAG, "setAudioRoute(x,y) current route: "
				+ getRouteTag(mAudioRoute) + " new : "
				+ getRouteTag(audioRoute));

		onAudioRouteChange(audioRoute);
		if (resetMode) {
			setAudioMode(!stopping);
		}

		if (!isNativeCallActive()) {
			notifyRouteChanged();
		}
	}

	/**
	 * The two-argument form always resets the mode as well.
	 */
	private void setAudioRoute(int audioRoute, boolean stopping) {
		setAudioRoute(audioRoute, stopping, true);
	}

	/**
	 * mAudioRoute is updated only outside a native call, so the route in use before that call
	 * stays recorded. Every case unmutes the microphone; routes 0 and 2 turn the speakerphone off,
	 * and 0 and 1 turn Bluetooth off. Other values such as 3 or -1 change no hardware but are
	 * still stored.
	 */
	private synchronized void onAudioRouteChange(int audioRoute) {
		if (!isNativeCallActive()) {
			mAudioRoute = audioRoute;
		}

		switch (audioRoute) {
		case 0:
			mAudioManager.setSpeakerphoneOn(false);
			mAudioManager.setMicrophoneMute(false);

			if (mBluetoothManager != null) {
				mBluetoothManager.setBluetoothOn(false);
			}

			// The broadcast reports 3 instead of 0 when a wired headset is plugged in, so
			// listeners can tell the headset from the earpiece.
			if (MediaSettings.IsUseJavaAudioDevice()
					|| MediaSettings.isNeedAdjustVolume()) {
				boolean isHeadset = getAudioState().isHeadset();
				if (isHeadset) {
					WtlInstance.AudioRouteChangeEventBroadcast(false, 3);
				} else {
					WtlInstance.AudioRouteChangeEventBroadcast(false, 0);
				}
			}

			break;
		case 1:
			if (mBluetoothManager != null) {
				mBluetoothManager.setBluetoothOn(false);
			}

			mAudioManager.setSpeakerphoneOn(true);
			mAudioManager.setMicrophoneMute(false);
			if (MediaSettings.IsUseJavaAudioDevice()
					|| MediaSettings.isNeedAdjustVolume()) {
				WtlInstance.AudioRouteChangeEventBroadcast(true, 1);
			}
			break;
		case 2:
			mAudioManager.setSpeakerphoneOn(false);
			mAudioManager.setMicrophoneMute(false);

			// mBluetoothManager may be null here; the catch turns that, or any wrapper failure,
			// into a log line while mAudioRoute stays at 2.
			try {
				mBluetoothManager.setBluetoothOn(true);
				if (MediaSettings.IsUseJavaAudioDevice()
						|| MediaSettings.isNeedAdjustVolume()) {
					WtlInstance.AudioRouteChangeEventBroadcast(false,
							2);
				}
			} catch (Exception e) {
				Logger3.info(TAG, "Unable to turn on Bluetooth!");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs on every call, even if the route did not change: first the optional callback, then the
	 * ACTION_VOIP_AUDIO_ROUTE_CHANGE broadcast sent through the application context.
	 */
	@Override
	public synchronized void notifyRouteChanged() {
		Logger3.info(TAG,
				"notifyRouteChanged(), audioState : " + getAudioState());

		if (mAudioRouteChangedCallback != null) {
			mAudioRouteChangedCallback.onAudioRouteChanged();
		}

		Intent intent = new Intent();
		intent.setAction(WtlInstance.ACTION_VOIP_AUDIO_ROUTE_CHANGE);
		IxleVanApp.getAppContext().sendBroadcast(intent);
	}

	/**
	 * Derives the route from live hardware state in priority order: speakerphone on gives 1, a
	 * connected Bluetooth headset with SCO on gives 2, and anything else gives 0. A wired headset
	 * also yields 0, so 3 is never returned.
	 */
	public synchronized int computeAudioRoute() {
		int route = 0;

		if (mAudioManager.isSpeakerphoneOn()) {
			route = 1;
		} else if (isBTHeadsetConnected()
				&& mAudioManager.isBluetoothScoOn()) {
			route = 2;
		} else if (mHeadsetReceiver.isConnected()) {
			route = 0;
		}

		return route;
	}

	/**
	 * Reports the recorded route, not whether a Bluetooth headset is actually connected.
	 */
	public synchronized boolean isBluetoothConnected() {
		return (mAudioRoute == 2);
	}

	/**
	 * When the recorded route is Bluetooth, audio drops to internal, but 2 is then written back. A
	 * later reSetCurrentAudioRoute or getAudioState therefore still treats Bluetooth as the chosen
	 * route.
	 */
	public synchronized void intelligentRouteChanged() {
		if (isBluetoothConnected()) {
			setAudioRoute(0, false);
			mAudioRoute = 2;
		}
	}

	/**
	 * Saves the getAudioState snapshot for recoverAudioRoute; a second call overwrites the first
	 * snapshot.
	 */
	public synchronized void markRecoverAudioRoute() {
		needRecoverAudioRoute = true;
		recoverAudioState = getAudioState();
		Logger3.info(TAG, "markRecoverAudioRoute(), audioState: "
				+ recoverAudioState);
	}

	/**
	 * Speaker is checked before Bluetooth, and anything else restores internal. Routing goes
	 * through the public route methods, so a wired headset still blocks speaker and a missing
	 * Bluetooth headset still blocks Bluetooth.
	 */
	public synchronized void recoverAudioRoute() {
		Logger3.info(TAG, "recoverAudioRoute(), needRecoverAudioRoute: "
				+ needRecoverAudioRoute + ", audioState: " + recoverAudioState);

		if (needRecoverAudioRoute && recoverAudioState != null) {
			// Leave MODE_IN_CALL before routing audio again
			if (mAudioManager.getMode() == AudioManager.MODE_IN_CALL) {
				mAudioManager.setMode(AudioManager.MODE_NORMAL);
				Logger3.info(TAG,
						"recoverAudioRoute(), setMode: MODE_IN_CALL -> MODE_NORMAL.");
			}
			if (recoverAudioState.isSpeaker()) {
				routeSpeaker();
			} else if (recoverAudioState.isBluetooth()) {
				routeBluetooth();
			} else {
				routeInternal();
			}

			// The audio route on HTC devices can not be recovered immediately,
			// we check it again 1 second later
			if (DeviceUtils.isHtcDevice()) {
				Logger3.verbose(
						TAG,
						"The audio route on HTC device can not be recover at this time, we add a 1 second timer to recover it later.");
				// The earlier pending check is cancelled, so only one timer acts on the recovery
				// state.
				if (recoverAudioRouteCheckTimer != null) {
					recoverAudioRouteCheckTimer.cancel();
				}
				// checkTimer is captured separately so the task cancels its own timer even if the
				// field has since been replaced or nulled.
				final Timer checkTimer = new Timer();
				recoverAudioRouteCheckTimer = checkTimer;
				recoverAudioRouteCheckTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Runs on the timer thread, so it takes the same lock as the synchronized
						// methods. If stopAudio or resetRecoverAudioRoute ran in the meantime, the
						// flags are already cleared and nothing is rerouted.
						synchronized (RCMediaManager.this) {
							if (needRecoverAudioRoute
									&& recoverAudioState != null) {
								// Reroutes only when the live route differs. Example: a saved
								// speaker state with computeAudioRoute() returning 0 calls
								// routeSpeaker again.
								int audioRoute = computeAudioRoute();
								if (recoverAudioState.isSpeaker()) {
									if (audioRoute != 1) {
										routeSpeaker();
									}
								} else if (recoverAudioState.isBluetooth()) {
									if (audioRoute != 2) {
										routeBluetooth();
									}
								} else {
									if (audioRoute != 0) {
										routeInternal();
									}
								}

								needRecoverAudioRoute = false;
								recoverAudioState = null;
							}
						}
						checkTimer.cancel();
					}
				}, 1000);
			} else {
				// On other devices recovery is one-shot and the flags clear at once.
				needRecoverAudioRoute = false;
				recoverAudioState = null;
			}
		}

		Logger3.info(TAG,
				"recoverAudioRoute(), after recover audioState: "
						+ getAudioState());
	}

	public synchronized void resetRecoverAudioRoute() {
		needRecoverAudioRoute = false;
		recoverAudioState = null;
	}

	/**
	 * False once the wrapper has been released.
	 */
	private boolean isBTHeadsetConnected() {
		return (mBluetoothManager != null && mBluetoothManager
				.bluetoothHeadsetConnected());
	}

	/**
	 * Set only by the start methods and cleared by stopDoubleCheckCallTimer. A non-null value
	 * means polling is running, so a second start keeps the existing period.
	 */
	private Timer doublechecktimer = null;

	/**
	 * Each tick re-runs setAudioMode(), which may restart the session or stop this timer.
	 */
	private class DoublechecktimerTask extends TimerTask {
		@Override
		public void run() {
			setAudioMode();
		}
	};

	/**
	 * Called from notifyRouteChanged while this manager's lock is held.
	 */
	public interface AudioRouteChangedCallback {
		public void onAudioRouteChanged();
	}

	/**
	 * Stores whether the state equals 1 in the inherited mConnected field, so any other value
	 * counts as unplugged, and forwards that value to notifyHeadsetRouteChanged.
	 */
	private class RCMediaManagerHeadsetStateReceiver extends
			HeadsetStateReceiver {
		@Override
		protected void onHeadsetStateChange(int state) {
			mConnected = (state == 1);
			notifyHeadsetRouteChanged(mConnected);
		}
	}

	/**
	 * First tick after 1 s, then every 2 s.
	 */
	public void startDoubleCheckCallTimer() {
		if (doublechecktimer == null) {
			doublechecktimer = new Timer();
			doublechecktimer.schedule(new DoublechecktimerTask(), 1000, 2000);
		}
		Logger3.verbose(TAG, "Start the audio mode check timer");

	}

	/**
	 * Same as above but every 3 s; whichever start method runs first fixes the period.
	 */
	public void startDoubleCheckCallTimerLong() {
		if (doublechecktimer == null) {
			doublechecktimer = new Timer();
			doublechecktimer.schedule(new DoublechecktimerTask(), 1000, 3000);
		}
		Logger3.verbose(TAG, "Start the audio mode check timer");

	}

	/**
	 * Does nothing but log when no timer is running.
	 */
	public void stopDoubleCheckCallTimer() {

		if (doublechecktimer != null) {
			doublechecktimer.cancel();
			doublechecktimer = null;
		}
		Logger3.verbose(TAG, "Cancel the audio mode check timer");

	}

	/**
	 * Route from the last ACTION_VOIP_SPEAKER_ON broadcast. It is -1 until one arrives or when the
	 * extra is missing, and volume-change broadcasts reuse it.
	 */
	private int _audioRoute = -1;
	/**
	 * Non-null only when the constructor registered it.
	 */
	AudioRouteChangeEventMSG _AudioRouteChangeEventMSG;

	/**
	 * Caps the voice-call volume at SMASUNG_GALAXY_LOW_END_VOL while route 1 is reported, both
	 * when the speaker turns on and on later volume changes. The check runs 200 ms later through a
	 * Handler. Example: a volume of 7 becomes 4, while 3 stays.
	 */
	private class AudioRouteChangeEventMSG extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (WtlInstance.ACTION_VOIP_SPEAKER_ON.equals(intent.getAction())) {
				boolean speakerOn = intent.getBooleanExtra("on", false);
				_audioRoute = intent.getIntExtra("route", -1);
				Log.d(TAG, "Speaker on=" + speakerOn + " , audio route=" + _audioRoute);
				if (_audioRoute == 1) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							int microphonevolume = GetPlayoutVolume();
							if (MediaSettings.isNeedAdjustVolume()
									&& microphonevolume > SMASUNG_GALAXY_LOW_END_VOL) {
								SetPlayoutVolume(SMASUNG_GALAXY_LOW_END_VOL);
							}
						}
					}, 200);
				}

			} else if (WtlInstance.ACTION_VOIP_VOLUME_CHANGE.equals(intent
					.getAction())) {
				if (_audioRoute == 1) {
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							int microphonevolume = GetPlayoutVolume();
							if (MediaSettings.isNeedAdjustVolume()
									&& microphonevolume > SMASUNG_GALAXY_LOW_END_VOL) {
								SetPlayoutVolume(SMASUNG_GALAXY_LOW_END_VOL);
							}
						}
					}, 200);

				}

			}
		}

	}

	/**
	 * Cached result of the reflection probe in hasEarpiece, shared by all instances and null until
	 * the first probe.
	 */
	private static Boolean mHasEarpiece = null;
	private final int SMASUNG_GALAXY_LOW_END_VOL = 4;

	/**
	 * Returns the voice-call stream volume, or -1 if no AudioManager can be obtained; a null field
	 * is filled lazily first.
	 */
	private int GetPlayoutVolume() {
		Log.d(TAG, "GetPlayoutVolume ...");
		int streamType = AudioManager.STREAM_VOICE_CALL;
		int volume = -1;
		if (mAudioManager == null && IxleVanApp.getAppContext() != null) {
			mAudioManager = (AudioManager) IxleVanApp.getAppContext()
					.getSystemService(Context.AUDIO_SERVICE);
		}
		if (mAudioManager != null) {
			volume = mAudioManager.getStreamVolume(streamType);
		}
		Log.d(TAG, "GetPlayoutVolume level=" + volume);
		return volume;
	}

	/**
	 * Returns 0 after setting the voice-call volume with no flags, or -1 if no AudioManager is
	 * available.
	 */
	private int SetPlayoutVolume(int valueToSet) {
		Log.d(TAG, "SetPlayoutVolume ... Level=" + valueToSet);
		int streamType = AudioManager.STREAM_VOICE_CALL;
		int result = -1;
		if (mAudioManager == null && IxleVanApp.getAppContext() != null) {
			mAudioManager = (AudioManager) IxleVanApp.getAppContext()
					.getSystemService(Context.AUDIO_SERVICE);
		}
		if (mAudioManager != null) {
			mAudioManager.setStreamVolume(streamType, valueToSet, 0);
			result = 0;
		}
		return result;
	}

	/**
	 * A device reporting the telephony feature counts as having an earpiece without probing, and
	 * that answer is not cached. Otherwise the voice-call stream's device mask is read through
	 * reflection, with the method and constant looked up by name, and the result is cached. Any
	 * failure in the lookup defaults to true.
	 */
	public static boolean hasEarpiece() {
		boolean hasXFeature = IxleVanApp.getAppContext()
				.getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

		if (hasXFeature)
			return true;

		if (mHasEarpiece != null) {
			return mHasEarpiece;
		}

		try {
			AudioManager am = (AudioManager) IxleVanApp.getAppContext()
					.getSystemService(Context.AUDIO_SERVICE);
			Method method = AudioManager.class.getMethod("getDevicesForStream",
					int.class);
			int DEVICE_OUT_EARPIECE = AudioManager.class.getField(
					"DEVICE_OUT_EARPIECE").getInt(null);
			int audioRoutes = (Integer) method.invoke(am,
					AudioManager.STREAM_VOICE_CALL);
			// The earpiece bit must be set in the mask; other output bits do not affect the test.
			if ((audioRoutes & DEVICE_OUT_EARPIECE) == DEVICE_OUT_EARPIECE) {
				Log.w(TAG, "Built-in earpiece hack code: HAS earpiece");
				mHasEarpiece = true;
			} else {
				Log.w(TAG, "Built-in earpiece hack code: NOT HAS earpiece");
				mHasEarpiece = false;
			}
		} catch (Throwable e) {
			Log.w(TAG,
					"Error while checking earpiece. Set HAS earpiece by default: "
							+ e.toString());
			mHasEarpiece = true;
		}
		return mHasEarpiece;
	}

}
