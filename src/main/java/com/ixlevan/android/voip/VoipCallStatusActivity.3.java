package com.ixlevan.android.voip;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsatec.android.activity.ActivityCallback;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.colleation.CollectionAPIRest;
import com.lorsatec.android.sip.result.SipErrorCodes;
import com.lorsatec.android.sip.result.SipOperationResult;
import com.lorsatec.android.utils.DialogHelper;
import com.lorsatec.android.utils.media.AudioState;
import com.lorsatec.android.utils.media.RCMediaManager;
import com.ixlevan.android.R;
import com.ixlevan.android.RcmStatusNotification;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.device.ContactManager;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.parklocations.ParkLocation;
import com.ixlevan.android.parklocations.ParkLocationStore;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.ringout.RingOutCall;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.CallLogPollPolicy;
import com.ixlevan.android.utils.RCMService;
import com.ixlevan.android.utils.ui.widget.ActiveCallKeyPadView;
import com.ixlevan.android.wtl.support.BeepGenerator;
import com.ixlevan.android.wtl.support.CallNameResolver;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.client.TelephonyCallback;
import com.ixlevan.wtl.service.command.AsyncCommandResult;

import java.lang.ref.SoftReference;

public class VoipCallStatusActivity extends SwipeBackActivity implements ActivityCallback {

    private static final String TAG = "[RC]VoipCallStatusActivity";

    String toNumber, callerId;
    private String toName;
    private ActiveCallHandler activeCallHandler;

    private CallInfoTask activeCallTracker = null;
    private Handler activityHandler3;

    private final int callType;
    private boolean keypadVisible = false;
    private LinearLayout actionButtonsLayout;

    private RCMediaManager mediaManager;
    private AudioState audioState = null;

    private LongSparseArray<CallNameResolver> contactInfoMap;
    private boolean callEnded;
    private boolean isCallInProgress;

    private boolean audioRouteShown = false;

    private TextView callInfoText;
    private TextView durationLabel;

    private ActiveCallKeyPadView addCallButton;
    private ActiveCallKeyPadView holdButton2;
    private ActiveCallKeyPadView speakerButton;
    private ActiveCallKeyPadView muteButton;
    private ActiveCallKeyPadView transferButton;
    private ActiveCallKeyPadView recordButton;
    private ActiveCallKeyPadView parkButton;
    private ActiveCallKeyPadView endCallButton;
    private ImageView avatarImage2;
    private ProximityUtils screenLockManager;
    String parkLocation;
    private String callIdentifier;
    private ActivityHandler activityHandler2;


    /**
     * This is static, so it reflects the last instance that set it, not any one activity.
     */
    public static boolean inCallScreenVisible = false;
    private TelephonyCall currentCall;
    private ActiveCallKeyPadView keyPadExtra;

    private void handleCompletion(SipOperationResult result) {
        Logger3.verbose(TAG, "onCompletion :" + result + " isFinishing:" + isFinishing());
        updateControls(result, true);
        cleanupCallState();
        // Controls are updated and call state cleared before this check, so they run even when the
        // activity is already closing.
        if (isActivityFinishing()) {
            return;
        }
        // A null result skips the pending-message cleanup and the delayed finish, but the activity
        // still moves to the background below.
        if (result != null) {
            try {
                if (activityHandler2 != null) {
                    activityHandler2.removeMessages(1102);
                }
            } catch (Throwable e) {
                Logger3.verbose(TAG, "onCompletion " + e);
            }
            if (result.isSuccess()) {
                // A successful result picks the close delay by state: state 1 waits 1500 ms, state
                // 5 closes at once, and any other state waits 2700 ms. A failed result waits 5000
                // ms so the error stays readable.
                if (result.getState() == 1) {
                    finishWithDelay(1, 1500L);
                } else if (result.getState() == 5) {
                    finishWithDelay(1, 0L);
                } else {
                    finishWithDelay(1, 2700L);
                }
            } else {
                finishWithDelay(2, 5000L);
            }
        }
        Logger3.verbose(TAG, "onCompletion(end)");
        moveToBackground();
    }


    private static class CallStatusHandler extends Handler {
        /**
         * The activity is held only through a soft reference, so a queued message does not keep it
         * alive. A cleared reference makes the message a no-op.
         */
        private final SoftReference<VoipCallStatusActivity> activityRef;

        public CallStatusHandler(VoipCallStatusActivity activity) {
            activityRef = new SoftReference<VoipCallStatusActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final VoipCallStatusActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 2: {
                        if (activity.isFinishing()) {
                            return;
                        }
                        CallLogPollPolicy.getInstance(activity).handleEvent(activity, 2);
                        // The screen stays up when callEnded is set, as it is after a park that
                        // leaves a single call. Otherwise the activity finishes and drops its park
                        // and switch state.
                        if (!activity.callEnded) {
                            activity.finish();
                            if (!TextUtils.isEmpty(activity.parkLocation)) {
                                activity.parkLocation = null;
                            }
                            if (activity.switchCallParam != null) {
                                activity.switchCallParam = null;
                            }
                        }
                        break;
                    }
                    case 3: {
                        // msg.obj must hold a Long call id for messages 3 and 4. Any other object
                        // fails the cast, and null fails the unboxing.
                        long callId = (Long) msg.obj;
                        activity.setStartRecordingState2(callId, false);
                        break;
                    }
                    case 4: {
                        long callId = (Long) msg.obj;
                        activity.setEndRecordingState2(callId, false);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    private class TransferTimeoutTask implements Runnable {
        long callId;

        TransferTimeoutTask(long callId) {
            this.callId = callId;
        }

        @Override
        public void run() {
            // The id leaves the pending set whether or not the transfer went through, so one
            // timeout task runs its check only once per id.
            pendingTransferIds.remove(callId);
            // Nothing is hung up when this id is the one the transfer settled on. Any other id
            // that reaches the timeout is ended.
            if (transferCallId != callId) {
                TelephonyCall call = PhoneManager.getTelephonyCallById(callId);
                if (call != null) {

                    // The count is taken before hangUp, so a value of 1 means the call just ended
                    // was the last active one. Only then is the completion result sent, which
                    // closes the screen.
                    int activeCallsSize = PhoneManager.activeCalls().size();
                    call.hangUp();
                    if (activeCallsSize == 1) {
                        Logger3.warn(TAG, "Transfer failed , End call and Finish activity. No more active calls.");
                        sendCallInfo(new SipOperationResult(true, true, 1, 0, 0, null, false));
                    }
                }
            }
        }
    }


    private static class FlagResetHandler extends Handler {

        private final SoftReference<VoipCallStatusActivity> activityRef;

        public FlagResetHandler(VoipCallStatusActivity activity) {
            activityRef = new SoftReference<VoipCallStatusActivity>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            final VoipCallStatusActivity activity = activityRef.get();
            if (activity != null) {
                // This handler switches on arg1, not on what. Each code 11 to 14 clears exactly
                // one flag.
                switch (message.arg1) {
                    case 11:
                        activity.audioSourceOpened = false;
                        break;
                    case 12:
                        activity.callActivated = false;
                        break;
                    case 13:
                        activity.firstFlag = false;
                        break;
                    case 14:
                        activity.callEnded2 = false;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void hangUpActiveCalls() {
        isCallInProgress = true;
        inCallScreenVisible = true;

        // The handler message goes out before the hang-ups, so the screen reacts even if no call
        // is left to end. Calls already finished or terminated are skipped.
        activityHandler3.sendEmptyMessage(0);
        for (TelephonyCall call : PhoneManager.activeCalls()) {
            if (call.state() != CallState.FINISHED && call.state() != CallState.TERMINATED) {
                call.hangUp();
            }
        }
    }

    /**
     * Unlike hangUpActiveCalls, this walks every known call, not only the active ones.
     */
    private void hangUpAllCalls() {
        isCallInProgress = true;
        inCallScreenVisible = true;
        activityHandler3.sendEmptyMessage(1);
        for (TelephonyCall call : PhoneManager.calls()) {
            if (call.state() != CallState.FINISHED && call.state() != CallState.TERMINATED) {
                call.hangUp();
            }
        }
    }

    private void sendCancelMessage() {
        isCallInProgress = true;
        inCallScreenVisible = true;
        activityHandler3.sendEmptyMessage(2);
    }

    /**
     * The call must be non-null. Its id is pushed to the status notification right away.
     */
    private void setCurrentCall(TelephonyCall currentCall) {
        this.currentCall = currentCall;
        RcmStatusNotification.getInstance().setCurrentCallId(this.currentCall.getId());
        Logger.d("current telephony call: #" + this.currentCall.getId());
    }

    /**
     * The end of a call is reported here only while a current call exists. The activity closes
     * either way.
     */
    @Override
    public void finish() {
        if (currentCall != null) {
            reportCallEnd(currentCall);
            CollectionAPIRest.getInstance().postAudioRelatedStatisticsData(currentCall, contactInfoMap, toName);
            reportGcmSipNotification(currentCall);
        }
        super.finish();
    }

    private void subscribeToCall(final TelephonyCall call, final boolean activate) {
        call.subscribe(new TelephonyCallback() {

            @Override
            public void onFinished(final int code, final boolean refresh) {

                RCMediaManager mediaManager = ((IxleVanApp) IxleVanApp.getAppContext()
                        .getApplicationContext()).getMediaManager();
                // Polling is turned back on only once the last active call has finished and it was
                // switched off for the call.
                if (PhoneManager.activeCalls().isEmpty() && GeneralSettings.getInstance().shouldStopPollingDuringVoipCall()) {
                    GeneralSettings.getInstance().setStopPollingDuringVoipCall(false);
                    RCMService.scheduleUpdate2(VoipCallStatusActivity.this, -1);
                }
                if (call != null && call.isCallSwitchOver() && code != 200) {
                    FlurryEvents.logEventWithDefaults("Fail to Switch");
                }
                // UI updates are posted through runOnUiThread because they touch views. They are
                // skipped once the activity is finishing or destroyed.
                if (!isActivityFinishing() && !isDestroyed()) {
                    audioState = mediaManager.getAudioState();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (refresh) {
                                showSwitchCallSuccess();
                            }
                            if (call != null) {
                                Logger.i("Call " + call.getId() + " invokes onTerminated, calls count = "
                                        + PhoneManager.calls().size());

                                String callToString = call.callInfo().to();
                                // A pick-up counts as failed only when the call ends with code 500
                                // and its destination is a park number.
                                boolean isCallPickUpFailed = code == 500 && isPrkNumber(callToString);
                                Logger3.verbose(TAG, "onFinished() isCallPickUpFailed:" + isCallPickUpFailed);
                                // With no active call left, the whole screen completes. Otherwise
                                // only this call is reported and the screen stays for the rest.
                                if (PhoneManager.activeCalls().isEmpty()) {
                                    SipOperationResult result = new SipOperationResult(false, true, 0, 0, 0, "", true);
                                    if (isCallPickUpFailed) {
                                        sendBroadcast(new Intent("com.android.action.ACTION_CALL_PICKUP_FAIL"));
                                    }
                                    handleCompletion(result);
                                } else {
                                    reportCallEnd(call);
                                    CollectionAPIRest.getInstance().postAudioRelatedStatisticsData(currentCall, contactInfoMap, toName);
                                    reportGcmSipNotification(call);
                                    cleanupCallState();

                                    // When the finished call was the current one, the first
                                    // remaining active call takes over. The name and number are
                                    // then taken from its direction: the caller for incoming
                                    // calls, the resolved parked number for outgoing ones.
                                    if (call.equals(currentCall)) {
                                        setCurrentCall(PhoneManager.activeCalls().get(0));
                                        currentCall.activeCall();
                                        if (currentCall.callInfo().isIncoming()) {
                                            toNumber = currentCall.callInfo().from();
                                            toName = currentCall.callInfo().name();
                                            // A missing name falls back to the number, so the
                                            // label is never left null.
                                            if (toName == null) {
                                                toName = toNumber;
                                            }
                                        } else {
                                            toNumber = CallNameResolver.resolveParkedNumber(currentCall.callInfo().to());
                                            toName = currentCall.callInfo().name();
                                            if (toName == null) {
                                                toName = toNumber;
                                            }
                                        }
                                    }
                                    updateCallControls();
                                    updateControls(null, false);
                                    if (isCallPickUpFailed) {
                                        Dialog dialog = DialogHelper.createErrorDialog(VoipCallStatusActivity.this,
                                                getString(R.string.pick_up_failed_title),
                                                getString(R.string.pick_up_failed_message));
                                        dialog.show();
                                    }
                                }
                                sendCallParkedEnd(call);
                                setKeyPadSelected(false);
                                onDataChanged().refresh();
                            }
                        }
                    });
                    BeepGenerator.playRouteChangeBeep();
                    sendBroadcast(new Intent("com.ixlevan.android.CALL_FINISHED"));
                } else {
                    Logger.i("Activity is finishing or destroyed, do not need update UI.");
                }
            }

            @Override
            public void onCallControlStatus(final String action, final int code, final String reason) {
                Logger3.verbose(TAG, String.format("Call #%d invokes onCallControlStatus(%s, %d, %s) isRecording:%s",
                        call.getId(), action, code, reason,
                        currentCall.getMedia().isRecording() ? "true" : "false"));

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if ("stopcallrecord".equals(action)) {
                            // A stop status is acted on only while the call is recording. A
                            // duplicate status after recording has already stopped is ignored.
                            if (!currentCall.getMedia().isRecording()) {
                                Logger3.verbose(TAG, "Ignore call control(stopcallrecrod) status because call is not on recording.");
                                return;
                            }
                            if (activeCallHandler == null) {
                                activeCallHandler = new ActiveCallHandler();
                            }
                            Message message = new Message();
                            Bundle bundle = new Bundle();
                            switch (code) {
                                case 0:
                                    Logger3.verbose(TAG, "Handle call control(stopcallrecrod) status 0");
                                    bundle.putInt("sip_error_title", R.string.recording_stop_title);
                                    bundle.putInt("sip_error_message", R.string.recording_stop_message);
                                    message.setData(bundle);
                                    activeCallHandler.sendMessage(message);
                                    // The recording flag is flipped first. The branch below then
                                    // follows the flipped flag together with the hold state.
                                    currentCall.getMedia().setRecording(!currentCall.getMedia().isRecording());
                                    boolean recording = currentCall.getMedia().isRecording()
                                            && !currentCall.getMedia().isHold();
                                    if (recording) {
                                        reportCallControl("UnRecord");
                                        setEndRecordingState2(currentCall.getId(), true);
                                        setStartRecordingState2(currentCall.getId(), false);
                                        // Message 4 clears the end-recording state after 5 s, and
                                        // message 3 clears the start-recording state after 8 s.
                                        // Both go to the id of the call in effect now.
                                        sendDelayedMessage(4, 5000L, currentCall.getId());
                                        recordButton.setText(R.string.voip_call_button_text_record);
                                        setButtonDrawable(recordButton, R.drawable.active_call_record);
                                    } else {
                                        reportCallControl("Record");
                                        setStartRecordingState2(currentCall.getId(), true);
                                        setEndRecordingState2(currentCall.getId(), false);
                                        sendDelayedMessage(3, 8000L, currentCall.getId());
                                        recordButton.setText(R.string.voip_call_button_text_stop);
                                        setButtonDrawable(recordButton, R.drawable.active_call_stop_record);
                                    }
                                    sendUiMessage(1000, 0, 0L);
                                    break;
                                case 1:
                                    Logger3.verbose(TAG, "Ignore call control(stopcallrecrod) status 1");
                                    break;
                                default:
                                    break;
                            }
                        } else if ("startcallrecord".equals(action)) {
                            if (currentCall.getMedia().isRecording()) {
                                Logger3.verbose(TAG, "Ignore call control(startcallrecrod) status because call is on recording.");
                                return;
                            }
                            if (activeCallHandler == null) {
                                activeCallHandler = new ActiveCallHandler();
                            }
                            Message message = new Message();
                            Bundle bundle = new Bundle();
                            switch (code) {
                                // Codes 0 and 1 both mark the call as recording. A start status
                                // that arrives while already recording returns early.
                                case 0:
                                case 1:
                                    currentCall.getMedia().setRecording(true);
                                    bundle.putString("sip_command_type", "recording");
                                    message.setData(bundle);
                                    activeCallHandler.sendMessage(message);
                                    break;
                                default:
                                    break;
                            }
                        }

                    }
                });
            }

            @Override
            public void onParkLocationResult(final int response) {
                Logger3.verbose(TAG, "onParkLocationResult() response:" + response);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // ACCEPTED is only an interim reply and changes nothing. OK shows the park
                        // dialog, and any other code shows the failure dialog.
                        if (response != SipErrorCodes.PjsipStatusCode.PJSIP_SC_ACCEPTED.getValue()) {
                            if (response == SipErrorCodes.PjsipStatusCode.PJSIP_SC_OK.getValue()) {
                                // The park location is looked up by callIdentifier and must exist,
                                // because its name and extension are read without a null check.
                                ParkLocation location = ParkLocationStore.getInstance().getLocation(callIdentifier);
                                if (ContactManager.getInstance().isSyncEnabled()) {
                                    showParkPagingDialog(location.getName() + " " + location.getExtensionNumber(), false);
                                } else {
                                    showParkSuccessDialog(location.getName() + " " + location.getExtensionNumber(), false);
                                }
                                // If the parked call was the only call, callEnded keeps the screen
                                // from closing on the finish message.
                                if (PhoneManager.calls().size() == 1) {
                                    callEnded = true;
                                    Logger3.verbose(TAG, "onParkLocationResult() should hold screen");
                                }
                            } else {
                                showParkFailedDialog();
                            }
                        }
                    }
                });
            }

            @Override
            public void onConfirmed() {
                if (mediaManager != null) {
                    audioState = mediaManager.getAudioState();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.i("Call " + call.getId() + " invokes onConfirmed, calls count = "
                                + PhoneManager.calls().size());
                        reportCallStart(call);
                        Logger3.verbose(TAG, "call has been onConfirmed");
                        GeneralSettings.getInstance().setStopPollingDuringVoipCall(true);
                        // Every other call is deactivated so that only the confirmed call stays
                        // active.
                        for (TelephonyCall call2 : PhoneManager.calls()) {
                            if (call2 != call) {
                                call2.deactiveCall();
                            }
                        }
                        call.activeCall();
                        if (call.equals(currentCall)) {
                            // The confirmed call is registered as the phone's active call only
                            // when the subscription asked for activation.
                            if (activate) {
                                PhoneManager.setActiveCall(currentCall);
                            }
                            if (!isFinishing()) {
                                updateCurrentCallState();
                            }
                        }
                        // A hold requested before the call connected is applied now. The postponed
                        // flag is then cleared so the hold is not sent again.
                        if (call.callInfo().isCallHoldPostPoned()) {
                            call.getMedia().setHold(true, new AsyncCommandResult() {
                            });
                            call.callInfo().postPoneCallHold(false);
                            onDataChanged().updateOnHoldView();
                            Logger.i(String.format("try to hold call after call is connected id: %s", call.getId()));
                        }
                    }
                });

                // The start time is updated on the callback thread, outside the posted runnable.
                RcmStatusNotification.getInstance().updateCallStartTime();
            }

            @Override
            public void onMediaRouted() {
                RCMediaManager mediaManager = ((IxleVanApp) IxleVanApp.getAppContext()
                        .getApplicationContext()).getMediaManager();
                if (!isActivityFinishing() && !isDestroyed()) {
                    audioState = mediaManager.getAudioState();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Logger.i("Call " + call.getId() + " invokes onMediaRouted, calls count = "
                                    + PhoneManager.calls().size());
                            // Media routing changes refresh the screen only for the current call.
                            if (call.equals(currentCall)) {
                                updateCurrentCallState();
                            }
                        }
                    });
                } else {
                    Logger.i("Activity is finishing or destroyed, do not need update UI.");
                }
            }
        });
    }

    private void sendCallParkedEnd(TelephonyCall call) {
        Intent callParkedEndIntent = new Intent("com.android.action.ACTION_CALL_PARKED_END");
        callParkedEndIntent.putExtra("com.ixlevan.android.intent.extra.VOIP_OUTGOING_CALL_ID", call.getId());
        sendBroadcast(callParkedEndIntent);
    }

    /**
     * The keypad is collapsed before hanging up so the controls redraw in their normal layout. The
     * screen then shows the state 3 result with the speaker disabled.
     */
    private void finishOnVoipBlocking() {
        if (keypadVisible) {
            keypadVisible = false;
            holdButton2.setSelected(false);
            updateCallControls();
        }
        for (TelephonyCall call : PhoneManager.calls()) {
            if (call.state() != CallState.FINISHED && call.state() != CallState.TERMINATED) {
                call.hangUp();
            }
        }
        updateControls(new SipOperationResult(true, true, 3, 0, 0, null, false), true);
        speakerButton.setEnabled(false);
        try {
            if (activityHandler2 != null) {
                activityHandler2.removeMessages(1102);
            }
        } catch (Exception e) {
            Logger3.error(TAG, "finishOnVoipBlocking " + e);
        }
        finish();
    }

    private void finishOnVoipUnavailable(boolean voipUnavailable) {
        if (keypadVisible) {
            keypadVisible = false;
            holdButton2.setSelected(false);
            updateCallControls();
        }
        speakerButton.setEnabled(false);
        try {
            if (activityHandler2 != null) {
                activityHandler2.removeMessages(1102);
            }
        } catch (Throwable e) {
            Logger3.verbose(TAG, "finishOnVoipUnavailable " + e);
        }
        // When VoIP is not marked unavailable, the same call is retried as a RingOut call before
        // this screen closes.
        if (!voipUnavailable) {
            launchRingOutCall();
        }
        finish();
    }

    private void launchRingOutCall() {
        int ringoutMode = RcmProviderHelper.getRingoutMode(this);
        // The one-leg extra carries the inverse of this test, so ringout mode 1 sends false.
        boolean oneLegMode = (ringoutMode == 1);

        Intent ringOutIntent = new Intent(VoipCallStatusActivity.this, RingOutCall.class);
        ringOutIntent.putExtra("NO_DELAY", true);
        // Both numbers are formatted to E.164. The caller id is also passed unformatted as its own
        // extra.
        ringOutIntent.putExtra("com.ixlevan.android.intent.extra.CALL_TO_NUMBER", PhoneParserProvider.formatE164(toNumber));
        ringOutIntent.putExtra("com.ixlevan.android.intent.extra.CALL_FROM_NUMBER", PhoneParserProvider.formatE164(callerId));
        ringOutIntent.putExtra("com.ixlevan.android.intent.extra.CALL_TO_NAME", toName);
        ringOutIntent.putExtra("com.ixlevan.android.intent.extra.CALL_CALLER_ID", callerId);
        ringOutIntent.putExtra(".intent.extra.CALL_IS_ONE_LEG", !oneLegMode);
        startActivity(ringOutIntent);
    }

    private void finishAndUpdateProvider(boolean success) {
        // The provider flag is set only on success. The activity finishes in both cases.
        if (success) {
            RcmProviderHelper.setUser3g4gVoipFlag(IxleVanApp.getAppContext(), true, true);
        }
        finish();
    }

    private class ProfileImageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the profile image update action refreshes the avatar. A null intent or any
            // other action is ignored.
            if (intent != null && TextUtils.equals("com.ixlevan.android.intent.action.ACTION_PROFILE_EXTENSION_IMAGE_UPDATED", intent.getAction())) {
                updateAvatar();
            }
        }
    }
}
