package com.ixlevan.android.voip;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.lorsatec.android.activity.ActivityCallback;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.logging.ReleaseLogger;
import com.lorsatec.android.sip.result.SipOperationResult;
import com.ixlevan.android.R;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.contacts.device.ContactManager;
import com.ixlevan.android.encryption.InMemoryPreferences;
import com.ixlevan.android.parklocations.ParkLocation;
import com.ixlevan.android.parklocations.ParkLocationStore;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.utils.CallLogPollPolicy;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.PhoneNumberUtils2;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.ActiveCallKeyPadView;
import com.ixlevan.android.utils.ui.widget.UiTransformer;
import com.ixlevan.phoneparser.PhoneParser;
import com.ixlevan.webrtc.DigitalSoundProcessing;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.client.media.MediaSettings;
import com.ixlevan.wtl.internal.NetworkQualityReport;
import com.ixlevan.wtl.service.command.AsyncCommandResult;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * This page is used by VoIP Call.
 */
public class VoipCallStatusActivity extends SwipeBackActivity implements
        ActivityCallback {

    private TextView callInfoText;
    private TextView durationLabel;

    private ImageView avatarImage;
    private ImageView avatarImage2;
    private View activeCallLayout;

    private UiTransformer uiTransformer;

    private ActiveCallKeyPadView parkButton;

    private ActiveCallKeyPadView holdButton2;

    private ActiveCallKeyPadView completeCallButton;
    private ActiveCallKeyPadView endCallButton;

    private ActiveCallKeyPadView addCallButton;

    public static boolean inCallScreenVisible;
    private long callStartTime2;
    private boolean keypadVisible = false;

    private LongSparseArray<Boolean> callStates;
    private LongSparseArray<Boolean> callMuted;

    private ProximityUtils screenLockManager;

    private String flipToastText;

    private int callInfoIndex;
    private String callIdentifier;
    private TelephonyCall currentCall;

    /**
     * Holds the activity only through a SoftReference, so a message that arrives after the
     * activity has been reclaimed is dropped instead of keeping the activity alive.
     */
    private static class CallStatusHandler extends Handler {
        private final SoftReference<VoipCallStatusActivity> activityRef;

        public CallStatusHandler(VoipCallStatusActivity activity) {
            activityRef = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            VoipCallStatusActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            long callId;

            switch (msg.what) {
                // Finishing is skipped when the activity is already finishing or callEnded is set.
                // Park location and switch parameters are cleared only together with finish().
                case 2:
                    if (!activity.isFinishing()) {
                        CallLogPollPolicy.getInstance(activity)
                                .handleEvent(activity, 2);
                        if (!activity.callEnded){
                            activity.finish();
                            if (!TextUtils.isEmpty(activity.parkLocation)){
                                activity.parkLocation = null;
                            }
                            if (activity.switchCallParam != null){
                                activity.switchCallParam = null;
                            }
                        }
                    }
                    break;

                // Messages 3 and 4 carry the call id as a Long in obj, and each resets its
                // recording flag for that call to false.
                case 3:
                    callId = (Long) msg.obj;
                    activity.setStartRecordingState2(callId, false);
                    break;

                case 4:
                    callId = (Long) msg.obj;
                    activity.setEndRecordingState2(callId, false);
                    break;

                default:
                    break;
            }
        }
    }

    private CallInfoTask activeCallTracker = null;

    private CallStatusHandler activityHandler;
    private ActiveCallHandler activeCallHandler;

    private final DialogInterface.OnCancelListener cancelListener;

    private boolean stateFlag = false;

    /**
     * Runs 2000 ms after a transfer is issued (see transferToCarrier). If transferCallId still
     * does not match by then, the call is hung up here.
     */
    private class TransferTimeoutTask implements Runnable
    {
        long callId;

        TransferTimeoutTask(long callId){
            this.callId = callId;
        }

        @Override
        public void run()
        {
            pendingTransferIds.remove(callId);

            if (transferCallId != callId)
            {
                final TelephonyCall transferCall = PhoneManager
                        .getTelephonyCallById(callId);

                if (transferCall != null)
                {
                    // The count is taken before hangUp, so a value of 1 means the call being hung
                    // up was the last active one.
                    final int activeCallCount = PhoneManager
                            .activeCalls().size();
                    transferCall.hangUp();

                    if (activeCallCount == 1)
                    {
                        Logger3.warn("[RC]VoipCallStatusActivity",
                                "Transfer failed , End call and Finish activity. No more active calls.");
                        // The log text above describes this result as ending the call and
                        // finishing the activity.
                        sendCallInfo(new SipOperationResult(true,true,1,0,0,null,false));
                    }
                }
            }
        }
    }

    //For Park To Location
    private void park(final boolean isPark)
    {
        AsyncCommandResult result = new AsyncCommandResult() {
            @Override
            public void onCallControlResult(String type, final int status, String message,
                                            final String parkNumber, final String extraInfo, final String moreInfo) {
                super.onCallControlResult(type, status, message, parkNumber, extraInfo, moreInfo);
                // The control result may arrive off the UI thread, so dialogs and the handler are
                // only touched inside runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activeCallHandler == null) {
                            activeCallHandler = new ActiveCallHandler();
                        }
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        // Status 0 is the only success path and shows the park number. Every other
                        // status fills a title and message pair for activeCallHandler. -3 and -5
                        // share the same pair, and any unlisted code gets the generic "cannot
                        // park" pair.
                        switch (status) {
                            case 0:
                                if (ContactManager.getInstance().isPagingEnabled()) {
                                    showParkPagingDialog(
                                            getString(
                                                    R.string.public_park_number,
                                                    parkNumber), true);
                                } else {
                                    showParkSuccessDialog(
                                            getString(
                                                    R.string.public_park_number,
                                                    parkNumber), true);
                                }
                                break;
                            case -3:
                            case -5:
                                bundle.putInt("sip_error_title",
                                        R.string.park_call_not_supported_title);
                                bundle.putInt(
                                        "sip_error_message",
                                        R.string.park_call_not_supported_message2);
                                break;
                            case -7:
                                bundle.putInt("sip_error_title",
                                        R.string.sip_command_error_on_hold_title);
                                bundle.putInt("sip_error_message",
                                        R.string.park_call_is_on_hold_message);
                                break;
                            case -100:
                                bundle.putInt("sip_error_title",
                                        R.string.park_extensions_are_full_title);
                                bundle.putInt(
                                        "sip_error_message",
                                        R.string.park_extensions_are_full_message);
                                break;
                            case -1:
                                bundle.putInt("sip_error_title",
                                        R.string.park_call_not_supported_title);
                                bundle.putInt(
                                        "sip_error_message",
                                        R.string.park_call_not_supported_message1);
                                break;
                            default:
                                bundle.putInt("sip_error_title",
                                        R.string.park_cannot_park_title);
                                bundle.putInt("sip_error_message",
                                        R.string.park_cannot_park_message);
                        }
                        // The message is sent for every status, including 0, where the bundle
                        // stays empty.
                        msg.setData(bundle);
                        activeCallHandler.sendMessage(msg);
                    }
                });
            }
        };
        if (isPark)
        {
            currentCall.park(result);
        }
        else
        {
            // Precondition: a park location must be stored for callIdentifier, because its name is
            // read without a null check.
            ParkLocation parkLocation = ParkLocationStore.getInstance().getParkLocation(callIdentifier);
            String script = String.format(getString(R.string.park_to_info),
                    parkLocation.getName());
            currentCall.parkToParkLocation(script, result);
        }
    }

    private void sendDelayedMessage(final int what, final long delay,
                                    final long param) {
        Message msg = activityHandler.obtainMessage(what, param);
        // The new message is obtained before the old ones are removed, so it is not yet queued and
        // survives the removal. Only one message per "what" is ever pending, and a later call
        // replaces the earlier delay.
        activityHandler.removeMessages(what);
        activityHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Ids 1001 to 1004 map to the park, record, flip and transfer error dialogs. Any other id goes
     * to the default handling.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 1001:
                return createErrorDialog(this,
                        getResources().getString(R.string.park));
            case 1002:
                return createErrorDialog(this,
                        getResources().getString(R.string.record));
            case 1003:
                return createErrorDialog(this,
                        getResources().getString(R.string.flip));
            case 1004:
                return createErrorDialog(this,
                        getResources().getString(R.string.transfer));
            default:
                return super.onCreateDialog(id);
        }
    }

    //For Error Dialog
    private Dialog createErrorDialog(Context context, String action) {
        return AppAlertDialog
                .createKeyBlockingBuilder(context)
                .setTitle(
                        getResources().getString(
                                R.string.call_control_error_messages_title,
                                action))
                .setMessage(
                        getResources().getString(
                                R.string.call_control_error_messages,
                                action.toLowerCase()))
                .setIcon(R.drawable.symbol_exclamation)
                .setPositiveButton(R.string.dialog_btn_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        }).setOnCancelListener(cancelListener).create();
    }

    private Dialog activeDialog;

    /**
     * activeDialog is kept until the OK button clears it. Cancelling goes through cancelListener
     * instead.
     */
    private Dialog createAlertDialog(Context context, int title, int message) {
        activeDialog = AppAlertDialog
                .createKeyBlockingBuilder(context)
                .setTitle(getResources().getString(title))
                .setMessage(getResources().getString(message))
                .setIcon(R.drawable.symbol_exclamation)
                .setPositiveButton(R.string.dialog_btn_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                activeDialog = null;
                                dialog.dismiss();
                            }
                        }).setOnCancelListener(cancelListener).create();
        return activeDialog;
    }

    private Dialog carrierDialog;
    private long callStartTime;
    private int activeCallCount;
    private String incomingNetworkType;

    private Dialog createPstnSwitchDialog(Context context) {
        String deviceNumber = DeviceUtils.getDeviceNumber(context);

        PhoneParser phoneParser = PhoneParserProvider.createParser(deviceNumber);

        // Uses the local canonical form only when the parser recognised the number. Otherwise the
        // raw device number is shown.
        if (!phoneParser.isEmpty()) {
            deviceNumber = phoneParser.getLocalCanonical();
        }

        carrierDialog = AppAlertDialog
                .createKeyBlockingBuilder(context)
                .setTitle(
                        getResources().getString(
                                R.string.alert_title_for_voip_call_to_pstn))
                .setMessage(
                        getResources().getString(
                                R.string.alert_content_for_voip_call_to_pstn,
                                deviceNumber))
                .setIcon(R.drawable.symbol_exclamation)
                .setPositiveButton(R.string.dialog_title_switch,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                reportSwitchToCarrier();
                                Logger3.verbose("[RC]VoipCallStatusActivity",
                                        "Switch to carrier success: "
                                                + transferToCarrier());
                                dialog.dismiss();
                                carrierDialog = null;
                                callStartTime = -1;
                            }
                        })
                .setNegativeButton(R.string.dialog_btn_cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // callStartTime2 is left untouched once the activity is finishing.
                                if (!isActivityFinishing()) {
                                    callStartTime2 = 0;
                                }

                                dialog.dismiss();
                                carrierDialog = null;
                                callStartTime = -1;
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (!isActivityFinishing()) {
                            carrierDialog = null;
                            callStartTime = -1;

                            // With at most one call in progress, post message 5 after 15 seconds.
                            if (activeCallCount <= 1) {
                                activityHandler.sendEmptyMessageDelayed(5,
                                        15000);
                            }
                        }
                    }
                }).create();

        if (currentCall != null) {
            // callStartTime holds the current call id while this dialog is open, and every exit
            // path (switch, cancel button, back cancel) resets it to -1.
            callStartTime = currentCall.getId();
        }

        return carrierDialog;
    }

    private boolean transferToCarrier() {
        // Precondition: currentCall must be non-null, since its state is read directly. A transfer
        // is only attempted for a call that is neither FINISHED nor TERMINATED.
        if (!isActivityFinishing()
                && currentCall.state() != CallState.FINISHED
                && currentCall.state() != CallState.TERMINATED) {
            String deviceNumber = DeviceUtils.getDeviceNumber(this);
            if (VoipCallChecker.isValidTransferNumber(this, deviceNumber, true)) {
                currentCall.transfer(deviceNumber);
                // The Handler binds to the calling thread's looper, so this must run on a thread
                // with one (here the dialog's click callback on the UI thread).
                Handler handler = new Handler();
                handler.postDelayed(new TransferTimeoutTask(currentCall.getId()), 2000);
                // true means the transfer was requested and the timeout was scheduled, not that
                // the transfer completed.
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when there is no current call. HashMap accepts null values, so the analytics
     * properties then carry a null call type.
     */
    private String getCallTypeLabel() {
        if (currentCall == null) {
            return null;
        } else {
            return currentCall.callInfo().isIncoming() ? "Incoming Call"
                    : "Outgoing call";
        }
    }

    private void setKeyPadSelected(boolean state) {
        // Acts only on an actual change, so repeated calls with the same state do not rebuild the
        // controls.
        if (keypadVisible != state) {
            keypadVisible = state;
            holdButton2.setSelected(keypadVisible);
            updateCallControls();
        }
    }

    /**
     * An id never stored reads as false, and the same holds for the end-recording state below.
     */
    private boolean getStartRecordingState2(long callId) {
        boolean recordingState = false;
        if (callStates.indexOfKey(callId) >= 0) {
            recordingState = callStates.get(callId);
        }
        Logger3.verbose("[RC]VoipCallStatusActivity", "getStartRecordingState() callId :" + callId
                + "::start recording state:" + recordingState);
        return recordingState;
    }

    private void setStartRecordingState2(long callId, boolean recordingState) {
        boolean oldRecordingState = false;
        if (callStates.indexOfKey(callId) >= 0) {
            oldRecordingState = callStates.get(callId);
        }
        Logger3.verbose("[RC]VoipCallStatusActivity", "setStartRecordingState() callId :" + callId
                + "::start recording old state:" + oldRecordingState
                + "::start recording new state:" + recordingState);

        callStates.put(callId, recordingState);
    }

    private boolean getEndRecordingState2(long callId) {
        boolean recordingState = false;
        if (callMuted.indexOfKey(callId) >= 0) {
            recordingState = callMuted.get(callId);
        }
        Logger3.verbose("[RC]VoipCallStatusActivity", "getEndRecordingState() callId :" + callId
                + "::end recording state:" + recordingState);
        return recordingState;
    }

    private void setEndRecordingState2(long callId, boolean recordingState) {
        boolean oldRecordingstate = false;
        if (callMuted.indexOfKey(callId) >= 0) {
            oldRecordingstate = callMuted.get(callId);
        }
        Logger3.verbose("[RC]VoipCallStatusActivity", "setEndRecordingState() callId :" + callId
                + "::end recording old state:" + oldRecordingstate
                + "::end recording new state:" + recordingState);
        callMuted.put(callId, recordingState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger3.verbose("[RC]VoipCallStatusActivity", "onRestart(): starting...");
        int newOrientation = DeviceUtils.getOrientation(this);

        // callInfoIndex holds the orientation the screen was last built for. The layout is rebuilt
        // only when the orientation differs.
        if (newOrientation != callInfoIndex) {
            ReleaseLogger.verbose("[RC]VoipCallStatusActivity", "onRestart(): orientation changed: "
                    + newOrientation);
            initScreen(newOrientation);
        }
        Logger3.verbose("[RC]VoipCallStatusActivity", "onRestart(): finished");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int newOrientation;

        // ORIENTATION_UNDEFINED falls back to the orientation read from the device.
        if (newConfig.orientation != Configuration.ORIENTATION_UNDEFINED) {
            newOrientation = newConfig.orientation;
        } else {
            newOrientation = DeviceUtils.getScreenOrientation(this);
        }

        if (newOrientation != callInfoIndex) {
            ReleaseLogger
                    .verbose("[RC]VoipCallStatusActivity", "configurationChanged(): orientation changed; rebuild");
            // The screen is rebuilt before the controls are refreshed, so updateControls works on
            // the new views.
            initScreen(newOrientation);
            updateControls((SipOperationResult) null, false);

            if (screenLockManager != null) {
                screenLockManager.onOrientationChanged();
            }
        } else {
            ReleaseLogger.verbose("[RC]VoipCallStatusActivity", "configurationChanged(): orientation not changed");
        }

        // The quality indicator and the transformer are only adjusted on tablets.
        if (ActivityUtils.isTablet()) {
            if (currentCall != null && avatarImage2 != null
                    && currentCall.state() == CallState.TALK
                    && !currentCall.getMedia().isHold()) {
                int qualityTier = currentCall.getVoiceQualityLevel();
                // Only tiers 1 to 3 are shown as reported. An out-of-range tier, or a failed
                // update, shows the perfect-quality icon with tier 3.
                if (qualityTier < 1 || qualityTier > 3
                        || !updateSignalQuality(qualityTier)) {
                    avatarImage2.setVisibility(View.VISIBLE);
                    avatarImage2.setImageResource(R.drawable.icon_in_call_quality_perfect);
                    setQualityPerfectVisibility(3,
                            currentCall.getVoiceQualityIndicator());
                }
            }

            uiTransformer.applyConfiguration(newConfig);
        }

        onDataChanged().refresh();
    }

    @Override
    public void onBackPressed() {
        registerListener(GoBackTracker.DismissMethod.HARDWARE_BACK);
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed;
        // The search key is consumed on both key down and key up, so neither half of the press
        // reaches the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                consumed = true;
                break;
            default:
                consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean consumed;
        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                consumed = true;
                break;
            default:
                consumed = super.onKeyUp(keyCode, event);
        }
        return consumed;
    }

    private void reportCallEvent(String Event_CallType) {
        HashMap<String, String> infoCallType = new HashMap<>();
        infoCallType.put("Call Type", getCallTypeLabel());
        FlurryEvents.logEventWithProperties(Event_CallType, infoCallType);
    }

    private void reportCallControl(String Operation) {
        HashMap<String, String> infoCallControl = new HashMap<>();
        infoCallControl.put("Call Type", getCallTypeLabel());
        infoCallControl.put("Operation", Operation);
        FlurryEvents.logEventWithProperties("Call Control", infoCallControl);
    }

    private void reportSwitchToCarrier() {
        HashMap<String, String> infoSwitchCarrier = new HashMap<>();

        // Any network that is not mobile is reported as WiFi.
        if (NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.MOBILE) {
            infoSwitchCarrier.put("Network Type",
                    NetworkUtils.getMobileNetworkName(this));
        } else {
            infoSwitchCarrier.put("Network Type", "WiFi");
        }

        FlurryEvents.logEventWithProperties("Switch to Carrier",
                infoSwitchCarrier);
    }

    private void reportAudioSource(String option) {
        // Bluetooth selections also log the connected Bluetooth devices before the source event.
        if("Bluetooth".equals(option)) {
            FlurryEvents.logBluetoothDevices("Active Call");
        }
        HashMap<String, String> infoAudioSource = new HashMap<>();
        infoAudioSource.put("Call Type", getCallTypeLabel());
        infoAudioSource.put("Option", option);
        FlurryEvents.logEventWithProperties("Call Control Audio Source",
                infoAudioSource);
    }

    private void reportCallStart(TelephonyCall call) {
        HashMap<String, String> infoCallStart = new HashMap<>();
        String codecName = call.getCodecName();
        infoCallStart.put("Codec", codecName);
        String mediaSecureMode = "Plain";
        if (call.isSecured()) {
            mediaSecureMode = "Secure";
        }
        infoCallStart.put("Media Secure Mode", mediaSecureMode);
        // Echo cancellation modes are grouped into three labels. Any mode not listed is reported
        // as "Unknown".
        String aecType = getEchoCancellationType();
        infoCallStart.put("Echo Cancellation Type", aecType);
        NetworkQualityReport networkQualityReport = call.getNetworkQualityReport();
        if (networkQualityReport != null) {
            infoCallStart.put("Network Quality Rating",
                    networkQualityReport.getRatingString());
            infoCallStart.put("Network Type",
                    networkQualityReport.getNetworkType());
            infoCallStart
                    .put("Network Quality Packet Loss Rate/RTT",
                            String.format("%d/%d",
                                    networkQualityReport.getPacketLoss(),
                                    networkQualityReport.getRtt()));
            infoCallStart
                    .put("Network Quality Bandwidth/Jitter",
                            String.format("%d/%d",
                                    networkQualityReport.getBandwidth(),
                                    networkQualityReport.getJitter()));
        }
        FlurryEvents.logEventWithProperties("Start VoIP Call", infoCallStart);
        Logger3.info("[RC]VoipCallStatusActivity",
                "Report call " + call.getId() + " start event to flurry "
        );
    }

    private void reportCallEnd(TelephonyCall call) {
        // Calls with a duration below 1 produce no end event at all.
        if (call.getCallDuration() >= 1) {
            HashMap<String, String> infoCallEnd = new HashMap<>();
            infoCallEnd.put("Codec", call.getCodecName());
            String mediaSecureMode;
            if (call.isSecured()) {
                mediaSecureMode = "Secure";
            } else {
                mediaSecureMode = "Plain";
            }
            infoCallEnd.put("Media Secure Mode", mediaSecureMode);
            infoCallEnd
                    .put("Call Duration", String.valueOf(call.getCallDuration()));
            infoCallEnd.put(
                    "Receive Packet Loss Rate",
                    String.format("%.1f", call.mediaStatisticsInfo()
                            .getRecvPacketLoss()));
            infoCallEnd.put(
                    "Send Packet Loss Rate",
                    String.format("%.1f", call.mediaStatisticsInfo()
                            .getSendPacketLoss()));
            infoCallEnd.put("Jitter Buffer Norminal Delay", String
                    .valueOf(call.mediaStatisticsInfo().getNominalJB()));
            // Combines two values into one figure. For example, getMaxJB() of 0.12 and a discard
            // rate of 0.5 give 0.12 * 1000 + 0.5, reported as "120.5".
            infoCallEnd.put(
                    "Jitter Buffer Maximum Delay",
                    String.format(
                            "%.1f",
                            call.mediaStatisticsInfo().getMaxJB() * 1000
                                    + call.mediaStatisticsInfo()
                                    .getJBDiscardRate()));

            Logger3.info("[RC]VoipCallStatusActivity",
                    "Report call " + call.getId() + " end event to flurry "
                            + infoCallEnd.toString());
            FlurryEvents.logEventWithProperties("End VoIP Call", infoCallEnd);
        }
    }

    private String getEchoCancellationType() {
        String type;
        DigitalSoundProcessing.DeviceEchoCancellationMode deviceEchoCancellation = MediaSettings
                .getECModeInApp();
        switch (deviceEchoCancellation) {
            case WTL_AEC_MEDIA:
            case WTL_AEC_VOIP_CALL:
                type = "AEC";
                break;
            case WTL_AECM_MEDIA:
            case WTL_AECM_VOIP_CALL:
            case LG_G3_AECM:
            case GOOGLE_NEXUS_AECM:
                type = "AECM";
                break;
            case DEVICE_BUILT_IN:
                type = "Built-in";
                break;
            default:
                type = "Unknown";
                break;
        }
        return type;
    }

    private String getNotificationType(TelephonyCall call) {
        String type;
        long sip = call.callInfo().getSipArrivalTime();
        long gcm = call.callInfo().getGCMArrivalTime();
        // Compares the two arrival timestamps. The earlier one names the type. For example, sip
        // 1500 and gcm 1200 give a difference of 300, which is greater than 0, so the type is
        // "GCM". Equal times give "SIP".
        if (sip > 0 && gcm > 0) {
            if (sip - gcm > 0) {
                type = "GCM";
            } else {
                type = "SIP";
            }
        } else if (sip == 0) {
            type = "GCM only";
        } else if (gcm == 0) {
            type = "SIP only";
        } else {
            type = "unknown";
        }
        return type;
    }

    private String getGcmSipDelay(TelephonyCall call) {
        String delay;
        long sip = call.callInfo().getSipArrivalTime();
        long gcm = call.callInfo().getGCMArrivalTime();
        // A zero on either side means that channel never arrived, so no delay is reported.
        // Otherwise the absolute gap is used, for example sip 1200 and gcm 1500 give "300".
        if (sip == 0 || gcm == 0) {
            delay = "NULL";
        } else {
            delay = String.format("%d",Math.abs(sip - gcm));
        }
        return delay;
    }

    private void reportGcmSipNotification(TelephonyCall call) {
        // Only terminated incoming calls are reported. "GCM Toggle" is always sent as "ON".
        if (call.state() == CallState.TERMINATED
                && call.callInfo().isIncoming()) {
            HashMap<String, String> infoGcmSip = new HashMap<>();
            infoGcmSip.put("GCM Toggle", "ON");
            infoGcmSip.put("Notification Type", getNotificationType(call));
            infoGcmSip.put("Network Type", incomingNetworkType);
            infoGcmSip.put("Delay", getGcmSipDelay(call));
            Logger3.info("[RC]VoipCallStatusActivity",
                    "Report call " + call.getId()
                            + " GCM/SIP notification event to flurry "
                            + infoGcmSip.toString());
            FlurryEvents
                    .logEventWithProperties("Receive GCM/SIP Notification",
                            infoGcmSip);
        }
    }

    private void moveToBackground() {
        // The task is moved only while a call is in progress. The true argument moves it even when
        // this activity is not the task root, and a refusal is only logged.
        if (PhoneNumberUtils2.isInCall(this)) {
            if (!VoipCallStatusActivity.this.moveTaskToBack(true)) {
                Logger3.error("[RC]VoipCallStatusActivity",
                        "onBackPressed :moveTaskToBack() false");
            }
        }

    }


    /**
     * Broadcast receiver used for catching profile image update event and update view of profile image.
     */
    private class ProfileImageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or any other action is ignored.
            if (intent != null
                    && TextUtils.equals("com.ixlevan.android.intent.action.ACTION_PROFILE_EXTENSION_IMAGE_UPDATED",
                    intent.getAction())) {
                updateAvatar();
            }
        }
    }

    /**
     * Get current flip toast text.
     *
     * @param flipResult 5 for a right flip, 6 for a flip to rest.
     * @return Right-flip or Flip-to-rest string, or {@code null} if flipResult is not a recognized value.
     */
    private String getFlipToastText(int flipResult) {
        InMemoryPreferences preferences = new InMemoryPreferences(this);
        String flipText = null;
        switch (flipResult) {
            // The name and number are joined by a single space and also stored in flipToastText.
            // The flip-to-rest case returns the stored number unformatted and does not update that
            // field.
            case 5:
                String flipNum = preferences.getCallFlipNumber();
                String flipName = preferences.getCallFlipName();
                flipText = String.format(getString(R.string.voip_call_flip_toast), flipName + " " + flipNum);
                flipToastText = flipText;
                break;

            case 6:
                flipText = preferences.getRestFlipNumber();
                break;

            default:
                break;
        }

        return flipText;
    }
}
