package com.ixlevan.android.voip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lorsatec.android.activity.ActivityCallback;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.sip.result.SipOperationResult;
import com.lorsatec.android.utils.media.RCMediaManager;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.service.clientInfo.NetworkQualityDetectionHelper;
import com.ixlevan.android.utils.CallLogPollPolicy;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.ActiveCallKeyPadView;
import com.ixlevan.android.utils.ui.widget.ScreenLockerLayout;
import com.ixlevan.android.utils.ui.widget.UiTransformer;
import com.ixlevan.android.wtl.support.CallNameResolver;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.service.command.AsyncCommandResult;
import com.ixlevan.wtl.utils.PhoneStateChangedReceiver;

import java.lang.ref.SoftReference;

/**
 * In-call screen for VoIP calls. It handles outgoing (type 1) and incoming (type 2) launches,
 * keeps the focused call in currentCall and puts other live calls on hold.
 */
public class VoipCallStatusActivity extends SwipeBackActivity implements
        ActivityCallback {
    private static final String TAG = "[RC]VoipCallStatusActivity";

    /**
     * Process-wide flag, reset to false at the start of every onCreate.
     */
    public static boolean inCallScreenVisible = false;

    private boolean initialized;
    private SimpleDraweeView avatarView;
    private ImageView backgroundImage;
    private ActiveCallKeyPadView keyPadExtra, recordButton, parkButton,
                                 flipButton;

    private boolean audioRouteLocked;

    private ScreenLockerLayout lockerOverlay;

    private TextView callInfoText, durationText, callerNumberView;

    private View callInfoView;
    private ImageView avatarImage2;

    private boolean autoDial;
    private CallStatusHandler activityHandler;
    RingOutAgent.SwitchCallParam switchCallParam;
    private ActivityHandler activityHandler2;
    private FlagResetHandler flagResetHandler;
    private long callerId2;

    private AlertDialog alertDialog;
    // Phone number of the remote party
    String toNumber;
    private String toName;

    String callerId;

    String parkLocation;
    String countryId;

    private PowerManager.WakeLock wakeLock;

    private LongSparseArray<CallNameResolver> contactInfoMap;

    private ProximityUtils screenLockManager;
    private ContactPhotoLoader audioRouteController;
    private int avatarHeight;

    private ProfileImageReceiver profileImageReceiver;

    private boolean audioRouteShown = false;
    private boolean audioRouteDebug = false;
    private int audioRouteIndex;
    private UiTransformer uiTransformer;
    private long transferCallId;
    private Dialog activeDialog;
    private boolean flipInProgress;
    private RCMediaManager mediaManager;
    private IxleVanApp app;
    private CallInfoTask activeCallTracker = null;

    private TelephonyCall currentCall;

    private RCMediaManager.AudioRouteChangedCallback audioRouteCallback;
    private PhoneStateChangedReceiver.OnPhoneStateListener phoneStateListener;
    private String incomingNetworkType;
    private TelephonyManager telephonyManager;
    private NetworkQualityTask networkQualityTask;

    private class ProfileImageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && TextUtils.equals(
                    "com.ixlevan.android.intent.action.ACTION_PROFILE_EXTENSION_IMAGE_UPDATED",
                    intent.getAction())) {

                updateAvatar();
            }
        }
    }

    private static class FlagResetHandler extends Handler {

        /**
         * A SoftReference lets the activity be collected while messages are still queued; messages
         * that arrive after that are dropped.
         */
        private final SoftReference<VoipCallStatusActivity> activityRef;

        public FlagResetHandler(final VoipCallStatusActivity activity) {
            this.activityRef = new SoftReference<VoipCallStatusActivity>(
                    activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            final VoipCallStatusActivity activity = activityRef.get();
            if (activity == null)
                return;

            // Dispatches on arg1, not what; each code clears exactly one flag and unknown codes
            // are ignored.
            switch (msg.arg1) {
            case 11:
                activity.firstFlag = false;
                break;
            case 12:
                activity.audioSourceOpened = false;
                break;
            case 13:
                activity.callActivated = false;
                break;
            case 14:
                activity.callEnded2 = false;
                break;

            default:
                break;
            }
        }
    }

    private static class CallStatusHandler extends Handler {
        private final SoftReference<VoipCallStatusActivity> activityRef;

        public CallStatusHandler(final VoipCallStatusActivity activity) {
            activityRef = new SoftReference<VoipCallStatusActivity>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            final VoipCallStatusActivity activity = activityRef.get();
            if (activity == null)
                return;
            switch (msg.what) {
            case 2:
                if (!activity.isFinishing()) {
                    CallLogPollPolicy.getInstance(activity).handleEvent(
                            activity, 2);
                    // Code 2 finishes the screen unless callEnded is already set, then clears the
                    // park and switch-call state.
                    if (!activity.callEnded) {
                        activity.finish();
                        if (!TextUtils.isEmpty(activity.parkLocation)) {
                            activity.parkLocation = null;
                        }

                        if (activity.switchCallParam != null) {
                            activity.switchCallParam = null;
                        }

                    }
                }
                break;
            case 3:
                // msg.obj must be a Long for codes 3 and 4, or the cast throws.
                activity.setStartRecordingState2((Long) msg.obj, false);
                break;
            case 4:
                activity.setEndRecordingState2((Long) msg.obj, false);
                break;

            default:
                break;
            }
        }
    }

    private class TransferTimeoutTask implements Runnable {

        long callId;

        TransferTimeoutTask(final long callId) {
            this.callId = callId;
        }

        @Override
        public void run() {
            pendingTransferIds.remove(callId);
            // The call is hung up only if it is not the one recorded in transferCallId; the
            // pending id is dropped either way.
            if (transferCallId != callId) {
                final TelephonyCall call = PhoneManager
                        .getTelephonyCallById(callId);
                if (call != null) {
                    // The count is taken before hangUp, so a value of 1 means the hung-up call was
                    // the last active one and the screen is told the call ended.
                    final int num = PhoneManager.activeCalls().size();
                    call.hangUp();
                    if (num == 1) {
                        Logger3.warn(
                                TAG,
                                "Transfer failed , End call and Finish activity. No more active calls.");
                        sendCallInfo(new SipOperationResult(true, true, 1, 0, 0,
                                null, false));
                    }
                }
            }
        }

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableEdgeTracking();
        Logger3.verbose(TAG, "onCreate(): starting...");

        // The call ids come from the launch intent, so a restored instance is finished instead of
        // being rebuilt from saved state.
        if (savedInstanceState != null) {
            Logger3.verbose(TAG, "onCreate(): Activity re-creation forbidden; FINISH");
            finish();
            return;
        }

        initialized = false;
        inCallScreenVisible = false;

        avatarHeight = this.getResources().getDimensionPixelOffset(
                R.dimen.active_call_avatar_height);
        Logger3.info(TAG,
                "Low Latency hardware="
                        + getPackageManager().hasSystemFeature(
                                PackageManager.FEATURE_AUDIO_LOW_LATENCY));

        app = (IxleVanApp) getApplication();
        mediaManager = app.getMediaManager();
        // The media manager may not exist yet; it is fetched again before starting the
        // double-check timer.
        if (mediaManager != null) {
            mediaManager.setAudioRouteChangedCallback(audioRouteCallback);
        }
        audioRouteController = new ContactPhotoLoader();

        profileImageReceiver = new ProfileImageReceiver();
        registerReceiver(
                profileImageReceiver,
                new IntentFilter(
                        "com.ixlevan.android.intent.action.ACTION_PROFILE_EXTENSION_IMAGE_UPDATED"));

        // Any value other than 1 (outgoing) or 2 (incoming), including the default -1, skips both
        // branches and leaves toNumber and toName null.
        final int callType = getIntent()
                .getIntExtra("com.ixlevan.android.intent.extra.VOIP_CALL_TYPE", -1);

        // Outgoing call
        if (callType == 1) {
            final long outgoingCallId = getIntent().getLongExtra(
                    "com.ixlevan.android.intent.extra.VOIP_OUTGOING_CALL_ID", -1);
            final TelephonyCall currentTelephonyCall = PhoneManager
                    .getTelephonyCallById(outgoingCallId);

            if (currentTelephonyCall == null) {
                Logger3.error(TAG, "onCreate(): invalid callId: " + outgoingCallId);
                finish();
                return;
            }

            toNumber = getIntent().getStringExtra(
                    "com.ixlevan.android.intent.extra.CALL_TO_NUMBER");

            toName = getIntent().getStringExtra(
                    "com.ixlevan.android.intent.extra.CALL_TO_NAME");

            parkLocation = getIntent().getStringExtra("FROM_PARK_LOCATION");
            switchCallParam = getIntent().getParcelableExtra("FROM_CALL_SWITCH");

            if (TextUtils.isEmpty(toName) && TextUtils.isEmpty(toNumber)) {
                // Fall back to the number and name of the call itself
                toNumber = CallNameResolver.resolveParkedNumber(currentTelephonyCall.callInfo()
                        .to());
                toName = currentTelephonyCall.callInfo().name();
            }
            // The name falls back to the number for display; both stay null if neither the intent
            // nor the call supplied one.
            if (toName == null) {
                toName = toNumber;
            }
            // hasExtra is checked rather than the value, so an extra that is present but null
            // still replaces the call's own id.
            if (getIntent().hasExtra(
                    "com.ixlevan.android.intent.extra.CALL_CALLER_ID")) {
                callerId = getIntent().getStringExtra(
                        "com.ixlevan.android.intent.extra.CALL_CALLER_ID");
            } else {
                callerId = currentTelephonyCall.callInfo().callId();
            }

            countryId = PhoneParserProvider.getCountryIdString();

            CallNameResolver contactInfo = new CallNameResolver();
            contactInfo.setMatchName(toName);
            contactInfo.setToNumber(toNumber);
            // The resolver is stored before bindContact starts so that the listener can always
            // look it up in contactInfoMap.
            contactInfoMap.put(outgoingCallId, contactInfo);
            // The listener reads the resolver of currentCall, not of outgoingCallId, because
            // currentCall may be switched to another active call below before the contact is
            // bound.
            contactInfo.bindContact(outgoingCallId, new CallNameResolver.BindContactListener() {

                @Override
                public void onContactBound(long callerId) {
                    if (currentCall == null) {
                        Logger3.error(
                                TAG,
                                "bindContact onFinished(): On incorrect status. Why currentTelephonyCall==null  ??");
                    } else {

                        // update new contact info
                        CallNameResolver contactInfo = contactInfoMap
                                .get(currentCall.getId());
                        final String contactName = contactInfo.getContactName();
                        if (contactName != null) {
                            toName = contactName;
                        }
                    }
                }
            });

            setCurrentCall(currentTelephonyCall);
            subscribeToCall(currentTelephonyCall, false);

            // If the call is finished, try to get data from other call, if any
            if (currentTelephonyCall.state() == CallState.TERMINATED
                    || currentTelephonyCall.state() == CallState.FINISHED) {
                if (PhoneManager.activeCalls().isEmpty()) {
                    Logger3.error(
                            TAG,
                            "onCreate(): call "
                                    + currentTelephonyCall.getId()
                                    + " finished or terminated and no active calls");
                    finish();
                    return;
                } else {
                    // The screen switches to the first active call, but toNumber, toName and
                    // callerId still describe the finished call.
                    setCurrentCall(PhoneManager.activeCalls().get(0));
                    Logger3.error(
                            TAG,
                            "onCreate(): call "
                                    + currentTelephonyCall.getId()
                                    + " finished or terminated but there are any active calls: "
                                    + PhoneManager.activeCalls().size());
                }
            }

            // Put every other live call on hold
            for (TelephonyCall call : PhoneManager.calls()) {
                if (call.getId() != currentCall.getId()
                        && call.state() != CallState.INITIAL
                        && call.state() != CallState.TERMINATED
                        && call.state() != CallState.FINISHED) {
                    if (contactInfoMap.get(call.getId()) == null) {
                        CallNameResolver contactInfo2 = new CallNameResolver();
                        contactInfoMap.put(call.getId(), contactInfo2);
                    }
                    contactInfoMap.get(call.getId()).bindContact(call.getId(),
                            null);
                    subscribeToCall(call, false);
                    if (!call.getMedia().isHold()) {
                        if (call.state() == CallState.TALK) {
                            call.updateMediaStatistics();
                            call.getRTCPStatistics();
                            call.getMedia().setHold(true, new AsyncCommandResult() {

							});
                            call.sendRTCPXRStatistics();
                        } else {
                            call.callInfo().postPoneCallHold(true);
                        }
                    }
                }
            }

            audioRouteLocked = getIntent()
                    .getBooleanExtra(
                            "com.ixlevan.android.intent.extra.TRY_NETWORK_QUALITY_DETECTION_AGAIN",
                            false);

            // startCall is deferred to NetworkQualityTask only when detection is enabled and the
            // intent asked to try again. Otherwise the call starts immediately.
            if (NetworkQualityDetectionHelper.isNetworkQualityDetectionEnabled()
                    && audioRouteLocked) {
                networkQualityTask = new NetworkQualityTask();
                networkQualityTask.execute();
            } else {
                startCall(currentTelephonyCall);
            }

        // Incoming call
        } else if (callType == 2) {

            if (networkQualityTask != null && currentCall != null) {
                networkQualityTask.cancel(true);
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                currentCall.hangUp();
            }

            final long newCallId = getIntent().getLongExtra(
                    WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO, -1);
            incomingNetworkType = getIntent().getStringExtra(
                    WtlInstance.EXTRA_VOIP_INCOMING_CALL_NETWORK_TYPE);
            final TelephonyCall newCall = PhoneManager
                    .getTelephonyCallById(newCallId);
            // The resolver is stored under newCallId even when the call lookup fails, so a -1 key
            // can remain in the map after the early finish.
            CallNameResolver contactInfo2 = new CallNameResolver();

			if (newCall != null && newCall.callInfo() != null){
				contactInfo2.setMatchName(newCall.callInfo().name());
			}

            contactInfoMap.put(newCallId, contactInfo2);

            if (newCall == null) {
                Logger3.error(TAG, "onCreate(): invalid callId: " + newCallId);
                finish();
                return;
            }

            setCurrentCall(newCall);
            subscribeToCall(newCall, false);

            // If the call is finished, try to get data from other call, if any
            if (newCall.state() == CallState.TERMINATED
                    || newCall.state() == CallState.FINISHED) {
                if (PhoneManager.activeCalls().isEmpty()) {
                    Logger3.error(
                            TAG,
                            "onCreate(): call " + newCall.getId()
                                    + " finished or terminated and no active calls");
                    finish();
                    return;
                } else {
                    setCurrentCall(PhoneManager.activeCalls().get(0));
                    Logger3.error(
                            TAG,
                            "onCreate(): call " + newCall.getId()
                                    + " finished or terminated but there are any active calls: ");
                }
            }

            // Put every other live call on hold
            for (TelephonyCall call : PhoneManager.calls()) {

                if (call.getId() != currentCall.getId()
                        && call.state() != CallState.INITIAL
                        && call.state() != CallState.TERMINATED
                        && call.state() != CallState.FINISHED) {

                    subscribeToCall(call, false);

                    if (contactInfoMap.get(call.getId()) == null) {
                        CallNameResolver contactInfo3 = new CallNameResolver();
                        contactInfoMap.put(call.getId(), contactInfo3);
                    }

                    contactInfoMap.get(call.getId()).bindContact(call.getId(),
                            null);
                    if (!call.getMedia().isHold()) {
                        if (call.state() == CallState.TALK) {
                            call.updateMediaStatistics();
                            call.getRTCPStatistics();
                            call.getMedia().setHold(true, new AsyncCommandResult() {

							});
                            call.sendRTCPXRStatistics();
                        } else {
                            call.callInfo().postPoneCallHold(true);
                        }
                    }
                }
            }

            // For an incoming call the remote party is the caller, so toNumber takes the "from"
            // side.
            toNumber = newCall.callInfo().from();
            toName = newCall.callInfo().name();

            contactInfo2.bindContact(newCall.getId(),
                    new CallNameResolver.BindContactListener() {

                        @Override
                        public void onContactBound(long phoneCallId) {

                            CallNameResolver nameResolver = contactInfoMap.get(currentCall.getId());
                            final String contactName = nameResolver.getContactName();
                            if (!TextUtils.isEmpty(contactName)) {
                                toName = contactName;
                                // Contact binding may complete before the views exist, so the
                                // label is set only once callerNumberView is available.
                                if (callerNumberView != null) {
                                    setContactName(toName);
                                }
                            }
                            updateAvatar();
                        }
                    });

        }

        if (SharedState.debugEnabled) {
            Logger3.verbose(TAG, "onCreate(): to_number: " + toNumber + " ,to_name: " + toName);
        }

        // The handlers are created only after call setup, so activityHandler2 stays null whenever
        // onCreate returned early. onStart relies on this.
        activityHandler = new CallStatusHandler(this);
        activityHandler2 = new ActivityHandler(this);
        flagResetHandler = new FlagResetHandler(this);

        autoDial = true;

        // Keep the screen on, show over the lock screen and dismiss the keyguard while a call is
        // shown.
        initScreen(DeviceUtils.getOrientation(this));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // Key presses are not turned into dialing or search input.
        setDefaultKeyMode(DEFAULT_KEYS_DISABLE);
        telephonyManager = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
        audioRouteIndex = 0;
        uiTransformer = new UiTransformer(getWindow().getDecorView()
                .findViewById(android.R.id.content), this);

        initAfterCreate();
        if (mediaManager != null) {
            mediaManager.startDoubleCheckCallTimer();
        } else {
            mediaManager = app.getMediaManager();
            if (mediaManager != null)
                mediaManager.startDoubleCheckCallTimer();
        }
        PhoneManager.startCheckAudioDeviceRefShortTimer();
        showDialogFromIntent(getIntent());
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (activityHandler2 != null) {
            // Before a call is talking and after it ends, duration and secure indicator are hidden
            // and the signal shows -1.
            if (currentCall.state() == CallState.INITIAL
                    || currentCall.state() == CallState.IN_PROGRESS
                    || currentCall.state() == CallState.TERMINATED
                    || currentCall.state() == CallState.FINISHED) {
                onSelectionCountChanged(View.INVISIBLE);
                updateSignalQuality(-1);
                setSecureIndicatorVisibility(View.INVISIBLE);
            }
            if (currentCall.state() != CallState.TERMINATED
                    && currentCall.state() != CallState.FINISHED) {
                // Schedule the periodic call duration update
                try {
                    Message msg = activityHandler2.obtainMessage(
                            1102,
                            1102, 0);
                    activityHandler2.sendMessageDelayed(msg,
                            1000L);
                    Logger.d("start sf_update_duration sending");
                } catch (Exception e2) {
                    Logger3.warn(TAG, "onStart() send msg error " + e2.toString());
                }

                // Schedule the call consistency check
                try {
                    Message msg = activityHandler2.obtainMessage(
                            1108,
                            1108, 0);
                    activityHandler2.sendMessageDelayed(msg,
                            15000L);
                } catch (Exception e3) {
                    Logger3.warn(TAG, "onStart() send cc msg error " + e3.toString());
                }
                // The phone-state listener is added only for live calls; onStop removes it
                // unconditionally.
                PhoneStateChangedReceiver.addListener(phoneStateListener);
            } else {
                avatarImage2.setVisibility(View.INVISIBLE);
                durationText.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the foreground calls activeCall on the current call unless it has already ended.
        if (currentCall != null && currentCall.state() != CallState.FINISHED
                && currentCall.state() != CallState.TERMINATED) {
            currentCall.activeCall();
        }
        PhoneStateChangedReceiver.removeListener(phoneStateListener);
        if (activityHandler2 != null) {
            try {
                activityHandler2.removeMessages(1102);
                Logger.d("remove sf_update_duration message");
            } catch (Exception e2) {
                Logger3.verbose(TAG, "onStop remove duration " + e2);
            }

            try {
                activityHandler2.removeMessages(1108);
            } catch (Exception e3) {
                Logger3.verbose(TAG, "onStop remove consistency " + e3);
            }

        }

    }

    /**
     * The flags are checked in this order and only the first one that is true is handled.
     */
    private void showDialogFromIntent(Intent intent) {

        boolean isFromVoipUnavailable = intent
                .getBooleanExtra("com.ixlevan.android.intent.extra.IS_FROM_VOIP_UNAVAILABLE", false);

        if (isFromVoipUnavailable) {
            Logger3.warn(TAG, "checkAndShowDialog(): From VoipUnavailable, finish");
            checkVoipUnavailable();
            return;
        }

        boolean isFromVoipBlocking = intent
                .getBooleanExtra("com.ixlevan.android.intent.extra.IS_FROM_VOIP_BLOCKING", false);

        if (isFromVoipBlocking) {
            Logger3.warn(TAG, "checkAndShowDialog(): From VoipBlocking, finish");
            checkCountryBlock();
            return;
        }

        boolean isFromVoipOverWwanDisable = intent
                .getBooleanExtra("com.ixlevan.android.intent.extra.IS_FROM_VOIP_OVER_WWAN_DISABLE", false);

        if (isFromVoipOverWwanDisable) {
            Logger3.warn(TAG, "checkAndShowDialog(): From VoIP over WWAN disable, finish");
            checkWwanDisabled();
        }
    }

    private void initAfterCreate() {
        acquireWakeLockAndLocker();
        Logger3.verbose(TAG, "onCreate(): finished");
    }

    private void acquireWakeLockAndLocker() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Bright screen, wake the device on acquire, and keep the screen on briefly after release.
        // The lock has no timeout and stays held until releaseWakeLockAndLocker.
        wakeLock = pm
                .newWakeLock(
                        (PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                                | PowerManager.ON_AFTER_RELEASE
                        ), "IxleVan VoIP Call");
        // The isHeld check keeps a second acquire from adding another reference, since one release
        // must free the lock.
        if (wakeLock != null && !wakeLock.isHeld()) {
            Logger3.verbose(TAG, "Acquire Wake Lock");
            wakeLock.acquire();
        }
        // The proximity screen locker is used only on non-tablet devices.
        if (!ActivityUtils.isTablet()) {
            screenLockManager = new ProximityUtils(this);
            screenLockManager.setScreenLocker(lockerOverlay);
            lockScreen2(4);
        }
    }

    private void releaseWakeLockAndLocker() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                Logger3.verbose(TAG, "Release Wake Lock");
                wakeLock.release();
                // The reference is cleared only when the lock was held; an unheld lock object is
                // kept.
                wakeLock = null;
            }
        }
        if (screenLockManager != null) {
            screenLockManager.destroy2();
            screenLockManager = null;
        }
    }

    private void cleanupCallState() {
        // A positive callerId2 is a tracked call. If it has left PhoneManager.calls(), the
        // finished broadcast is sent once and the id is reset to 0 so it is not repeated.
        if (callerId2 > 0) {
            // Find the call that is still tracked, if any
            TelephonyCall c2 = null;
            for (TelephonyCall c : PhoneManager.calls()) {
                if (c.getId() == callerId2) {
                    c2 = c;
                }
            }

            if (c2 == null) {
                Intent intent = new Intent("com.ixlevan.android.intent.action.ACTION_CURRENT_CALL_FINISHED");
                intent.putExtra("com.ixlevan.android.intent.extra.CALL_CALLER_ID", callerId2);
                IxleVanApp.getAppContext().sendBroadcast(intent);
                callerId2 = 0;
            }
        }
        // -1 means no transfer is tracked. The transfer dialog is closed once its call no longer
        // exists.
        if (transferCallId != -1 && PhoneManager.getTelephonyCallById(transferCallId) == null
                && activeDialog != null) {
            if (activeDialog.isShowing()) {
                activeDialog.dismiss();
            }
            activeDialog = null;
            transferCallId = -1;
        }

        // The flip-finished broadcast is sent on every pass while flipInProgress is set; this
        // method does not clear the flag.
        if (flipInProgress) {
            Intent intent = new Intent("com.ixlevan.android.intent.action.ACTION_CURRENT_FLIP_FINISHED");
            IxleVanApp.getAppContext().sendBroadcast(intent);
        }
    }


    /**
     * The argument is passed straight to setVisibility, so it must be a View visibility constant.
     */
    private void onSelectionCountChanged(final int selectedCount) {
        durationText.setVisibility(selectedCount);
    }

}
