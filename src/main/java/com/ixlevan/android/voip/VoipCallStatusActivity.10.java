package com.ixlevan.android.voip;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.TextView;
import com.lorsatec.android.activity.ActivityCallback;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger2;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.sip.result.SipErrorCodes;
import com.lorsatec.android.sip.result.SipOperationResult;
import com.lorsatec.android.utils.media.AudioState;
import com.lorsatec.android.utils.media.RCMediaManager;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.utils.CallLogPollPolicy;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.ui.widget.ActiveCallKeyPadView;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;

import java.lang.ref.SoftReference;

public class VoipCallStatusActivity extends SwipeBackActivity implements ActivityCallback {
    public static boolean inCallScreenVisible;
    private ViewGroup buttonContainer;
    private IxleVanApp app;
    private int callInfoIndex;
    private CallStatusHandler activityHandler;
    private ActivityHandler activityHandler2;
    private ActiveCallHandler activeCallHandler;
    private ProximityUtils screenLockManager;
    private int audioRouteIndex;
    private TelephonyCall currentCall;
    private long callStartTime2;
    private boolean firstFlag;
    private boolean audioSourceOpened;
    private boolean callActivated;
    private boolean callEnded2;
    private FlagResetHandler flagResetHandler;
    private TextView callInfoText;
    private TextView durationText;
    private TextView statusText;
    private Chronometer callTimer;
    private ActiveCallKeyPadView holdButton;
    private ActiveCallKeyPadView holdButton2;
    private ActiveCallKeyPadView speakerButton;
    private ActiveCallKeyPadView transferButton;
    private ActiveCallKeyPadView flipButton;
    private ActiveCallKeyPadView recordButton;
    private ActiveCallKeyPadView parkButton;
    private ActiveCallKeyPadView keyPadExtra;
    private ActiveCallKeyPadView endCallButton;
    private View activeCallLayout;
    private CallInfoTask activeCallTracker = null;
    private boolean keypadVisible = false;
    private AudioState audioState = null;
    private boolean audioRouteShown = false;
    private int lastEvent;
    private int activeCallCount;
    private boolean callEnding;
    private boolean[] buttonStates;
    private boolean allCallsHeld;
    private long transferCallId;
    private long holdStartTime;
    private boolean blinkToggle;
    private int blinkCount;

    /**
     * Holds the activity through a SoftReference so queued messages do not keep it alive; messages
     * that arrive after it is collected are dropped.
     */
    private static class CallStatusHandler extends Handler {
        private final SoftReference<VoipCallStatusActivity> activityRef;

        public CallStatusHandler(VoipCallStatusActivity activity) {
            activityRef = new SoftReference<VoipCallStatusActivity>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            VoipCallStatusActivity activity = activityRef.get();
            if (activity != null) {
                switch (message.what) {
                    case 2:
                        if (activity.isFinishing()) {
                            return;
                        }
                        CallLogPollPolicy.getInstance(activity).handleEvent(activity, 2);

                        // Finishes only while callEnded is false, and clears the park location and
                        // switch parameter only in that case.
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

                    case 3:
                        activity.setStartRecordingState2((Long) message.obj, false);
                        break;

                    case 4:
                        activity.setEndRecordingState2((Long) message.obj, false);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    // Hangs up a call whose transfer was not confirmed in time.
    private class TransferTimeoutTask implements Runnable {
        long callId;

        TransferTimeoutTask(long callId2) {
            callId = callId2;
        }

        @Override
        public void run() {
            // The id leaves the pending set before anything else, so a late confirmation for this
            // call no longer finds it.
            pendingTransferIds.remove(callId);
            // Nothing is hung up when this id matches the one handleControlError stored from a
            // failed control message.
            if (transferCallId != callId) {
                TelephonyCall timeoutCall = PhoneManager.getTelephonyCallById(callId);
                if (timeoutCall != null) {
                    // The count is read before hangUp, so a value of 1 means the call being
                    // dropped was the last one.
                    int numCalls = PhoneManager.activeCalls().size();
                    timeoutCall.hangUp();
                    if (numCalls == 1) {
                        Logger3.warn("[RC]VoipCallStatusActivity", "Transfer failed , End call and Finish activity. No more active calls.");
                        sendCallInfo(new SipOperationResult(true, true, 1, 0, 0, null, false));
                    }
                }
            }
        }
    }

    private void updateSpeakerButton(boolean enabled) {
        boolean z = true;
        // Starts with the button enabled only when controls are enabled, the audio state is known
        // and the speaker can be used; the branches below may override this.
        boolean mediaReady = enabled && audioState != null;
        speakerButton.setEnabled(mediaReady && audioState.isSpeakerEnabled());

        if (enabled && audioState != null) {
            // audioRouteIndex: 0 means no choice or a plain audio route, 1 means speaker only, 2
            // means speaker and Bluetooth, 3 means Bluetooth only.
            if (!RCMediaManager.hasEarpiece()) {
                if (audioState.isSpeakerEnabled() && audioState.isBluetoothEnabled()) {
                    speakerButton.setText(R.string.voip_call_button_text_audio);
                    speakerButton.setIsNeedAnnounceSelectionStatus(false);
                    int iconres;
                    if (audioState.isBluetooth()) {
                        speakerButton.setBackground(R.drawable.active_call_bluetooth_bg);
                        iconres = R.drawable.active_call_bluetooth;
                    } else {
                        speakerButton.setBackground(R.drawable.active_call_speaker_bg);
                        iconres = R.drawable.active_call_speaker;
                    }
                    setButtonDrawable(speakerButton, iconres);
                    speakerButton.setEnabled(true);
                    audioRouteIndex = 2;
                } else if (audioState.isSpeakerEnabled() && !audioState.isBluetoothEnabled()) {
                    speakerButton.setText(R.string.voip_call_button_text_source);
                    speakerButton.setContentDescription(getString(R.string.voip_call_button_text_source),
                            audioState != null && audioState.isSpeaker());
                    speakerButton.setIsNeedAnnounceSelectionStatus(true);
                    speakerButton.setSelected(audioState != null && audioState.isSpeaker());
                    setButtonDrawable(speakerButton, R.drawable.active_call_speaker);
                    speakerButton.setBackground(R.drawable.active_call_speaker_bg);
                    speakerButton.setEnabled(false);
                    audioRouteIndex = 1;
                } else if (!audioState.isSpeakerEnabled() && audioState.isBluetoothEnabled()) {
                    speakerButton.setText(R.string.voip_call_button_text_audio);
                    speakerButton.setIsNeedAnnounceSelectionStatus(false);
                    if (audioState.isBluetooth()) {
                        speakerButton.setBackground(R.drawable.active_call_bluetooth_bg);
                    } else {
                        speakerButton.setBackground(R.drawable.active_call_headset_bg);
                    }
                    int iconrid;
                    if (audioState.isBluetooth()) {
                        iconrid = R.drawable.active_call_bluetooth;
                    } else {
                        iconrid = R.drawable.active_call_headset;
                    }
                    setButtonDrawable(speakerButton, iconrid);
                    speakerButton.setEnabled(true);
                    audioRouteIndex = 3;
                } else if (!audioState.isSpeakerEnabled() && !audioState.isBluetoothEnabled()) {
                    speakerButton.setText(R.string.voip_call_button_text_audio);
                    speakerButton.setBackground(R.drawable.active_call_headset_bg);
                    setButtonDrawable(speakerButton, R.drawable.active_call_headset);
                    speakerButton.setEnabled(false);
                    speakerButton.setIsNeedAnnounceSelectionStatus(false);
                    audioRouteIndex = 0;
                }
            } else if (!audioState.isSpeaker() && !audioState.isBluetoothEnabled() && audioState.isSpeakerEnabled()) {
                speakerButton.setText(R.string.voip_call_button_text_source);
                speakerButton.setIsNeedAnnounceSelectionStatus(true);
                setButtonDrawable(speakerButton, R.drawable.active_call_audio);
                speakerButton.setBackground(R.drawable.active_call_audio_bg);
                audioRouteIndex = 0;
            } else if (audioState.isSpeakerEnabled() && audioState.isBluetoothEnabled()) {
                speakerButton.setText(R.string.voip_call_button_text_audio);
                speakerButton.setIsNeedAnnounceSelectionStatus(false);
                int iconres1 = R.drawable.active_call_speaker_default;
                if (audioState.isBluetooth()) {
                    speakerButton.setBackground(R.drawable.active_call_bluetooth_bg);
                    iconres1 = R.drawable.active_call_bluetooth;
                } else if (audioState.isSpeaker()) {
                    speakerButton.setBackground(R.drawable.active_call_speaker_bg);
                    iconres1 = R.drawable.active_call_speaker;
                } else {
                    speakerButton.setBackground(R.drawable.active_call_speaker_default_bg);
                }
                setButtonDrawable(speakerButton, iconres1);
                speakerButton.setEnabled(true);
                audioRouteIndex = 2;
            } else if (audioState.isSpeakerEnabled() && !audioState.isBluetoothEnabled()) {
                speakerButton.setText(R.string.voip_call_button_text_source);
                speakerButton.setContentDescription(getString(R.string.voip_call_button_text_source),
                        audioState != null && audioState.isSpeaker());
                speakerButton.setIsNeedAnnounceSelectionStatus(true);
                speakerButton.setSelected(audioState != null && audioState.isSpeaker());
                setButtonDrawable(speakerButton, R.drawable.active_call_speaker);
                speakerButton.setBackground(R.drawable.active_call_speaker_bg);
                speakerButton.setEnabled(audioState.isSpeakerEnabled());
                audioRouteIndex = 1;
            } else if (!audioState.isSpeakerEnabled() && audioState.isBluetoothEnabled()) {
                speakerButton.setText(R.string.voip_call_button_text_audio);
                speakerButton.setIsNeedAnnounceSelectionStatus(false);
                if (audioState.isBluetooth()) {
                    speakerButton.setBackground(R.drawable.active_call_bluetooth_bg);
                } else {
                    speakerButton.setBackground(R.drawable.active_call_headset_bg);
                }
                int iconrid1;
                if (audioState.isBluetooth()) {
                    iconrid1 = R.drawable.active_call_bluetooth;
                } else {
                    iconrid1 = R.drawable.active_call_headset;
                }
                setButtonDrawable(speakerButton, iconrid1);
                speakerButton.setEnabled(true);
                audioRouteIndex = 3;
            } else if (!audioState.isSpeakerEnabled() && !audioState.isBluetoothEnabled()) {
                speakerButton.setText(R.string.voip_call_button_text_audio);
                speakerButton.setIsNeedAnnounceSelectionStatus(false);
                setButtonDrawable(speakerButton, R.drawable.active_call_headset);
                speakerButton.setBackground(R.drawable.active_call_headset_bg);
                speakerButton.setEnabled(false);
                audioRouteIndex = 0;
            }
        }

        // The selected state is set last from isSpeaker alone, so it replaces whatever selection
        // the branches above set.
        if (audioState == null || !audioState.isSpeaker()) {
            z = false;
        }
        speakerButton.setSelected(z);
    }

    private String getCallStatusText(CallState state, SipOperationResult callInfo) {
        String info;
        switch (state) {
            case TALK:
                callTimer.setVisibility(View.GONE);
                statusText.setVisibility(View.GONE);
                // 0 and 8 are the View.VISIBLE and View.GONE values. TALK returns null so no
                // status line is shown.
                onSelectionCountChanged(0);
                setSecureIndicatorVisibility(0);
                info = null;
                break;

            case TERMINATED:
            case FINISHED:
                callTimer.setVisibility(View.GONE);
                statusText.setVisibility(View.VISIBLE);
                onSelectionCountChanged(8);
                setSecureIndicatorVisibility(8);
                info = getString(R.string.voip_call_ended);

                // Failure wording replaces "call ended" only for a failed result whose state is
                // neither 4 nor 2.
                if (callInfo != null && !callInfo.isSuccess()
                        && callInfo.getState() != 4 && callInfo.getState() != 2) {
                    Logger3.warn("[RC]VoipCallStatusActivity", "getCallStateNameByCode DISCONNECTED - unsuccess status prompt");
                    info = getFailureText(callInfo, info);
                }
                break;

            default:
                info = getString(R.string.voip_call_connecting);
                break;
        }
        return info;
    }

    private String getFailureText(SipOperationResult sipCallInfo, String ended) {
        String failureText = ended;
        if (sipCallInfo != null && !sipCallInfo.isSuccess()) {
            int errorCode = sipCallInfo.getErrorCode();
            int state = sipCallInfo.getErrorSubCode();
            // Busy wording needs error code 14 and a busy-here or busy-everywhere subcode. Code 14
            // with any other subcode, or any other code, shows a network failure.
            if (errorCode != 14 || (state != SipErrorCodes.StatusCode.PJSIP_SC_BUSY_HERE.getCode()
                    && state != SipErrorCodes.StatusCode.PJSIP_SC_BUSY_EVERYWHERE.getCode())) {
                failureText = getString(R.string.voip_call_network_failure);
            } else {
                failureText = getString(R.string.voip_call_line_busy);
            }
        }

        return failureText;
    }

    private void updateCallTimer() {
        if (currentCall == null || currentCall.state() != CallState.TALK) {
            onSelectionCountChanged(8);
            setSecureIndicatorVisibility(8);
            updateSignalQuality(-1);
        } else {
            long callStartTimeMills = currentCall.getCallStartTime();
            if (callStartTimeMills > 0) {
                // The start time is read on the elapsedRealtime clock; for example, 125000 ms
                // elapsed gives 125 s, shown as "02:05". A start time of 0 or less skips the
                // duration text.
                durationText.setText(DateUtils.formatElapsedTime((SystemClock.elapsedRealtime() - callStartTimeMills) / 1000));
                // Gravity value 5 is Gravity.RIGHT.
                durationText.setGravity(5);
                if (callTimer.getVisibility() != View.VISIBLE) {
                    onSelectionCountChanged(0);
                    setSecureIndicatorVisibility(0);
                }
            }

            // The first three ticks always show quality 3. From the fourth on, the count stays at
            // 3 and quality is refreshed only on ticks where blinkToggle is true, that is every
            // two seconds, and shows -1 while held.
            blinkCount += 1;
            blinkToggle = !blinkToggle;
            if (blinkCount > 3) {
                blinkCount = 3;
                if (blinkToggle) {
                    if (currentCall.getMedia().isHold()) {
                        updateSignalQuality(-1);
                    } else {
                        updateCallQuality();
                    }
                }
            } else if (currentCall.state() == CallState.TALK) {
                updateSignalQuality(3);
            }
        }

        // Posts message 1102 one second ahead on each pass, which keeps the once-a-second refresh
        // going; it stops only when activityHandler2 is null.
        if (activityHandler2 != null) {
            Message msg = activityHandler2.obtainMessage(1102, 1102, 0);
            activityHandler2.sendMessageDelayed(msg, 1000);
        }

    }

    /**
     * Requires a non-null currentCall. When a tone is playing it also updates the keypad for the
     * tone before refusing hold.
     */
    private boolean holdBlockedByTone() {
        if (!currentCall.isPlayingTone()) {
            return false;
        }
        Logger3.info("[RC]VoipCallStatusActivity", "Call cannot be held while playing tone");
        updateKeypadForTone();
        return true;
    }

    private void updateKeypadForTone() {
        boolean featureEnabled = NetworkUtils.isFeatureEnabled(this);
        // Nothing changes while the call is on hold or has no media, so a tone that ends during
        // hold leaves the buttons disabled until the next call after unhold.
        if (currentCall != null && currentCall.getMedia() != null && !currentCall.getMedia().isHold()) {
            if (currentCall.isPlayingTone()) {
                // The enabled states are captured only on entering the tone state, so repeated
                // calls during one tone cannot overwrite the saved values with the disabled ones
                // set below.
                if (!callEnding) {
                    buttonStates[0] = flipButton.isEnabled();
                    buttonStates[1] = holdButton.isEnabled();
                    buttonStates[2] = parkButton.isEnabled();
                    buttonStates[3] = recordButton.isEnabled();
                    buttonStates[4] = transferButton.isEnabled();
                    if (featureEnabled) {
                        buttonStates[5] = keyPadExtra.isEnabled();
                    }

                    callEnding = true;
                }
                flipButton.setEnabled(false);
                holdButton.setEnabled(false);
                parkButton.setEnabled(false);
                recordButton.setEnabled(false);
                transferButton.setEnabled(false);
                if (featureEnabled) {
                    keyPadExtra.setEnabled(false);
                }
                callInfoText.setEnabled(false);
                statusText.setText(R.string.voip_call_reconnecting);
                statusText.setVisibility(View.VISIBLE);
            } else if (callEnding) {
                flipButton.setEnabled(buttonStates[0]);
                holdButton.setEnabled(buttonStates[1]);
                parkButton.setEnabled(buttonStates[2]);
                recordButton.setEnabled(buttonStates[3]);
                transferButton.setEnabled(buttonStates[4]);
                if (featureEnabled) {
                    keyPadExtra.setEnabled(buttonStates[5]);
                }

                callInfoText.setEnabled(true);
                statusText.setText(null);
                statusText.setVisibility(View.GONE);
                callEnding = false;
            }
        }
    }

    private String getAudioRouteName(AudioState audiostate) {
        String name;
        if (!RCMediaManager.hasEarpiece()) {
            name = "Speaker";
        } else {
            name = "Earpiece";
        }

        // Priority is Bluetooth, then headset, then speaker, then the device default. These names
        // are compared to detect route changes, so each route must keep a distinct name.
        if (audiostate.isBluetooth()) {
            name = "Bluetooth";
        } else if (audiostate.isHeadset()) {
            name = "HeadSet";
        } else if (audiostate.isSpeaker()) {
            name = "Speaker";
        }

        return name;
    }

    private void resetCallUi() {
        dismissStaleDialog();
        // The keypad is hidden only when the current call id differs from holdStartTime.
        if (currentCall != null && holdStartTime != currentCall.getId()) {
            keypadVisible = false;
            holdButton2.setSelected(false);
        }
        onDataChanged().refresh();
        updateCallControls();
        callEnded2 = true;
        if (flagResetHandler != null) {
            // Pending 140 messages are removed first so only one reset is queued; it fires 4
            // seconds later with arg1 14.
            flagResetHandler.removeMessages(140);
            Message msg = flagResetHandler.obtainMessage();
            msg.what = 140;
            msg.arg1 = 14;
            flagResetHandler.sendMessageDelayed(msg, 4000);
        }
    }

    private void handleSyncCallState(Message msg) {
        boolean isDestroyIfNoActiveCalls = false;
        // Any positive arg1 asks to end the screen when no calls remain; 0 only logs.
        if (msg.arg1 > 0) {
            isDestroyIfNoActiveCalls = true;
        }

        Logger3.verbose("[RC]VoipCallStatusActivity",
                " UIMessageHandler sf_synchronize_call_state isDestroyIfNoActiveCalls:" + isDestroyIfNoActiveCalls);
        int size = PhoneManager.activeCalls().size();
        if (isDestroyIfNoActiveCalls && size == 0) {
            Logger3.warn("[RC]VoipCallStatusActivity", " UIMessageHandler sf_synchronize_call_state syncCallInfo No active calls");
            // Result with error code 3 goes through the same 1001 path as other call results.
            sendCallInfo(new SipOperationResult(true, true, 3, 0, 0, null, true));
        }
    }

    private void handleCallStateChange(Message msg) {
        // Once callEnded2 is set, only quality 3 is shown and the hold and timer logic below is
        // skipped.
        if (callEnded2) {
            updateSignalQuality(3);
        } else if (!firstFlag && !audioSourceOpened && !callActivated) {
            if (!PhoneManager.activeCalls().isEmpty()) {
                // While held, the count falls back to lastEvent, quality shows -1 and the
                // 15-second timer start is cleared.
                if (currentCall.getMedia().isHold()) {
                    activeCallCount = lastEvent;
                    updateSignalQuality(-1);
                    callStartTime2 = 0;
                } else {
                    activeCallCount = msg.arg1;
                    if (currentCall.state() == CallState.TALK) {
                        updateSignalQuality(activeCallCount);
                    }
                    if (NetworkUtils.isFeatureEnabled(this)) {
                        if (activeCallCount <= 1) {
                            // The callStartTime2 guard makes message 5 get scheduled once per
                            // stretch at a count of 1 or less; a count above 1 cancels it and
                            // resets the start.
                            if (callStartTime2 == 0) {
                                callStartTime2 = System.currentTimeMillis();
                                activityHandler.sendEmptyMessageDelayed(5, 15000);
                            }
                        } else {
                            callStartTime2 = 0;
                            activityHandler.removeMessages(5);
                        }
                    }
                }
            }
        }
    }

    private void handleControlError(Message msg) {
        if (msg.obj != null) {
            // The call id in obj is kept in transferCallId, which TransferTimeoutTask compares
            // against.
            transferCallId = ((Long) msg.obj).longValue();
        }

        if (msg.arg1 == 4) {
            Logger3.error("[RC]VoipCallStatusActivity", " UIMessageHandler: HOLD failed");
            Dialog dialog = createAlertDialog(this, R.string.call_control_call_hold_error_title,
                    R.string.call_control_call_hold_error_messages);
            dialog.show();
        } else if (msg.arg1 == 5) {
            Logger3.error("[RC]VoipCallStatusActivity", " UIMessageHandler: UNHOLD failed");
            Dialog dialog2 = createAlertDialog(this, R.string.call_control_call_unhold_error_title,
                    R.string.call_control_call_unhold_error_messages);
            dialog2.show();
        } else if (msg.arg1 == 2) {
            Logger3.error("[RC]VoipCallStatusActivity", " UIMessageHandler: RECORD failed");
            Dialog dialog3 = createAlertDialog(this, R.string.call_control_call_recording_error_title,
                    R.string.call_control_call_recording_error_messages);
            dialog3.show();
        } else if (msg.arg1 == 3) {
            Logger3.error("[RC]VoipCallStatusActivity", " UIMessageHandler: UNRECORD failed");
            Dialog dialog4 = createAlertDialog(this, R.string.call_control_stop_recording_error_title,
                    R.string.call_control_stop_recording_error_messages);
            dialog4.show();
        } else if (msg.arg1 == 1) {
            Logger3.error("[RC]VoipCallStatusActivity", " UIMessageHandler: TRANSFER failed");
            Dialog dialog5 = createAlertDialog(this, R.string.call_control_call_transfer_error_title,
                    R.string.call_control_call_transfer_error_messages);
            dialog5.show();
        } else if (msg.arg1 == 6) {
            Logger3.error("[RC]VoipCallStatusActivity", " UIMessageHandler: FLIP failed");
            Dialog dialog6 = createAlertDialog(this, R.string.call_control_call_flip_error_title,
                    R.string.call_control_call_flip_error_messages);
            dialog6.show();
        }
        // Every error, including an unknown arg1 with no dialog, is followed by a controls
        // refresh.
        sendUiMessage(1000, 0, 0);
    }

    private void handleAudioUpdate(Message msg) {
        AudioState status = (AudioState) msg.obj;
        Logger3.verbose("[RC]VoipCallStatusActivity", " UIMessageHandler sf_update_audio : " + status);
        // The first route is reported once, only after a call type label and a previous audio
        // state exist; later updates are reported only when the route name changes.
        if (!audioRouteShown && getCallTypeLabel() != null && audioState != null) {
            reportAudioSource(getAudioRouteName(status));
            audioRouteShown = true;
        } else if (status != null && audioState != null) {
            String oldRoute = getAudioRouteName(audioState);
            String newRoute = getAudioRouteName(status);
            if (!oldRoute.equals(newRoute)) {
                reportAudioSource(newRoute);
            }
        }
        // Assigned after the comparison above, since the old route name is read from the previous
        // value.
        audioState = status;
        updateControls((SipOperationResult) null, false);
    }

    private void sendUiMessage(int messageType, int arg1, long value) {
        if (activityHandler2 != null) {
            Message msg;
            try {
                msg = Message.obtain(activityHandler2, messageType);
                msg.arg1 = arg1;
                // The long is boxed to Long; receivers such as handleControlError cast obj back to
                // Long, so this parameter has to stay a long.
                msg.obj = value;
                msg.sendToTarget();
            } catch (Exception e) {
                Logger3.error("[RC]VoipCallStatusActivity", "SendMessage " + e);
            }
        }
    }

    private void sendCallInfo(SipOperationResult result) {
        if (activityHandler2 != null) {
            Message message;
            try {
                message = Message.obtain(activityHandler2, 1001);
                // arg1 carries the result's error code, or 0 for a null result.
                message.arg1 = result != null ? result.getErrorCode() : 0;
                message.obj = result;
                message.sendToTarget();
            } catch (Exception e) {
                Logger3.verbose("[RC]VoipCallStatusActivity", "sendMessage " + e);
            }
        }
    }

    private void updateCurrentCallState() {
        dismissStaleDialog();
        if (PhoneManager.activeCalls().size() > 1 && !allCallsHeld) {
            onDataChanged().updateCalls();
        }

        // With no active calls only a controls refresh is sent and currentCall is not read.
        if (PhoneManager.activeCalls().isEmpty()) {
            Logger3.warn("[RC]VoipCallStatusActivity",
                    " updateUICurrentCallState: wrong call id Send sf_update_controls & sf_synchronize_call_state ");
            sendUiMessage(1000, 0, 0);
        } else {
            if (SharedState.debugEnabled) {
                Logger3.warn("[RC]VoipCallStatusActivity",
                        " updateUICurrentCallState callId:" + currentCall.getId() + " State:" + currentCall.state());
            }

            // Every state refreshes controls. Live states also post 1105; ended states post 1106
            // instead.
            switch (currentCall.state()) {
                case INITIAL:
                    sendUiMessage(1000, 0, 0);
                    sendUiMessage(1105, 0, 0);
                    Logger3.warn("[RC]VoipCallStatusActivity", " updateUICurrentCallState: CallState.INITIAL Send sf_update_controls");
                    break;

                case IN_PROGRESS:
                    sendUiMessage(1000, 0, 0);
                    sendUiMessage(1105, 0, 0);
                    Logger3.warn("[RC]VoipCallStatusActivity", " updateUICurrentCallState: CallState.IN_PROGRESS Send sf_update_controls");
                    break;

                case MEDIA_ROUTED:
                case TALK:
                    sendUiMessage(1000, 0, 0);
                    sendUiMessage(1105, 0, 0);
                    Logger3.warn("[RC]VoipCallStatusActivity", " updateUICurrentCallState: CallState.TALK Send sf_update_controls");
                    break;

                case FINISHED:
                case TERMINATED:
                    sendUiMessage(1000, 0, 0);
                    sendUiMessage(1106, 0, 0);
                    Logger3.error("[RC]VoipCallStatusActivity",
                            " updateUICurrentCallState: PJSUA_CALL_STATE_DISCONNECTED Send sf_update_controls");
                    break;

                default:
                    break;
            }
        }
    }

    private void lockScreen2(int reason) {
        Logger2.info("[RC]VoipCallStatusActivity", "lockScreen() : " + reason);
        // Lock and unlock requests are ignored when there is no screen lock manager.
        if (screenLockManager != null) {
            screenLockManager.lockScreen3(reason);
        }
    }

    private void unlockScreen2(int reason) {
        Logger3.verbose("[RC]VoipCallStatusActivity", "unlockScreen() : " + reason);
        if (screenLockManager != null) {
            screenLockManager.unlockScreen3(reason);
        }
    }

    /**
     * Sends the ignore flag as a broadcast instead of a direct call, so any registered receiver
     * picks it up.
     */
    private void setIgnoreIncomingCall(boolean ignoreIncomingCall) {
        Intent intent = new Intent(WtlInstance.ACTION_SET_IGNORE_INCOMING_CALL_STATE);
        intent.putExtra(WtlInstance.EXTRA_IGNORE_INCOMING_CALL_STATE, ignoreIncomingCall);
        sendBroadcast(intent);
    }
}
