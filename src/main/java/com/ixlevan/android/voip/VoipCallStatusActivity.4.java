package com.ixlevan.android.voip;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsatec.android.activity.ActivityCallback;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.sip.result.SipOperationResult;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.parklocations.ParkLocation;
import com.ixlevan.android.parklocations.ParkLocationStore;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.service.clientInfo.NetworkQualityDetectionHelper;
import com.ixlevan.android.utils.CallLogPollPolicy;
import com.ixlevan.android.utils.ui.widget.ActiveCallKeyPadView;
import com.ixlevan.android.wtl.support.CallNameResolver;
import com.ixlevan.android.wtl.support.HttpRegistrationManager;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.AccountAuthority;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.RegistrationManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.service.command.AsyncCommandResult;
import com.ixlevan.wtl.utils.AccountManagment;

import java.lang.ref.SoftReference;

public class VoipCallStatusActivity extends SwipeBackActivity implements ActivityCallback {

    private static final int REMOVE_SPEAKER_VIEW = 2;
    private static final int START_RECORDING_MINIMUM_VIEW = 3;
    private static final int END_RECORDING_MINIMUM_VIEW = 4;

    private static final int FIRST_FLAG = 11;
    private static final int AUDIO_SOURCE_HOLD = 12;
    private static final int CALL_ACTIVATED_FLAG = 13;
    private static final int CALL_ENDED_FLAG = 14;

    public static boolean isRunning;

    String parkLocation;

    RingOutAgent.SwitchCallParam switchCallParam;

    private Dialog confirmDialog;

    private TelephonyCall currentCall;

    private String flipToastText;

    private TextView callInfoText;

    private ActiveCallKeyPadView muteButton;

    private ActiveCallKeyPadView parkButton;

    private ImageView avatarImage2;

    private CallInfoTask activeCallTracker = null;

    private boolean callEnded;

    private int activeCallCount;

    private String incomingNetworkType;

    private boolean retryNetworkQualityDetection;

    private NetworkQualityTask networkQualityTask;

    String toNumber;
    private String toName;
    String callerId;
    String countryId;

    // true when no call other than the current one is still active
    private boolean noOtherActiveCalls;

    private LongSparseArray<CallNameResolver> contactInfoMap;

    private boolean awaitingConfirmation;

    private class ProfileImageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null &&
                    TextUtils.equals("com.ixlevan.android.intent.action.ACTION_PROFILE_EXTENSION_IMAGE_UPDATED",
                            intent.getAction())) {
                VoipCallStatusActivity.this.updateAvatar();
            }

        }
    }

    /**
     * Holds the activity only through a SoftReference so queued messages do not keep it alive.
     * Messages that arrive after the reference is cleared are dropped.
     */
    private static class CallStatusHandler extends Handler {
        private final SoftReference<VoipCallStatusActivity> activityRef;

        public CallStatusHandler(VoipCallStatusActivity activity) {
            activityRef = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            final VoipCallStatusActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Dispatches on msg.what. The recording messages must carry a non-null Long in
            // msg.obj, or the cast or unboxing throws.
            switch (msg.what) {
                case REMOVE_SPEAKER_VIEW:
                    if (!activity.isFinishing()) {
                        // call log polling policy
                        CallLogPollPolicy.getInstance(activity).handleEvent(activity, 2);
                        // The activity finishes here only when callEnded is false. Park and
                        // call-switch parameters are then cleared so they are not reused.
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
                case START_RECORDING_MINIMUM_VIEW:
                    activity.setStartRecordingState2((Long) msg.obj, false);
                    break;
                case END_RECORDING_MINIMUM_VIEW:
                    activity.setEndRecordingState2((Long) msg.obj, false);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Flag codes travel in msg.arg1, not msg.what. Codes 11 to 14 therefore use a separate range
     * from the message codes 2 to 4.
     */
    private static class FlagResetHandler extends Handler {
        private final SoftReference<VoipCallStatusActivity> activityRef;

        public FlagResetHandler(VoipCallStatusActivity activity) {
            activityRef = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            final VoipCallStatusActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.arg1) {
                case FIRST_FLAG:
                    activity.firstFlag = false;
                    break;
                case AUDIO_SOURCE_HOLD:
                    activity.audioSourceOpened = false;
                    break;
                case CALL_ACTIVATED_FLAG:
                    activity.callActivated = false;
                    break;
                case CALL_ENDED_FLAG:
                    activity.callEnded2 = false;
                    break;
                default:
                    break;
            }

        }

    }

    private void startCall(final TelephonyCall call) {
        if (call == null) {
            return;
        }
        boolean onDemandRegistration = RcmProviderHelper.isVoipOnDemand(this);
        boolean alwaysRegistered = RcmProviderHelper.isVoipAlwaysOn(this);
        // Registration comes first only when VoIP is set to on-demand and not to always-on. With
        // either setting alone, an already registered client places the call at once.
        boolean registerFirst = onDemandRegistration && !alwaysRegistered;
        // The call is placed directly only when registration is not forced, no HTTP registration
        // is running and SIP is registered. Every other case falls through to the registration
        // path below.
        if (!registerFirst && !HttpRegistrationManager.getInstance().isInProgress()
                && PhoneManager.registrationManager().isRegistred()) {
            Logger.d("start normal VoIP call");
            if (!TextUtils.isEmpty(parkLocation)) {
                ParkLocation location = ParkLocationStore.getInstance().get(parkLocation);
                call.pickupFromParkLocation(String.format(getString(com.ixlevan.android.R.string.park_to_info),
                        location.getName()), location.getParkId(), location.getExtensionId(),
                        location.getExtensionNumber(), callerId, countryId);
            } else if (switchCallParam != null) {
                call.callSwitchOver(PhoneParserProvider.normalizeNumber(RcmProviderHelper.getMainNumber(this)),
                        switchCallParam.a, switchCallParam.b, switchCallParam.c, callerId, countryId);
                if (!TextUtils.isEmpty(toNumber)) {
                    call.callInfo().setTo(toNumber);
                }
            } else {
                call.invite(toNumber, callerId, countryId);
            }
            return;
        }

        if (!PhoneManager.registrationManager().isRegistred()) {
            Logger.d("WTL is not registred, try to send REGISTER");
        }
        if (!TextUtils.isEmpty(toNumber)) {
            call.callInfo().setTo(toNumber);
        }
        AccountAuthority account = AccountManagment.getAccount(IxleVanApp.g());
        // The listener re-enters startCall with the same call. It relies on the processed flag set
        // below to tell a second pass apart from the first.
        final RegistrationManager.OnRegisterListener registerListener = new RegistrationManager.OnRegisterListener() {
            @Override
            public void onRegistred() {
                // place the pending call once registration has finished
                startCall(call);
            }
        };

        // count the active calls and the ones on hold
        int onHoldCount = 0;
        int totalCount = 0;
        for (TelephonyCall otherCall : PhoneManager.calls()) {
            // && binds tighter than ||. An INITIAL call counts only if it has a non-empty "to".
            // IN_PROGRESS, MEDIA_ROUTED and TALK calls always count. The call being started is
            // included when it qualifies.
            if (otherCall.state() == CallState.INITIAL && otherCall.callInfo().to() != null
                    && !otherCall.callInfo().to().isEmpty() || otherCall.state() == CallState.IN_PROGRESS
                    || otherCall.state() == CallState.MEDIA_ROUTED || otherCall.state() == CallState.TALK) {
                totalCount++;
                if (otherCall.getMedia().isHold()) {
                    onHoldCount++;
                }
            }
        }
        Intent intent = new Intent(WtlInstance.ACTION_VOIP_CALLS_NUMBER_CHANGED);
        intent.putExtra(WtlInstance.EXTRA_VOIP_CALLS_NUMBER_CHANGED_TOTAL, totalCount);
        intent.putExtra(WtlInstance.EXTRA_VOIP_CALLS_NUMBER_CHANGED_ON_HOLD, onHoldCount);
        WtlInstance.getContext().sendBroadcast(intent);

        // Every registration branch below sets the processed flag. An INITIAL call that already
        // went through here does nothing on a second pass, so the listener is not set or
        // registration started twice.
        if (call.state() == CallState.INITIAL && call.callInfo().isProcessed()) {
            Logger.i("Outgoing call has processed already. Do nothing");
        } else if (account != null) {
            if (!HttpRegistrationManager.getInstance().isInProgress()) {
                Logger.i("Http registration NOT in progress. Start sip registration and call");
                // While WTL is disposing and registration is forced, WTL is re-initialized first.
                // The register listener is attached only in onInitialized, after initialization
                // finishes.
                if (WtlInstance.isDisposingState() && registerFirst) {
                    WtlInstance.OnWtlInitializedListener initializedListener = new WtlInstance.OnWtlInitializedListener() {
                        @Override
                        public void onInitialized() {
                            Logger3.i("[RC]VoipCallStatusActivity",
                                    "set register listener, then start a call once registration is finished");
                            PhoneManager.registrationManager().setOnRegistredListener(registerListener);
                        }
                    };
                    Logger3.i("[RC]VoipCallStatusActivity", "re-initialize WtlInstance after disposing");
                    WtlInstance.setOnInitializedListener(initializedListener);
                    WtlInstance.initialize(IxleVanApp.g(), true);
                } else {
                    PhoneManager.registrationManager().register(account, registerListener);
                }
                call.callInfo().setProcessed(true);
            } else {
                Logger.i("Http registration in progress. Set OnRegister listener");
                PhoneManager.registrationManager().setOnRegistredListener(registerListener);
                call.callInfo().setProcessed(true);
            }
        } else {
            Logger.i("Http registration in progress. Set OnRegister listener");
            PhoneManager.registrationManager().setOnRegistredListener(registerListener);
            call.callInfo().setProcessed(true);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        Logger3.i("[RC]VoipCallStatusActivity", "onNewIntent(): ****** Started!");
        if (intent == null) {
            return;
        }
        // A confirmation dialog still open from an earlier call is dropped, and its pending end
        // and confirmation state are reset for the new intent.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
            callEnded = false;
            awaitingConfirmation = false;
        }
        // setIntent runs before anything reads getIntent(). The getIntent() reads below therefore
        // see this new intent, not the one that started the activity.
        setIntent(intent);
        processIntent(intent);
        // Type 1 is handled as an outgoing call id, type 2 as an incoming call id. Any other
        // value, including a missing extra (-1), only re-checks the other calls.
        int callType = intent.getIntExtra("com.ixlevan.android.intent.extra.VOIP_CALL_TYPE", -1);
        if (callType == 1) {
            long callId = intent.getLongExtra("com.ixlevan.android.intent.extra.VOIP_OUTGOING_CALL_ID", -1L);
            TelephonyCall call = PhoneManager.getTelephonyCallById(callId);
            // A missing, FINISHED or TERMINATED call is ignored, and the current call and state
            // stay unchanged.
            if (call == null || call.state() == CallState.FINISHED || call.state() == CallState.TERMINATED) {
                Logger3.e("[RC]VoipCallStatusActivity", "onNewIntent(): invalid callId: " + callId);
                return;
            }
            String number = intent.getStringExtra("com.ixlevan.android.intent.extra.CALL_TO_NUMBER");
            String name = intent.getStringExtra("com.ixlevan.android.intent.extra.CALL_TO_NAME");
            parkLocation = intent.getStringExtra("FROM_PARK_LOCATION");
            switchCallParam = (RingOutAgent.SwitchCallParam) getIntent().getParcelableExtra("FROM_CALL_SWITCH");
            // The call's own "to" and name are used only when the intent supplies neither name nor
            // number.
            if (TextUtils.isEmpty(name) && TextUtils.isEmpty(number)) {
                number = CallNameResolver.extractNumber(call.callInfo().to());
                name = call.callInfo().name();
            }
            // A call-switch request may go on without a number. Any other outgoing call needs one.
            if (number == null && switchCallParam == null) {
                Logger3.e("[RC]VoipCallStatusActivity", "onNewIntent(): invalid to number: " + number);
                return;
            }
            // With no name, the number is shown in its place. For a call switch the name can stay
            // null.
            if (name == null) {
                name = number;
            }
            toNumber = number;
            toName = name;
            if (intent.hasExtra("com.ixlevan.android.intent.extra.CALL_CALLER_ID")) {
                callerId = getIntent().getStringExtra("com.ixlevan.android.intent.extra.CALL_CALLER_ID");
            } else {
                // Without an explicit caller id extra, the call's own call id is used.
                callerId = call.callInfo().callId();
            }
            countryId = PhoneParserProvider.getCountryId();
            Logger3.i("[RC]VoipCallStatusActivity",
                    String.format("onNewIntent(): to_number: %s outbound caller id: %s contry id: %s", toNumber,
                            callerId, countryId));
            setIntent(intent);
            CallNameResolver resolver = new CallNameResolver();
            contactInfoMap.put(callId, resolver);
            resolver.setName(name);
            resolver.setNumber(toNumber);
            resolver.bindContact(callId, new CallNameResolver.BindContactListener() {
                @Override
                public void onContactBound(long contactId) {
                    // The bound contact is read for whatever call is current when binding
                    // finishes, which need not be the callId bound here.
                    if (VoipCallStatusActivity.this.currentCall == null) {
                        Logger3.e("[RC]VoipCallStatusActivity",
                                "bindContact onFinished(): On incorrect status. Why currentTelephonyCall==null  ??");
                    } else {
                        String resolvedName = VoipCallStatusActivity.this.contactInfoMap
                                .get(VoipCallStatusActivity.this.currentCall.getId()).getName();
                        if (resolvedName != null) {
                            VoipCallStatusActivity.this.toName = resolvedName;
                        }
                    }
                }
            });
            // The current call must be set before holdOtherCalls, which compares every call
            // against it.
            setCurrentCall(call);
            updateCallState(call, true);
            holdOtherCalls();
            // The state is refreshed again after other calls have been put on hold.
            updateCallState(call, true);
            retryNetworkQualityDetection = getIntent()
                    .getBooleanExtra("com.ixlevan.android.intent.extra.TRY_NETWORK_QUALITY_DETECTION_AGAIN",
                            false);
            // When detection is enabled and a retry is requested, the network quality task runs
            // and startCall is not called here.
            if (NetworkQualityDetectionHelper.isDetectionEnabled() && retryNetworkQualityDetection) {
                networkQualityTask = new NetworkQualityTask();
                networkQualityTask.execute(new Void[0]);
            } else {
                startCall(call);
            }
        } else if (callType == 2) {
            long callId = intent.getLongExtra(WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO, -1L);
            incomingNetworkType = intent.getStringExtra(WtlInstance.EXTRA_VOIP_INCOMING_CALL_NETWORK_TYPE);
            TelephonyCall call = PhoneManager.getTelephonyCallById(callId);
            if (call == null || call.state() == CallState.FINISHED || call.state() == CallState.TERMINATED) {
                Logger3.e("[RC]VoipCallStatusActivity", "onNewIntent(): invalid callId: " + callId);
                return;
            }
            setIntent(intent);
            setCurrentCall(call);
            // currentCall was just set by setCurrentCall, so its id equals callId.
            Logger.d("create contact in contactInfoMap for currentTelephonyCall" + currentCall.getId());
            CallNameResolver resolver = new CallNameResolver();
            if (call.callInfo() != null) {
                resolver.setName(call.callInfo().name());
            }
            contactInfoMap.put(currentCall.getId(), resolver);
            holdOtherCalls();
            toNumber = call.callInfo().from();
            toName = call.callInfo().name();
            if (toName == null) {
                toName = toNumber;
            }
            getCallInfoTask().refresh();
            updateCallState(call, true);
        } else {
            setIntent(intent);
            // Stays false when there is no current call. Otherwise it is true only if every other
            // call is FINISHED or TERMINATED, and that case also reports a SIP result.
            noOtherActiveCalls = false;
            if (currentCall != null) {
                boolean noOtherCalls = true;
                for (TelephonyCall call : PhoneManager.calls()) {
                    if (call.getId() != currentCall.getId() && call.state() != CallState.FINISHED
                            && call.state() != CallState.TERMINATED) {
                        noOtherCalls = false;
                    }
                }
                if (noOtherCalls) {
                    onSipResult(new SipOperationResult(false, true, 0, 0, 0, "", true));
                }
                noOtherActiveCalls = noOtherCalls;
            }
        }
    }

    /**
     * Binds contacts of the other active calls and puts them on hold; a call not yet talking is held later.
     */
    private void holdOtherCalls() {
        for (TelephonyCall call : PhoneManager.calls()) {
            if (call.getId() != currentCall.getId() && call.state() != CallState.INITIAL
                    && call.state() != CallState.TERMINATED && call.state() != CallState.FINISHED) {
                // A resolver is created when missing, so the lookup on the next line always finds
                // one.
                if (contactInfoMap.get(call.getId()) == null) {
                    CallNameResolver resolver = new CallNameResolver();
                    contactInfoMap.put(call.getId(), resolver);
                }
                contactInfoMap.get(call.getId()).bindContact(call.getId(), null);
                if (!call.getMedia().isHold()) {
                    // A talking call is held right away. Statistics are updated and read before
                    // the hold is requested, and RTCP XR statistics are sent after it.
                    if (call.state() == CallState.TALK) {
                        call.updateMediaStatistics();
                        call.getRTCPStatistics();
                        call.getMedia().setHold(true, new AsyncCommandResult() {});
                        call.sendRTCPXRStatistics();
                        continue;
                    }
                    // A call not yet talking only gets a postponed-hold mark instead of an
                    // immediate hold.
                    call.callInfo().postPoneCallHold(true);
                }
            }
        }
    }
}
