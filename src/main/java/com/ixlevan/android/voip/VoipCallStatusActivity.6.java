package com.ixlevan.android.voip;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lorsatec.android.activity.ActivityCallback;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.sip.result.SipOperationResult;
import com.lorsatec.android.utils.media.AudioState;
import com.lorsatec.android.utils.media.RCMediaManager;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.parklocations.ParkLocationStore;
import com.ixlevan.android.parklocations.ParkLocationsActivity;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.utils.CallLogPollPolicy;
import com.ixlevan.android.utils.PhoneNumberUtils2;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.ActiveCallKeyPadView;
import com.ixlevan.android.utils.ui.widget.ScreenLockerLayout;
import com.ixlevan.android.wtl.support.NetworkChangeReceiver;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.internal.RcRegistrationManager;
import com.ixlevan.wtl.service.command.AsyncCommandResult;

import java.lang.ref.SoftReference;

public class VoipCallStatusActivity extends SwipeBackActivity implements ActivityCallback
{
    public static boolean inCallScreenVisible;
    private ImageView avatarImage;
    private TextView durationLabel;
    private LinearLayout actionButtonsLayout;
    private ViewGroup buttonContainer;
    private SimpleDraweeView avatarView;
    private ImageView backgroundImage;
    private View callInfoView;
    private IxleVanApp app;
    private int callInfoIndex;
    private CallStatusHandler activityHandler;
    private ActivityHandler activityHandler2;
    private ActiveCallHandler activeCallHandler;
    private ProximityUtils screenLockManager;
    private int audioRouteIndex;
    private int avatarHeight;
    private TelephonyCall currentCall;
    private long callStartTime;
    private AudioSourceDialog audioSourceDialog;
    private boolean firstFlag;
    private boolean audioSourceOpened;
    private FlagResetHandler flagResetHandler;
    private TextView callInfoText;
    private TextView callerNumberView;
    private TextView durationText;
    private TextView statusText;
    private ImageView secureIndicator;
    private Chronometer callTimer;
    private ActiveCallKeyPadView addCallButton;// only shown while in keypad view
    private ActiveCallKeyPadView holdButton;
    private ActiveCallKeyPadView holdButton2;
    private ActiveCallKeyPadView speakerButton;
    private ActiveCallKeyPadView muteButton;
    private ActiveCallKeyPadView transferButton;
    private ActiveCallKeyPadView flipButton;
    private ActiveCallKeyPadView recordButton;
    private ActiveCallKeyPadView parkButton;
    private ActiveCallKeyPadView keyPadExtra;
    private ActiveCallKeyPadView endCallButton;
    private ActiveCallKeyPadView completeCallButton;
    private ScreenLockerLayout lockerOverlay;
    private CallDialpad dialpad;
    private View activeCallLayout;
    private ImageView avatarImage2;
    private ActiveCallTracker activeCallTracker = null;
    private boolean keypadVisible = false;
    private AudioState audioState = null;
    private boolean audioRouteShown = false;
    private boolean pendingRefresh = false;
    private long lastHoldClickTime;
    private int lastEvent;
    private int activeCallCount;
    private boolean advancedFeaturesEnabled;
    private boolean flipInProgress;
    private boolean flipHandled;
    private String toName;
    private boolean allCallsHeld;
    private RCMediaManager mediaManager;
    private long holdStartTime;
    private final View.OnClickListener muteClickListener;
    private final View.OnClickListener transferClickListener;
    private final View.OnClickListener endCallClickListener;
    private final View.OnClickListener completeCallClickListener;
    private final DialogInterface.OnCancelListener cancelListener;
    private boolean recordPending;
    private boolean isLoading;

    /**
     * Refreshes the avatar only for the profile extension image action. Null intents are ignored.
     */
    private class ProfileImageUpdatedReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null
                    && TextUtils.equals("com.ixlevan.android.intent.action.ACTION_PROFILE_EXTENSION_IMAGE_UPDATED",
                    intent.getAction()))
            {
                updateAvatar();
            }
        }
    }

    /**
     * The activity is held through a SoftReference, so a queued message does not keep it alive.
     * Messages that arrive after it is collected are dropped.
     */
    private static class CallStatusHandler extends Handler
    {
        private final SoftReference<VoipCallStatusActivity> activityRef;

        public CallStatusHandler(VoipCallStatusActivity activity)
        {
            activityRef = new SoftReference<VoipCallStatusActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            VoipCallStatusActivity activity = activityRef.get();
            if(activity == null)
                return;
            switch (msg.what)
            {
                // Only acts when the activity is not already finishing. When keepActivityOpen is
                // set, the poll policy is still notified but the screen and pending number/data
                // are left as they are.
                case 2:
                    if (!activity.isFinishing())
                    {
                        CallLogPollPolicy.getInstance(activity).onCallEvent(activity, 2);
                        if (!activity.keepActivityOpen)
                        {
                            activity.finish();
                            if (!TextUtils.isEmpty(activity.pendingNumber))
                            {
                                activity.pendingNumber = null;
                            }
                            if (activity.pendingData != null)
                            {
                                activity.pendingData = null;
                            }
                        }
                    }
                    break;
                // msg.obj must be a boxed Long call id. Any other object throws ClassCastException
                // here. Codes 3 and 4 match the ones the record button passes to
                // sendDelayedMessage.
                case 3:
                    activity.setStartRecordingState2(((Long) msg.obj).longValue(), false);
                    break;
                case 4:
                    activity.setEndRecordingState2(((Long) msg.obj).longValue(), false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dropped once the transfer for callId has had its time. If transferCallId points at a
     * different call, this call is hung up.
     */
    private class TransferTimeoutTask implements Runnable
    {
        long callId;

        TransferTimeoutTask(long callId)
        {
            this.callId = callId;
        }

        @Override
        public void run()
        {
            pendingTransferIds.remove(callId);
            if(transferCallId != callId) //if it is not the transferred call that handled properly
            {
                TelephonyCall call = PhoneManager.getTelephonyCallById(callId);
                if (call != null)
                {
                    // The count is read before hangUp, so a value of 1 means the call being
                    // dropped was the last one. Only then is the screen told to close via the
                    // SipOperationResult.
                    int numberOfCallsBeforeTransfer = PhoneManager.activeCalls().size();
                    call.hangUp();
                    if (numberOfCallsBeforeTransfer == 1)
                    {
                        Logger3.warn("[RC]VoipCallStatusActivity", "Transfer failed , End call and Finish activity. No more active calls.");
                        sendCallInfo(new SipOperationResult(true, true, 1, 0, 0, null, false));
                    }
                }
            }
        }
    }

    /**
     * The multi-call layout is used only when more than one call is active and not all calls are
     * held. While the keypad is shown, the button container, call list text and action buttons are
     * hidden whatever the call count.
     */
    private void updateCallControls()
    {
        final boolean isMultiCall = !allCallsHeld && PhoneManager.activeCalls().size() > 1;
        buttonContainer.setVisibility(keypadVisible ? View.GONE : View.VISIBLE);
        callInfoText.setVisibility(keypadVisible ? View.GONE : (isMultiCall ? View.VISIBLE : View.GONE));
        actionButtonsLayout.setVisibility(keypadVisible ? View.GONE : View.VISIBLE);
        addCallButton.setVisibility(keypadVisible ? View.VISIBLE : View.GONE);

        if (!isMultiCall)
        {
            if (durationText.getGravity() == Gravity.CENTER)
            {
                updateSignalQuality(-1);
            }

            LinearLayout.LayoutParams callInfoParams = (LinearLayout.LayoutParams)callInfoView.getLayoutParams();
            // In single-call layout the info area takes the avatar height. The top margin is
            // changed only on phones, and tablets keep the layout's margin.
            callInfoParams.height = avatarHeight;

            if (!ActivityUtils.isTablet())
            {
                callInfoParams.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.active_call_avatar_margin_top), 0, 0);
            }
            callInfoView.setLayoutParams(callInfoParams);

            // The chronometer is hidden only in single-call layout. The multi-call branch leaves
            // its visibility as it was.
            callTimer.setVisibility(View.GONE);
        }
        else
        {
            LinearLayout.LayoutParams callInfoParams = (LinearLayout.LayoutParams)callInfoView.getLayoutParams();
            callInfoParams.height = getResources().getDimensionPixelOffset(R.dimen.active_call_multi_call_call_info_height);
            if (!ActivityUtils.isTablet())
            {
                callInfoParams.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.active_call_avatar_margin_top_multiple_call), 0, 0);
            }
            callInfoView.setLayoutParams(callInfoParams);
        }

        if (keypadVisible)
        {
			activeCallLayout.setVisibility(View.GONE);
            dialpad.show();
        }
        else
        {
			activeCallLayout.setVisibility(View.VISIBLE);
            dialpad.hide();
        }
    }


    /**
     * Inflates the call layout and wires every control. Buttons start disabled here.
     */
    private void initScreen(int index)
    {
        callInfoIndex = index;
        setContentView(R.layout.voip_call_status_screen_view);

        // On a repeated initScreen, the previous callInfoText is given a null listener before its
        // reference is replaced. On the first run the field is still null.
        if (callInfoText != null)
            com.appdynamics.eumagent.runtime.g.a((View) callInfoText, (View.OnClickListener) null);
        callInfoText = (TextView) findViewById(R.id.voip_call_status_screen_call_list_view);

        avatarView = (SimpleDraweeView) findViewById(R.id.voip_call_info_caller_photo);
        backgroundImage = (ImageView) findViewById(R.id.voip_call_info_caller_photo_shadow);
        updateAvatar();

        actionButtonsLayout = (LinearLayout) findViewById(R.id.call_number_info_layout);

        callInfoView = findViewById(R.id.call_info_multi_call_wrapper);

        durationLabel = (TextView) findViewById(R.id.voip_call_info_from_number);
        durationLabel.setVisibility(View.GONE);

        callerNumberView = (TextView) findViewById(R.id.voip_call_info_caller_number);
        callerNumberView.setVisibility(View.VISIBLE);
        callerNumberView.setSingleLine(true);

        // The name is applied only if it is already known when the screen is built.
        if (toName != null)
            setContactName(toName);

        durationText = (TextView) findViewById(R.id.voip_call_info_call_duration);
        // On accessibility focus the description is rebuilt from the current text, before the
        // event goes out. A screen reader therefore gets the spoken duration, not the raw digits.
        durationText.setAccessibilityDelegate(new View.AccessibilityDelegate()
        {
            @Override
            public void sendAccessibilityEvent(View host, int eventType)
            {
                if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
                {
                    durationText.setContentDescription(PhoneNumberUtils2.toAccessibleDuration(durationText.getText().toString()));
                }
                super.sendAccessibilityEvent(host, eventType);
            }
        });
        callTimer = (Chronometer) findViewById(R.id.voip_call_info_call_duration_status);
        statusText = (TextView) findViewById(R.id.voip_call_info_status_view);
        secureIndicator = (ImageView) findViewById(R.id.secure_indicator_view);

        addCallButton = (ActiveCallKeyPadView) findViewById(R.id.voip_call_hide_dialerpad);
        addCallButton.setVisibility(View.GONE);
        com.appdynamics.eumagent.runtime.g.a(addCallButton, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // holdStartTime is -1 while the keypad is hidden. The show-keypad handler stores
                // the current call id there.
                holdStartTime = -1;
                setKeyPadSelected(!holdButton2.isSelected());
                reportCallControl("Hide Keypad");
                lockScreen2(4);
            }
        });

        // Must run before the hold, speaker and other call buttons are used below, because this
        // method never looks them up itself.
        initCallButtons();
        holdButton.setEnabled(false);
        com.appdynamics.eumagent.runtime.g.a(holdButton, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Logger3.info("[RC]VoipCallStatusActivity", "Hold button pressed");
                if(!NetworkChangeReceiver.isNetworkConnected() || !RcRegistrationManager.isSIPStackReady()){
                    Logger3.info("[RC]VoipCallStatusActivity", "Ignore the Hold button action. The network or the sip stack is not ready");
                    return;
                }

                if (holdBlockedByTone()){
                    return;
                }
                // ignore repeated clicks within 500 ms
                long currentHoldClickTime = System.currentTimeMillis();
                // A tap rejected here still moves lastHoldClickTime forward, so steady tapping
                // keeps being ignored until a 500 ms gap appears. Taps at 0, 400 and 800 ms act
                // only on the first. Math.abs also treats a clock that moved backwards by under
                // 500 ms as a repeat.
                if (Math.abs(currentHoldClickTime - lastHoldClickTime) < 500)
                {
                    lastHoldClickTime = currentHoldClickTime;
                    Logger3.info("[RC]VoipCallStatusActivity", "Hold button pressed. Return due click interval: " + Math.abs(currentHoldClickTime - lastHoldClickTime));
                    return;
                }
                lastHoldClickTime = currentHoldClickTime;
                firstFlag = false;
                // isHold is the state before this tap; each branch moves the call to the opposite
                // state.
                boolean isHold = currentCall.getMedia().isHold();
                if(isHold){
                    firstFlag = true;
                    updateSignalQuality(lastEvent);
                    // Any earlier pending message 110 is removed first, so only one reset is
                    // pending and it fires 4000 ms after the latest unhold.
                    if(flagResetHandler != null)
                    {
                        flagResetHandler.removeMessages(110);
                        Message msg = flagResetHandler.obtainMessage();
                        msg.what = 110;
                        msg.arg1 = 11;
                        flagResetHandler.sendMessageDelayed(msg, 4000);
                    }
                    String eventStr = "Unhold";
                    reportCallControl(eventStr);

                    v.setSelected(false);
                    holdButton.setText(R.string.voip_call_button_text_hold);
                    if(null != mediaManager)
                       mediaManager.startDoubleCheckCallTimerLong();
                       else if(null == mediaManager)
                            {
                            mediaManager  = app.getMediaManager();
                            if(mediaManager != null)
                            mediaManager.startDoubleCheckCallTimerLong();
                            }
                    holdButton.setContentDescription(getString(R.string.voip_call_button_text_hold), false);
                    holdButton.setSelected(false);
                    mediaManager.startDoubleCheckCallTimerLong();
                }else{
                    if(null != mediaManager)
                       mediaManager.stopDoubleCheckCallTimer();
                    else if(null ==mediaManager)
                     {
                      mediaManager  = app.getMediaManager();
                      if(mediaManager != null)
                      mediaManager.stopDoubleCheckCallTimer();
                     }
                    String eventStr = "Hold";
                    reportCallControl(eventStr);
                    // The active-call count at hold time is kept in lastEvent, and the unhold
                    // branch feeds it back to updateSignalQuality.
                    lastEvent = activeCallCount;
                    holdButton.setContentDescription(getString(R.string.voip_call_button_text_hold), true);
                    holdButton.setSelected(true);
                }

                // The announced state is the new one, !isHold.
                announceButtonState(holdButton, getString(R.string.voip_call_button_text_hold), !isHold);
                // RTCP and media statistics are read before the hold request is sent, and the XR
                // report is sent after it. Keep this order when moving these calls.
                if (!isHold){
                    currentCall.updateMediaStatistics();
                    currentCall.getRTCPStatistics();
                }
                // Both the call object and its media are flipped. The media request is
                // asynchronous and its result is not inspected here.
                currentCall.setHold(!isHold);
                currentCall.getMedia().setHold(isHold ? false : true, new AsyncCommandResult());
                if (!isHold) {
                    currentCall.sendRTCPXRStatistics();
                }
                if (isHold) {
                    currentCall.activeCall();
                }else {
                    currentCall.deactiveCall();
                }
                lockScreen2(4);
                lockScreen2(4);
            }
        });

        holdButton2.setEnabled(false);
        holdButton2.setSelected(keypadVisible);
        com.appdynamics.eumagent.runtime.g.a(holdButton2, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Finished or terminated calls cannot open the keypad.
                if ((currentCall.state() == CallState.FINISHED) || (currentCall.state() == CallState.TERMINATED))
                {
                    return;
                }

                holdStartTime = currentCall.getId();
                setKeyPadSelected(!holdButton2.isSelected());

                reportCallControl("Show Keypad");
                lockScreen2(4);
            }
        });

        // dialpad and activeCallLayout must be found before updateCallControls, which uses both.
        dialpad = (CallDialpad) findViewById(R.id.voip_call_status_screen_dialpad_container);
        activeCallLayout = findViewById(R.id.rl_active_call);


        updateCallControls();

        speakerButton.setEnabled(false);

        com.appdynamics.eumagent.runtime.g.a(speakerButton, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	audioSourceOpened = true;
                reportCallControl("Audio Source");
                // As with hold, any earlier pending message 120 is replaced, so the reset runs
                // 4000 ms after the last tap.
                if(flagResetHandler != null)
                {
                    flagResetHandler.removeMessages(120);
                    Message msg = flagResetHandler.obtainMessage();
                    msg.what = 120;
                    msg.arg1 = 12;
                    flagResetHandler.sendMessageDelayed(msg, 4000);
                }
                // On phones, route index 2 opens the source picker instead of toggling. On tablets
                // the same index falls through to the Bluetooth toggle.
                if(!ActivityUtils.isTablet() && audioRouteIndex == 2)
                {
	                if(null==mediaManager)
	                	mediaManager = app.getMediaManager();
                	audioSourceDialog = new AudioSourceDialog(VoipCallStatusActivity.this, mediaManager, activityHandler2, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{

						}
					});
                	audioSourceDialog.show();
                }
                else
                {
                    // Speaker or Bluetooth toggling runs on a separate thread. The resulting audio
                    // state is posted to activityHandler2 as message 1010. Exceptions are only
                    // logged, so a failed toggle leaves the screen unchanged.
                    Thread thread = new Thread(new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                // Indexes 0 and 1 toggle the speaker and 2 and 3 toggle Bluetooth.
                                // Any other index toggles nothing but still posts the current
                                // audio state.
                                if(audioRouteIndex == 0 || audioRouteIndex == 1)
                                {
                                    boolean isSpeakerOn = false;
                                    // mediaManager is fetched from the app whenever it is still
                                    // null. If the app has none, the toggle is skipped without
                                    // error.
                                    if(null != mediaManager)
                                        mediaManager.toggleSpeaker();
                                       else if(null ==mediaManager)
                                         {
                                           mediaManager  = app.getMediaManager();

                                           if(mediaManager != null)
                                           mediaManager.toggleSpeaker();
                                         }

                                    isSpeakerOn = (audioState != null && audioState.isSpeaker());
                                    announceButtonState(speakerButton, getString(R.string.voip_call_button_text_source), isSpeakerOn);
                                }
                                else if(audioRouteIndex == 2 || audioRouteIndex == 3)
                                {
                                    if(null != mediaManager)
                                        mediaManager.toggleBluetooth();
                                       else if(null ==mediaManager)
                                         {
                                        mediaManager  = app.getMediaManager();
                                        if(mediaManager != null)
                                        mediaManager.toggleBluetooth();
                                         }
                                }
                                if(null != activityHandler2)
                                {
                                    if(null ==mediaManager)
                                    {
                                        mediaManager  = app.getMediaManager();
                                    }
                                    if(mediaManager != null)
                                    {
                                        Message msg = Message.obtain(activityHandler2, 1010);
                                        msg.arg1 = 1010;
                                        msg.obj = mediaManager.getAudioState();
                                        msg.sendToTarget();
                                    }
                                }
                            }
                            catch(Exception localException)
                            {
                                Logger3.errorWithStack("[RC]VoipCallStatusActivity", " btnSpeaker listener: ", localException);
                            }

                        }

                    }, "VCSactv:mBtnSpeaker:onClick");
                    thread.start();

                }
                lockScreen2(4);
            }
        });

        if (muteButton != null)
        {
            muteButton.setEnabled(false);
            com.appdynamics.eumagent.runtime.g.a(muteButton, muteClickListener);
        }

        if (keyPadExtra != null)
        {
            keyPadExtra.setEnabled(false);
            com.appdynamics.eumagent.runtime.g.a(keyPadExtra, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(!NetworkChangeReceiver.isNetworkConnected() || !RcRegistrationManager.isSIPStackReady()){
                        Logger3.info("[RC]VoipCallStatusActivity", "Ignore the SwitchToCarrier button action. The network or the sip stack is not ready");
                        return;
                    }
                    if (holdBlockedByTone()){
                        return;
                    }

                    reportCallControl("Switch to Carrier");
                    createPstnSwitchDialog(VoipCallStatusActivity.this).show();
                }
            });
        }

        // Record, park, transfer and flip get listeners and are disabled only when advanced
        // features are on. Otherwise they are left untouched here.
        if(advancedFeaturesEnabled){
        // Advanced call features: record, park, transfer and flip
        recordButton.setEnabled(false);
		com.appdynamics.eumagent.runtime.g.a(recordButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(!NetworkChangeReceiver.isNetworkConnected() || !RcRegistrationManager.isSIPStackReady()){
                    Logger3.info("[RC]VoipCallStatusActivity", "Ignore the Record button action. The network or the sip stack is not ready");
                    return;
                }
				if (holdBlockedByTone()){
					return;
				}
				// Recording needs local encrypted sync, while park checks the remote one. Each
				// shows its own dialog id when the check fails.
				if (!EncryptedSyncChecker.isEncryptedSyncLocal(VoipCallStatusActivity.this)) {
					showDialog(1002);
				} else {
					// The first-recording flag is cleared before the dialog is shown, so the
					// dialog appears once.
					if(RcmProviderHelper.isFirstRecordingPending(VoipCallStatusActivity.this)) {
						RcmProviderHelper.setFirstTapRecording2(VoipCallStatusActivity.this);
						showFirstRecordDialog();
					}

					// The button text, selection and drawable change before the server answers.
					// The result callback below only resets the media recording flag on failure.
					if (!currentCall.getMedia().isRecording()) {
						// A start is refused while a stop is still awaiting its result
						// (isLoading), and a stop is refused while a start is pending
						// (recordPending). This keeps at most one record command outstanding.
						if(isLoading)
						{
							Logger3.info("[RC]VoipCallStatusActivity", "recordbtn onClick：recording stop in progress, show cannot start");
							showErrorDialog(VoipCallStatusActivity.this, R.string.recording_cannot_start_title, R.string.recording_cannot_start_message);
							return;
						}
						Logger3.info("[RC]VoipCallStatusActivity", "recordbtn onClick：start recording");
						// Starting and stopping each set one of the two per-call recording flags
						// and schedule a delayed message that clears it. Code 4 fires after 5000
						// ms when starting, code 3 after 8000 ms when stopping. Park and flip
						// refuse to run while either flag is set.
						recordPending = true;
						recordButton.setText(R.string.voip_call_button_text_stop);
						recordButton.setSelected(true);
						reportCallControl("UnRecord");
						setEndRecordingState2(currentCall.getId(),true);
						setStartRecordingState2(currentCall.getId(), false);
						sendDelayedMessage(4, 5000L, currentCall.getId());
						setButtonDrawable(recordButton, R.drawable.active_call_stop_record);
						sendUiMessage(1000, 0, 0);
					} else {
						if(recordPending)
						{
							Logger3.info("[RC]VoipCallStatusActivity", "recordbtn onClick：recording start in progress, show cannot stop");
							showErrorDialog(VoipCallStatusActivity.this, R.string.recording_cannot_stop_title, R.string.recording_cannot_stop_message);
							return;
						}
						Logger3.info("[RC]VoipCallStatusActivity", "recordbtn onClick：stop recording");
						isLoading = true;
						recordButton.setText(R.string.voip_call_button_text_record);
						recordButton.setSelected(false);
						reportCallControl("Record");
						setStartRecordingState2(currentCall.getId(), true);
						setEndRecordingState2(currentCall.getId(), false);
						sendDelayedMessage(3, 8000L, currentCall.getId());

						setButtonDrawable(recordButton, R.drawable.active_call_record);
						sendUiMessage(1000, 0, 0);
					}
					AsyncCommandResult asyncCommandResult = new AsyncCommandResult()
					{
						@Override
						public void onCallControlResult(final String command, final int status, String errorMessage, String body, String txid, String uuid)
						{
							super.onCallControlResult(command, status, errorMessage, body, txid, uuid);
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									// The callback runs on the UI thread and creates the handler
									// lazily, so it is never sent to null.
									if (activeCallHandler == null)
										activeCallHandler = new ActiveCallHandler();
									// The message carries only the "recording" command type on
									// success. Error title and message keys are added only on
									// failure, so the handler can tell the two apart by their
									// presence.
									Message msg = new Message();
									Bundle data = new Bundle();
									data.putString("sip_command_type", "recording");

									// Status 0 and -200 count as a started recording. -7 gets the
									// on-hold wording, and any other status gets the generic one.
									// Every failure sets the media recording flag back to false.
									if ("startcallrecord".equals(command))
									{
										recordPending = false;
										switch (status)
										{
											case -200:
											case 0:
												break;
											case -7:
												data.putInt("sip_error_title", R.string.sip_command_error_on_hold_title);
												data.putInt("sip_error_message", R.string.recording_cannot_start_on_hold_message);
												currentCall.getMedia().setRecording(false);
												break;
											default:
												data.putInt("sip_error_title", R.string.recording_cannot_start_title);
												data.putInt("sip_error_message", R.string.recording_cannot_start_message);
												currentCall.getMedia().setRecording(false);
												break;
										}
									} else if ("stopcallrecord".equals(command))
									{
										isLoading = false;
										// Status 0 and -300 count as a stopped recording. Any
										// other status sets the media recording flag back to true,
										// so the next tap tries to stop again.
										switch (status)
										{
											case -300:
											case 0:
												break;
											default:
												data.putInt("sip_error_title", R.string.recording_cannot_stop_title);
												data.putInt("sip_error_message", R.string.recording_cannot_stop_message);
												currentCall.getMedia().setRecording(true);
												break;
										}
									}
									msg.setData(data);
									activeCallHandler.sendMessage(msg);
								}
							});
						}
					};

					currentCall.record(!currentCall.getMedia().isRecording(), asyncCommandResult);
				}
            }
        });
        parkButton.setEnabled(false);
		com.appdynamics.eumagent.runtime.g.a(parkButton, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(!NetworkChangeReceiver.isNetworkConnected() || !RcRegistrationManager.isSIPStackReady()){
			                    Logger3.info("[RC]VoipCallStatusActivity", "Ignore the Park button action. The network or the sip stack is not ready");
			                    return;
			                }

							if (holdBlockedByTone()){
								return;
							}
							Logger3.info("[RC]VoipCallStatusActivity", "User tap button park.");
							if (!EncryptedSyncChecker
									.isEncryptedSyncRemote(VoipCallStatusActivity.this)) {

								showDialog(1001);

							} else {
								if (currentCall.state() == CallState.FINISHED
										|| currentCall.state() == CallState.TERMINATED) {
									return;
								}

								long outgoingCallId = currentCall.getId();
								// A call whose recording was just started or stopped cannot be
								// parked until the matching flag clears. The message depends on
								// which flag is set.
								if (getStartRecordingState2(outgoingCallId) || getEndRecordingState2(outgoingCallId)) {
									AlertDialog.Builder builder = new AlertDialog.Builder(VoipCallStatusActivity.this, R.style.RCAccessibilitySupportDialog);
									builder.setIcon(R.drawable.symbol_exclamation)
											.setTitle(getString(R.string.call_park_in_recording_voice_title))
											.setMessage(getStartRecordingState2(outgoingCallId) ?
											getString(R.string.call_park_start_recording_voice_message) :
											getString(R.string.call_park_end_recording_voice_message))
											.setPositiveButton(R.string.dialog_btn_ok,
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(DialogInterface dialogInterface, int i) {
															dialogInterface.dismiss();
														}
													})
											.setOnCancelListener(cancelListener)
											.create()
											.show();
									return;
								}

								reportCallControl("Park");
								// Only more than one park location opens the picker, with request
								// code 104 and the call id. A count of 0 or 1 parks directly.
								if (ParkLocationStore.getInstance().getCount() > 1) {
									Logger3.verbose("[RC]VoipCallStatusActivity", "Start park location selection activity.");
									Intent intent = new Intent(VoipCallStatusActivity.this, ParkLocationsActivity.class);
									intent.putExtra("com.ixlevan.android.intent.extra.VOIP_OUTGOING_CALL_ID", outgoingCallId);
									startActivityForResult(intent, 104);
								} else {
									Logger3.verbose("[RC]VoipCallStatusActivity", "Call the public park location directly.");
									park(true);
								}
								sendUiMessage(1000, 0, 0);
							}
						}
					});
        transferButton.setEnabled(false);
        com.appdynamics.eumagent.runtime.g.a(transferButton, transferClickListener);
        flipButton.setEnabled(false);
		com.appdynamics.eumagent.runtime.g.a(flipButton, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(!NetworkChangeReceiver.isNetworkConnected() || !RcRegistrationManager.isSIPStackReady()){
                            Logger3.info("[RC]VoipCallStatusActivity", "Ignore the Flip button action. The network or the sip stack is not ready");
                            return;
                        }

						if (holdBlockedByTone()){
							return;
						}

						long outgoingCallId = currentCall.getId();
						if (getStartRecordingState2(outgoingCallId) || getEndRecordingState2(outgoingCallId)) {
							AlertDialog.Builder builder = new AlertDialog.Builder(VoipCallStatusActivity.this, R.style.RCAccessibilitySupportDialog);
							builder.setIcon(R.drawable.symbol_exclamation)
									.setTitle(getString(R.string.call_flip_in_recording_voice_title))
									.setMessage(getStartRecordingState2(outgoingCallId) ?
											getString(R.string.call_flip_start_recording_voice_message) :
											getString(R.string.call_flip_end_recording_voice_message))
									.setPositiveButton(R.string.dialog_btn_ok,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialogInterface, int i) {
													dialogInterface.dismiss();
												}
											})
									.create()
									.show();
							return;
						}

						// Incoming calls are ignored from here on. Nothing in this method turns
						// that back off, so the flip result path has to.
						flipInProgress = true;
						setIgnoreIncomingCall(true);
						flipHandled = true;
						reportCallControl("Flip");
						reportCallEvent("Flip Start");
						Intent intent = new Intent(VoipCallStatusActivity.this,CallFlipListActivity.class);
						intent.putExtra("call_type", getCallTypeLabel());
						startActivityForResult(intent, 1);
					}
				});
        }
		// Complete and end call are wired even without advanced features. End call starts
		// disabled, and complete call does not.
		completeCallButton = (ActiveCallKeyPadView) findViewById(R.id.btn_call_completecall);
        com.appdynamics.eumagent.runtime.g.a(completeCallButton, completeCallClickListener);
		completeCallButton.setContentDescription(getString(R.string.accessibility_complete_call));

        endCallButton = (ActiveCallKeyPadView) findViewById(R.id.btn_call_endcall);
        com.appdynamics.eumagent.runtime.g.a(endCallButton, endCallClickListener);
        endCallButton.setEnabled(false);
        avatarImage2 = (ImageView)findViewById(R.id.quality_image_view);
        avatarImage = (ImageView)findViewById(R.id.hd_image_view);

        //handle locker overlay
        if (!ActivityUtils.isTablet())
        {
            lockerOverlay = (ScreenLockerLayout) findViewById(R.id.lockerOverlay);
            if (GeneralSettings.getInstance().isUseTransparentLockScreen())
            {
                lockerOverlay.setBackgroundColor(getResources().getColor(R.color.locker_overlay_bg_mask));
            }
            else
            {
                lockerOverlay.setBackgroundColor(getResources().getColor(R.color.locker_overlay_bg));
            }

            if (screenLockManager != null)
            {
                screenLockManager.setLockerOverlay(lockerOverlay);
            }
        }
    }
}
