package com.ixlevan.android.voip;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.LongSparseArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lorsatec.android.activity.ActivityCallback;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.sip.result.SipOperationResult;
import com.lorsatec.android.utils.media.AudioState;
import com.lorsatec.parsers.sipmessage.SipMessageInput;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.phone.PhoneFormatter;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.rcfragments.RingOutFragment;
import com.ixlevan.android.utils.CallLogPollPolicy;
import com.ixlevan.android.utils.FeatureUtils;
import com.ixlevan.android.utils.PhoneNumberUtils2;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.ActiveCallKeyPadView;
import com.ixlevan.android.wtl.support.CallNameResolver;
import com.ixlevan.android.wtl.support.SipMessageParser;
import com.ixlevan.phoneparser.PhoneParser;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.client.media.MediaSettings;

import java.lang.ref.SoftReference;
import java.util.HashSet;

public class VoipCallStatusActivity extends SwipeBackActivity implements ActivityCallback {



    private SimpleDraweeView avatarView;
    private ImageView backgroundImage;
    private TextView callerNumberView, statusText, durationText, callInfoText, durationLabel;
    private ActiveCallKeyPadView endCallButton, completeCallButton, muteButton, holdButton, parkButton, speakerButton, holdButton2, keyPadExtra, recordButton, transferButton, flipButton, addCallButton;

    private TelephonyManager telephonyManager;
    private TelephonyCall currentCall;
    private CallDialpad dialpad;

    private IxleVanApp app;
    private CallHandler callHandler;
    private Chronometer callTimer;
    private LongSparseArray<CallNameResolver> contactInfoMap;

    private CallInfoTask activeCallTracker = null;
    private AudioState audioState = null;
    private boolean audioRouteShown = false;
    private boolean ringOutRequested = false;
    private HashSet<Long> pendingTransferIds;
    private boolean autoDial;
    private boolean flipHandled;
    String toNumber;
    private String toName;

    private class TransferTimeoutTask implements Runnable {

        long callId;

        TransferTimeoutTask(long callId) {
            this.callId = callId;
        }

        @Override
        public void run() {
            // The id is always removed first, so updateControls() stops treating the call as on
            // transfer even when no hang-up follows.
            pendingTransferIds.remove(callId);

            // When this call is the one in transferCallId, it is left connected. Any other call
            // still pending transfer when the timeout fires is hung up.
            if (transferCallId != callId) {
                TelephonyCall timeoutCall = PhoneManager.getTelephonyCallById(callId);
                if (timeoutCall != null) {
                    // The count is taken before hangUp(), so a value of 1 means the call being
                    // dropped was the last active one.
                    int calls = PhoneManager.activeCalls().size();
                    timeoutCall.hangUp();
                    if (calls == 1) {
                        Logger3.warn("[RC]VoipCallStatusActivity",
                                "Transfer failed , End call and Finish activity. No more active calls.");
                        // With no call left, the screen gets a final result instead of waiting for
                        // another call's state change.
                        sendCallInfo(new SipOperationResult(true, true, 1, 0, 0, null, false));
                    }
                }
            }
        }

    }

    /**
     * Recomputes every control from currentCall. A null call disables everything. "ending"
     * disables everything while the call object still exists. Otherwise buttons follow the call
     * state. In every case it then refreshes the call info and the keypad tone.
     */
    private void updateControls(SipOperationResult lastOperationResult, boolean ending) {
        if (currentCall == null) {
            endCallButton.setEnabled(false);
            endCallButton.setContentDescription(getString(R.string.accessibility_end_call));
            if(muteButton != null)
                muteButton.setEnabled(false);
            holdButton.setEnabled(false);
            speakerButton.setEnabled(false);
            holdButton2.setEnabled(false);
            setKeyPadSelected(false);
            dialpad.clearSavedDigits();
            if (keyPadExtra != null) {
                    keyPadExtra.setEnabled(false);
            }
            if (autoDial) {
                recordButton.setEnabled(false);
                recordButton.setText(R.string.voip_call_button_text_record);
                recordButton.setSelected(false);
                setButtonDrawable(recordButton, R.drawable.active_call_record);
                parkButton.setEnabled(false);
                parkButton.setSelected(false);
                transferButton.setEnabled(false);
                flipButton.setEnabled(false);
            }

            durationLabel.setEnabled(false);
            callerNumberView.setEnabled(false);
            backgroundImage.setVisibility(View.VISIBLE);

            if (!isActivityFinishing()) {
            }
        } else {
            long timeStart = currentCall.getCallStartTime();
            // The start time is compared with SystemClock.elapsedRealtime(), so it must use that
            // clock. For example, a difference of 125000 ms gives 125 s, shown as "02:05". A start
            // time of 0 means not started, and no duration is shown.
            if (timeStart > 0 && currentCall.state() == CallState.TALK) {
                durationText.setText(DateUtils.formatElapsedTime((SystemClock.elapsedRealtime() - timeStart)/1000));

                onSelectionCountChanged(View.VISIBLE);
                setSecureIndicatorVisibility(View.VISIBLE);
                statusText.setVisibility(View.GONE);
                updateCallQuality();
            }
            if (ending) {
                holdButton.setEnabled(false);
                if(muteButton!=null)
                    muteButton.setEnabled(false);
                speakerButton.setEnabled(false);
                if (keyPadExtra != null) {
                    keyPadExtra.setEnabled(false);
                }
                if (autoDial) {
                    recordButton.setEnabled(false);
                    recordButton.setText(R.string.voip_call_button_text_record);
                    recordButton.setSelected(false);
                    setButtonDrawable(recordButton, R.drawable.active_call_record);
                    parkButton.setEnabled(false);
                    parkButton.setSelected(false);
                    flipButton.setEnabled(false);
                    transferButton.setEnabled(false);
                }
                setKeyPadSelected(false);
                holdButton2.setEnabled(false);

                endCallButton.setEnabled(false);
                endCallButton.setContentDescription(getString(R.string.accessibility_end_call));
                durationLabel.setEnabled(false);
                callerNumberView.setEnabled(false);
                backgroundImage.setVisibility(View.VISIBLE);
            } else {
                boolean playback = (currentCall.state() != CallState.TERMINATED && currentCall.state() != CallState.FINISHED);

                Logger3.verbose("[RC]VoipCallStatusActivity", "updateControls: audio: isPlayback:" + playback +"; mAudioState(!=null).isSpeakerEnabled:" +
                        (audioState!=null && audioState.isSpeakerEnabled() && audioState.isBluetooth() && audioState.isBluetoothEnabled()));
                updateSpeakerButton(playback);

                if (currentCall.state() == CallState.FINISHED || currentCall.state() == CallState.TERMINATED) {
                    boolean endCallAccess = !currentCall.callInfo().isIncoming()
                            && (currentCall.state() != CallState.FINISHED && currentCall.state() != CallState.TERMINATED);
                    endCallButton.setEnabled(endCallAccess);

                    holdButton.setEnabled(false);
                    holdButton2.setEnabled(false);
                    updateSignalQuality(-1);

                    if (keyPadExtra != null) {
                        keyPadExtra.setEnabled(false);
                    }

                    if (autoDial) {
                        holdButton.setEnabled(false);
                        recordButton.setText(R.string.voip_call_button_text_record);
                        recordButton.setSelected(false);
                        setButtonDrawable(recordButton, R.drawable.active_call_record);
                        parkButton.setEnabled(false);
                        parkButton.setSelected(false);
                        transferButton.setEnabled(false);
                        transferButton.setSelected(false);
                        flipButton.setEnabled(false);
                        flipButton.setSelected(false);
                    }
                    setKeyPadSelected(false);
                    durationLabel.setEnabled(false);
                    callerNumberView.setEnabled(false);
                    backgroundImage.setVisibility(View.VISIBLE);
                } else {
                    durationLabel.setEnabled(true);
                    callerNumberView.setEnabled(true);
                    backgroundImage.setVisibility(View.GONE);

                    Logger.d("update controls for call: " + currentCall.getId() + ", hold=" + currentCall.getMedia().isHold());

                    endCallButton.setEnabled(true);
                    endCallButton.setContentDescription(getString(R.string.accessibility_end_call));

                    holdButton2.setEnabled(true);
                    if(muteButton!=null)
                        muteButton.setEnabled(playback);
                    holdButton.setEnabled(currentCall.state() == CallState.TALK);

                    if (!playback) {
                        if(muteButton!=null)
                            muteButton.setEnabled(true);
                    }

                    int callState;
                    if (telephonyManager == null) {
                        callState = TelephonyManager.CALL_STATE_IDLE;
                    } else {
                        callState = telephonyManager.getCallState();
                    }

                    // A cellular call that is off-hook or ringing overrides the enables above.
                    // Hold and speaker stay off while the device's own phone is busy.
                    if (callState == TelephonyManager.CALL_STATE_OFFHOOK ||
                            callState == TelephonyManager.CALL_STATE_RINGING) {
                        holdButton.setEnabled(false);
                        speakerButton.setEnabled(false);
                    }

                    holdButton.setContentDescription(getString(R.string.voip_call_button_text_hold), currentCall.getMedia().isHold());
                    // avoid redraw
                    if (currentCall.getMedia().isHold() != holdButton.isSelected()) {
                        holdButton.setSelected(currentCall.getMedia().isHold());
                    }

                    if (keyPadExtra != null) {
                        // The extra keypad needs a live, unheld call in TALK, the feature switch
                        // on, and a destination without the star Vietnam prefix.
                        boolean enable =  playback && !currentCall.getMedia().isHold() && currentCall.state() == CallState.TALK;
                        keyPadExtra.setEnabled(enable && (FeatureUtils.isKeypadExtraEnabled(this))
                                                                && !PhoneFormatter.hasStarVietnamPrefix(currentCall.callInfo().to()));
                    }
  
                    if (autoDial) {
                        recordButton.setEnabled(playback && currentCall.state() == CallState.TALK);
                        parkButton.setEnabled(playback && currentCall.state() == CallState.TALK);
                        transferButton.setEnabled(playback && currentCall.state() == CallState.TALK);
                        boolean isRecording = currentCall.getMedia().isRecording() && !currentCall.getMedia().isHold();
                        boolean isFlipped = currentCall.callInfo().isFlipped();
                        boolean isCallOnTransfer = pendingTransferIds.contains(currentCall.getId());

                        recordButton.setText(isRecording ?
                                                R.string.voip_call_button_text_stop : R.string.voip_call_button_text_record);
                        recordButton.setSelected(isRecording);
                        setButtonDrawable(recordButton, isRecording ? R.drawable.active_call_stop_record
                                                                    : R.drawable.active_call_record);

                        // Flip is allowed only with exactly one active call. With zero active
                        // calls, neither branch runs and the button keeps its previous state.
                        int activeCalls = PhoneManager.activeCalls().size();
                        if (activeCalls > 1) {
                            flipButton.setEnabled(false);
                        } else if (activeCalls == 1) {
                            flipButton.setEnabled(currentCall.state() == CallState.TALK);
                        }

                        // The checks from here down only ever disable buttons, so their order does
                        // not matter. They must stay after the enables above, or they would be
                        // undone.
                        if (currentCall.getMedia().isHold()) {
                            recordButton.setEnabled(false);
                            parkButton.setEnabled(false);
                            transferButton.setEnabled(false);
                            flipButton.setEnabled(false);
                        }

                        if (isCallOnTransfer) {
                            transferButton.setEnabled(false);
                            if (keyPadExtra != null) {
                                keyPadExtra.setEnabled(false);
                            }
                        }

                        // A flipped call loses all call features. Hold stays usable only while
                        // already selected, so the user can still resume. The end button is
                        // swapped for the complete button.
                        if (isFlipped) {
                            parkButton.setEnabled(false);
                            recordButton.setEnabled(false);
                            transferButton.setEnabled(false);
                            flipButton.setEnabled(false);
                            if (keyPadExtra != null) {
                                keyPadExtra.setEnabled(false);
                            }

                            // A busy cellular call already disabled hold above, and this must not
                            // re-enable it.
                            if (callState != TelephonyManager.CALL_STATE_OFFHOOK &&
                                    callState != TelephonyManager.CALL_STATE_RINGING) {
                                if (holdButton.isSelected()) {
                                    holdButton.setEnabled(true);
                                } else {
                                    holdButton.setEnabled(false);
                                }
                            }

                            if (endCallButton.getVisibility() == View.VISIBLE) {
                                endCallButton.setVisibility(View.GONE);
                            }

                            if (completeCallButton.getVisibility() == View.GONE) {
                                completeCallButton.setVisibility(View.VISIBLE);
                            }

                            // flipHandled makes setIgnoreIncomingCall(true) run once per activity,
                            // however often updateControls() is called.
                            if(!flipHandled) {
                                flipHandled = true;
                                setIgnoreIncomingCall(true);
                            }
                        }

                    }
                }

                if(muteButton!=null) {
                    muteButton.setText(currentCall.getMedia().isMute() ? R.string.voip_call_button_text_unmute : R.string.voip_call_button_text_mute);
                    muteButton.setContentDescription(getString(R.string.voip_call_button_text_mute), currentCall.getMedia().isMute());
                    muteButton.setSelected(currentCall.getMedia().isMute());
                    setButtonDrawable(muteButton, currentCall.getMedia().isMute() ? R.drawable.active_call_unmute : R.drawable.active_call_mute);
                }
                Logger3.info("[RC]VoipCallStatusActivity", "updateControls: mBtnCompleteCall enabled: " + completeCallButton.isEnabled());
            }
        }
        // This runs for a null call as well, so the status text and avatar are reset when the call
        // is gone.
        updateCallInfo(currentCall, lastOperationResult);
        updateKeypadForTone();
    }

    private void updateCallQuality() {
        if (currentCall.state() == CallState.TALK) {
            updateSignalQuality(currentCall.getVoiceQualityLevel());
            // When the VBR UI log setting is on, the VBR status replaces the voice-quality level
            // just set.
            if(MediaSettings.getVBRUILog() && callerNumberView != null && currentCall != null){
                updateSignalQuality(currentCall.getVBRStatus());
            }
        }
    }


    private void updateCallInfo(TelephonyCall newCall,
                                        SipOperationResult lastOperationResult) {

        if (newCall == null) {
            Logger3.warn("[RC]VoipCallStatusActivity", "updateControls callInfo = null");
            // A call-type extra of 1 marks the request as RingOut. A missing extra reads as -1 and
            // is ignored.
            if (getIntent().getIntExtra("com.ixlevan.android.intent.extra.VOIP_CALL_TYPE", -1) == 1) {
                if (!ringOutRequested) {
                    ringOutRequested = true;
                }
            }
			 // With no result, the status text is left unchanged. A failed result shows its
			 // failure text with a general fallback. A successful one shows "call ended".
			 if (lastOperationResult != null) {
                statusText.setVisibility(View.VISIBLE);
                onSelectionCountChanged(View.GONE);
                setSecureIndicatorVisibility(View.GONE);
                updateSignalQuality(-1);
                if (!lastOperationResult.isSuccess()) {
                    Logger3.warn("[RC]VoipCallStatusActivity", "updateControls callInfo = null - set unsuccess status");
                    statusText.setText(getFailureText(lastOperationResult,
                            getString(R.string.voip_call_general_failure)));
                } else {
                    statusText.setText(getString(R.string.voip_call_ended));
                }
            }
            avatarView.setImageResource(R.drawable.ico_empty_avatar_middle);
        } else {
            String statusString = getCallStatusText(currentCall.state(), lastOperationResult);
            if (statusString != null) {
                onSelectionCountChanged(View.GONE);
                setSecureIndicatorVisibility(View.GONE);
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(statusString);
                updateSignalQuality(-1);
            }
            
            // With one call or none, the call timer is hidden. The signal indicator is cleared if
            // a status line is showing.
            if (PhoneManager.activeCalls().size() <= 1) {
                if (statusText.getVisibility() == View.VISIBLE) {
                	updateSignalQuality(-1);
                }
                callTimer.setVisibility(View.GONE);
            }

            // One CallNameResolver is kept per call id and created on first use. Lookups for the
            // same call then reuse its bound contact.
            if (contactInfoMap.get(currentCall.getId()) == null) {
                contactInfoMap.put(currentCall.getId(), new CallNameResolver());
            }

            final SipMessageInput input = SipMessageParser.parseSipMessage
                    (currentCall.getPrcHeader());
            Logger.d(String.format("contactInfoMap for currentTelephonyCall  #%d  exists: %b", currentCall.getId(), contactInfoMap.get(currentCall.getId()) == null));
            updateContactInfoView(input);
            updateAvatar();

            // The contact is resolved asynchronously. When it binds, the name view and avatar are
            // redrawn with the same parsed header.
            contactInfoMap.get(currentCall.getId()).bindContact(currentCall.getId(),
                    new CallNameResolver.BindContactListener() {
                        @Override
                        public void onContactBound(long callId) {
                            updateContactInfoView(input);
                            updateAvatar();
                        }
                    });
        }
    }

    /**
     * Chooses the main name line and the number line under it. The cases are a returned parked
     * call, an anonymous caller, and a known or unknown name.
     */
    private void updateContactInfoView(SipMessageInput input) {

        if (contactInfoMap.get(currentCall.getId()) == null) {
            contactInfoMap.put(currentCall.getId(), new CallNameResolver());
        }

        String displayName = contactInfoMap.get(currentCall.getId()).getDisplayName(currentCall.callInfo(),
                    input, toNumber, toName);

        String fromNumber;
        // Incoming calls show the caller. Outgoing calls show the destination, resolved from a
        // park location to the number behind it.
        if(currentCall.callInfo().isIncoming())
            fromNumber = currentCall.callInfo().from();
        else
            fromNumber = CallNameResolver.resolveParkedNumber(
                    currentCall.callInfo().to());

        String callDisplayName = contactInfoMap.get(currentCall.getId()).getContactName();
        // A parked-call name always wins over contact data. The number is shown below unless it is
        // unknown.
        if (currentCall.callInfo().name() != null
                && PhoneNumberUtils2.isParkedCallText(currentCall.callInfo().name())) {
            Logger3.verbose("[RC]VoipCallStatusActivity", "updateCallInfoView(): isReturnByPark");
            setContactName("Return parked");
            if (currentCall.callInfo().isUnknown(fromNumber)) {
                durationLabel.setVisibility(View.GONE);
            } else {
                durationLabel.setVisibility(View.VISIBLE);
                durationLabel.setText(PhoneParserProvider.formatLocalCanonical(fromNumber));
                String accessibilityText = PhoneNumberUtils2.spaceOutDigits(
                        PhoneParserProvider.formatLocalCanonical(fromNumber));
                durationLabel.setContentDescription(accessibilityText);
            }
        } else if (((currentCall.callInfo().isIncoming() &&
                !currentCall.callInfo().isQueueCall())
                || isPrkNumber(currentCall.callInfo().to())
                || currentCall.isCallSwitchOver()
                )
                && currentCall.callInfo().isUnknown(fromNumber)) {
            // unknown caller is shown as anonymous
            setContactName(getString(R.string.call_name_anonymous));
            durationLabel.setVisibility(View.GONE);
        } else {
            // A resolved contact name is kept as the title. If the call carries no number, the
            // dialled toNumber fills in for it.
            if (callDisplayName != null && !currentCall.callInfo().isQueueCall()) {
                if (TextUtils.isEmpty(fromNumber)) {
                    fromNumber = PhoneParserProvider.formatLocalCanonical(toNumber);
                }
            } else {
                // A name equal to the number is dropped, so the number is not shown twice.
                if (fromNumber != null &&
                        displayName != null && fromNumber.equals(displayName)) {
                    // empty name - number only
                    displayName = null;
                }
                if (fromNumber != null && fromNumber.length() > 0) {
                    // normal number
                    if (currentCall.callInfo().isIncoming()
                            || (!fromNumber.contains(",") && !fromNumber.contains("#"))) {
                        fromNumber = currentCall.callInfo().isUnknown(fromNumber)
                                ? getApplicationContext().getString(R.string.call_name_anonymous)
                                : PhoneParserProvider.formatLocalCanonical(fromNumber);
                    }
                } else {
                    // outgoing call with empty From number
                    fromNumber = PhoneParserProvider.formatLocalCanonical(toNumber);
                }

                // With no name but a number, callDisplayName becomes null, so the number becomes
                // the title and the line below is hidden.
                if (TextUtils.isEmpty(displayName) && !TextUtils.isEmpty(fromNumber)) {
                    callDisplayName = null;
                } else {
                    callDisplayName = displayName;
                }
            }

            if (callDisplayName != null) {
                setContactName(callDisplayName);
            } else {
                setContactName(fromNumber);
            }
            if (!currentCall.callInfo().isIncoming()) {

                if (callDisplayName != null) {
                    String unparkedNumber = CallNameResolver.resolveParkedNumber(currentCall.callInfo().to());
                    // An empty or "Anonymous" destination (any case) gives no number line.
                    if (TextUtils.isEmpty(unparkedNumber) || "Anonymous".equalsIgnoreCase(unparkedNumber)) {
                        durationLabel.setVisibility(View.GONE);
                    } else {
                        durationLabel.setVisibility(View.VISIBLE);
                        durationLabel.setText(PhoneParserProvider.formatLocalCanonical(unparkedNumber));
                        String accessibilityText = PhoneNumberUtils2.spaceOutDigits(
                                PhoneParserProvider.formatLocalCanonical(unparkedNumber));
                        durationLabel.setContentDescription(accessibilityText);
                    }
                } else {
                    durationLabel.setVisibility(View.GONE);
                }
                RingOutFragment.setSuppressRefresh(false);
            } else {
                if (callDisplayName != null) {
                    String incomingNum = currentCall.callInfo().from();
                    // Queue calls and calls without a caller number show no number line under the
                    // name.
                    if (TextUtils.isEmpty(incomingNum)
                            || CallNameResolver.isQueueNumberCall(currentCall.callInfo())) {
                        durationLabel.setVisibility(View.GONE);
                    } else {
                        PhoneParser parser = PhoneParserProvider.createParser(incomingNum);
                        // If the number cannot be parsed, it is shown as received.
                        String formattedNumber = parser != null ? parser.getLocalCanonical()
                                : incomingNum;
                        durationLabel.setText(formattedNumber);
                        if (!TextUtils.isEmpty(formattedNumber)) {
                            String accessibilityText =
                                    PhoneNumberUtils2.spaceOutDigits(formattedNumber);
                            durationLabel.setContentDescription(accessibilityText);
                        }
                        durationLabel.setVisibility(View.VISIBLE);
                    }
                } else {
                    durationLabel.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Long names get a smaller font on phones only. For example, a 16-character name uses the
     * long-text size and a 15-character one does not. The VBR UI log setting forces 16sp
     * regardless of length.
     */
    private void setContactName(String name) {
        if (MediaSettings.getVBRUILog()) {
            callerNumberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        } else if (!ActivityUtils.isTablet() && !TextUtils.isEmpty(name) && name.length() > 15) {
            callerNumberView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.active_call_contact_text_size_long));
        } else {
            callerNumberView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.active_call_contact_text_size));
        }
        callerNumberView.setText(name);
        // Digits are spaced out so screen readers read a number digit by digit.
        callerNumberView.setContentDescription(PhoneNumberUtils2.spaceOutDigits(name));
    }

    /**
     * Holds the activity through a SoftReference, so queued messages do not keep a finished
     * activity in memory. Messages that arrive after it is collected are dropped.
     */
    private static class CallStatusHandler extends Handler {

        private final SoftReference<VoipCallStatusActivity> activityRef;

        public CallStatusHandler(VoipCallStatusActivity activity) {
            this.activityRef = new SoftReference<VoipCallStatusActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            VoipCallStatusActivity activity = this.activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    // Message 2 finishes the screen, but only if it is not already finishing and
                    // callEnded is false. It also clears the park location and switch-call
                    // parameter.
                    case 2:
                        if (!activity.isFinishing()) {
                            CallLogPollPolicy.getInstance(activity).
                                    handleEvent(activity, 2);
                            if (!activity.callEnded) {
                                activity.finish();
                                if(!TextUtils.isEmpty(activity.parkLocation))
                                    activity.parkLocation=null;
                                if(activity.switchCallParam!=null)
                                    activity.switchCallParam=null;
                            }
                        }
                        break;
                    case 3:
                        // For messages 3 and 4, obj must be a boxed long call id. Anything else
                        // throws when unboxed.
                        long callId = (long)msg.obj;
                        activity.setStartRecordingState2(callId, false);
                        break;
                    case 4:
                        long callId2 = (long)msg.obj;
                        activity.setEndRecordingState2(callId2, false);
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Dispatches on arg1, not what, so senders must set arg1 to one of 11 to 14. Each value clears
     * one flag, and other values are ignored.
     */
    private static class FlagResetHandler extends Handler {

        private final SoftReference<VoipCallStatusActivity> activityRef;

        public FlagResetHandler(VoipCallStatusActivity activity) {
            this.activityRef = new SoftReference<VoipCallStatusActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            VoipCallStatusActivity activity = this.activityRef.get();
            if (activity != null) {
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

    }

    /**
     * Redraws the avatar only for the profile-image-updated action. Null intents and other actions
     * are ignored.
     */
    private class ProfileImageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null &&
                    TextUtils.equals("com.ixlevan.android.intent.action.ACTION_PROFILE_EXTENSION_IMAGE_UPDATED", intent.getAction())) {
                updateAvatar();
            }
        }
    }
}
