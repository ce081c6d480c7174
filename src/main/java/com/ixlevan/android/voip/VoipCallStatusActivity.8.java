package com.ixlevan.android.voip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lorsatec.android.activity.ActivityCallback;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.callflip.RestCallFlip;
import com.lorsatec.android.sip.result.SipOperationResult;
import com.lorsatec.android.utils.media.AudioState;
import com.lorsatec.android.utils.media.RCMediaManager;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.parklocations.PagingGroupListActivity;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.service.clientInfo.NetworkQualityDetectionHelper;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.CallLogPollPolicy;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.ui.widget.ActiveCallKeyPadView;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.service.command.AsyncCommandResult;

import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.List;

// In-call screen for VoIP calls.
public class VoipCallStatusActivity extends SwipeBackActivity implements ActivityCallback {

    /**
     * Cleared when the screen is destroyed.
     */
    public static boolean inCallScreenVisible;

    private RCMediaManager mediaManager;


    // call shown in the call status screen
    private TelephonyCall currentCall;
    private AudioState audioState = null;
    private long callStartTime;
    private long callStartTime2;
    private long callerId2;

    private SimpleDraweeView avatarView;
    private ImageView avatarImage2;
    private CallInfoTask activeCallTracker = null;

    // extension ID of the selected park location
    private String callIdentifier;

    private ActiveCallHandler activeCallHandler;


    private boolean focusHandled = false;
    private boolean isCallInProgress;
    private boolean finishRequested;

    private boolean autoDismissOnPark;
    private boolean autoDial;
    private boolean flipInProgress;

    // background image to use
    private ImageView backgroundImage;

    // layout for in-call control buttons
    private ViewGroup buttonContainer;
    private View topInfoLayout;
    // layout for action buttons, e.g., speaker, mute
    private LinearLayout actionButtonsLayout;

    // main in-call control ui
    private CallDialpad dialpad;
    // buttons in action buttons view.
    private ActiveCallKeyPadView muteButton;
    private ActiveCallKeyPadView speakerButton;
    private ActiveCallKeyPadView holdButton2;
    private ActiveCallKeyPadView transferButton;
    private ActiveCallKeyPadView flipButton;
    private ActiveCallKeyPadView parkButton;
    private ActiveCallKeyPadView endCallButton;
    private ActiveCallKeyPadView completeCallButton;
    private TextView durationText;

    private HashSet<Long> pendingTransferIds;

    private IxleVanApp app;

    private boolean callEnded;

    private boolean firstFocusDone = false;

    private CallStatusHandler activityHandler;
    private ActivityHandler activityHandler2;
    private FlagResetHandler flagResetHandler;

    private Handler activityHandler3;

    private AudioRouteController audioRouteController;
    private ProfileImageReceiver profileImageReceiver;

    private Dialog carrierDialog;


    private static class CallStatusHandler extends Handler {

        private final SoftReference<VoipCallStatusActivity> activityRef;

        public CallStatusHandler(VoipCallStatusActivity activity) {
            activityRef = new SoftReference<VoipCallStatusActivity>(activity);
        }

        public void handleMessage(Message msg) {
            // Only a soft reference is held, so a queued message cannot keep the activity alive.
            // Once it is collected, messages are dropped.
            VoipCallStatusActivity activity = activityRef.get();
            if (activity == null) return;
            switch (msg.what) {
                case 3: {
                    Long entityToken = (Long) msg.obj;
                    activity.setStartRecordingState2(entityToken, false);
                    break;
                }
                case 4: {
                    Long entityToken = (Long) msg.obj;
                    activity.setEndRecordingState2(entityToken, false);
                    break;
                }
                case 2: {
                    // Delayed finish message posted by finishWithDelay. It does nothing if the
                    // activity is already finishing.
                    if (activity.isFinishing()) return;
                    CallLogPollPolicy.getInstance(activity).handleEvent(activity, 2);
                    // When callEnded is set, the finish is left to onParkDialogResult after the
                    // user answers the park dialog.
                    if (activity.callEnded) return;
                    activity.finish();
                    if (!TextUtils.isEmpty(activity.parkLocation)) {
                        activity.parkLocation = null;
                    }
                    if (activity.switchCallParam != null) {
                        activity.switchCallParam = null;
                    }
                    break;
                }
                default: {
                    // ignore
                    break;
                }
            }
        }

    }

    private String flipToastText;

    private final View.OnClickListener endCallClickListener;

    private final DialogInterface.OnCancelListener cancelListener;

    /**
     * Runs after a transfer has had time to complete, and hangs up the call if it is still
     * present.
     */
    private class TransferTimeoutTask implements Runnable {

        long callId;

        TransferTimeoutTask(long callId) {
            this.callId = callId;
        }

        public void run() {
            pendingTransferIds.remove(callId);
            // A call whose id still differs from transferCallId after the timeout is hung up. A
            // missing call (null) is left alone.
            if (transferCallId != callId) {
                TelephonyCall call = PhoneManager.getTelephonyCallById(callId);
                if (call != null) {
                    // The count is taken before hangUp(), so it still includes this call. A value
                    // of 1 means no active call remains after the hang-up, so the screen is told
                    // the call ended.
                    int numActiveCalls = PhoneManager.activeCalls().size();
                    call.hangUp();
                    if (numActiveCalls == 1) {
                        Logger3.warn("[RC]VoipCallStatusActivity",
                            "Transfer failed , End call and Finish activity. No more active calls.");
                        sendCallInfo(new SipOperationResult(true, true, 1, 0, 0, null, false));
                    }

                }
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Logger3.verbose("[RC]VoipCallStatusActivity", "onActivityResult(requestCode=" + requestCode + ", resultCode=" + resultCode + ",...)");
        super.onActivityResult(requestCode, resultCode, data);
        // dispatch results of the transfer, call flip, call picker and park location screens
        if (requestCode == 101) {
            // 102 is the result for a completed transfer. It is sent only with a non-empty target
            // number.
            if (resultCode == 102) { // finish transfer an active call

                String phoneNumber = data.getStringExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_NUMBER");
                String phoneName = data.getStringExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_NAME");

                if (!TextUtils.isEmpty(phoneNumber)) {
                    final Handler transferTimeout = new Handler();
                    try {
                        currentCall.transfer(phoneNumber);
                        // wait for a while before recreate the main UI
                        transferTimeout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendUiMessage(1000, 0, 0L);
                            }
                        }, 1000);
                    } catch (Exception e) {
                        Logger3.infoWithException("[RC]VoipCallStatusActivity", "onActivityResult , transfer erro: ", e);
                    } finally {
                        Toast.makeText(VoipCallStatusActivity.this, String.format(getResources()
                            .getText(R.string.voip_call_transfer_toast).toString(), phoneName), Toast.LENGTH_SHORT)
                            .show();
                        reportCallEvent("Transfer Completed");
                        pendingTransferIds.add(callerId2);
                        // The task copies callerId2 now, so resetting callerId2 to 0 below does
                        // not change which call it checks.
                        transferTimeout.postDelayed(new TransferTimeoutTask(callerId2), 2000);
                    }

                }

            }
            // Reached for every result of request 101, including cancel. The pending caller id is
            // cleared and incoming calls are no longer ignored.
            callerId2 = 0;
            setIgnoreIncomingCall(false);
            return;
        }
        if (requestCode == 1) {


            // A null result, such as a cancelled picker, leaves the flip state unchanged.
            if (data != null) {
                sendUiMessage(1000, 0, 0L);
                flipInProgress = false;
                endCallButton.setVisibility(View.GONE);
                completeCallButton.setVisibility(View.VISIBLE);

                String originFlipToast = getString(R.string.voip_call_flip_toast);
                String flipNumber = data.getStringExtra("REST_FLIP_NUMBER");
                String flipLabel = data.getStringExtra("REST_LABEL");
                // A missing label or number extra shows up as "null" in the toast, e.g. "null
                // 5551234".
                String flipToast = String.format(originFlipToast, flipLabel + " " + data.getStringExtra("REST_NUMBER"));
                flipToastText = flipToast;
                // Flip is attempted only for a non-empty, all-digit target. Otherwise only the UI
                // reset above takes effect.
                if (!TextUtils.isEmpty(flipNumber) && TextUtils.isDigitsOnly(flipNumber)) {
                    // A held call is unheld first. The flip is sent only after the unhold reports
                    // status 200 and a device-dependent pause: 1500 ms on HTC devices, 500 ms on
                    // others.
                    if (currentCall.getMedia().isHold()) {
                        Logger3.info("[RC]VoipCallStatusActivity", "Flip pressed , delay dialDTMF: *" + flipNumber + " after unhold the call.");
                        final Handler flipHandler = new Handler();
                        AsyncCommandResult holdCallbackResult = new AsyncCommandResult() {
                            public void onRemoteResult(int statusCode) {
                                super.onRemoteResult(statusCode);
                                if (statusCode == 200 && currentCall != null) {
                                    flipHandler.postDelayed(new Runnable() {
                                        public void run() {
                                            // flip after a short delay once the call is unheld
                                            Logger3.info("[RC]VoipCallStatusActivity", "Flip pressed , sending delay flip target: " + flipNumber);
                                            AsyncCommandResult flipCallbackResult = new AsyncCommandResult() {
                                                public void onCallControlResult(String callId, int resultCode,
                                                                                String operation, String operationParam1, String flipJson, String operationParam2) {
                                                    super.onCallControlResult(callId, resultCode, operation, operationParam1,
                                                        flipJson, operationParam2);
                                                    // The call-control result is handed to the UI thread
                                                    // before touching activeCallHandler.
                                                    runOnUiThread(new Runnable() {
                                                        public void run() {

                                                            boolean buttonPressed = false;
                                                            // The handler is created lazily because this
                                                            // callback can arrive before one exists.
                                                            if (activeCallHandler == null)
                                                                activeCallHandler = new ActiveCallHandler();
                                                            final Message message = new Message();
                                                            final Bundle data = new Bundle();
                                                            data.putString("sip_command_type", "flip");
                                                            data.putBoolean("button_pressed_status", buttonPressed);
                                                            // -5 means flip is not supported and 0 means
                                                            // success, which marks the button as pressed. Any
                                                            // other code is reported as "cannot flip".
                                                            switch (resultCode) {
                                                                case -5:
                                                                    data.putInt("sip_error_title",
                                                                        R.string.flip_not_supported_title);
                                                                    data.putInt("sip_error_message",
                                                                        R.string.flip_not_supported_message);
                                                                    break;
                                                                case 0:
                                                                    buttonPressed = true;
                                                                    data.putBoolean("button_pressed_status", buttonPressed);
                                                                    break;
                                                                default:
                                                                    data.putInt("sip_error_title",
                                                                        R.string.flip_cannot_flip_title);
                                                                    data.putInt("sip_error_message",
                                                                        R.string.flip_cannot_flip_message);
                                                                    break;
                                                            }
                                                            message.setData(data);
                                                            activeCallHandler.sendMessage(message);

                                                        }
                                                    });
                                                }
                                            };
                                            currentCall.flip(flipNumber, flipCallbackResult);
                                        }
                                    }, (DeviceUtils.isHtcDevice() ? 1500 : 500));
                                } else {
                                    Logger3.info("[RC]VoipCallStatusActivity", "Flip fail because can not unhold the call.");
                                }
                            }
                        };
                        currentCall.getMedia().setHold(false, holdCallbackResult);
                    } else {
                        Logger3.info("[RC]VoipCallStatusActivity", "Flip pressed, flip target:" + flipNumber);
                        AsyncCommandResult flipCallbackResult = new AsyncCommandResult() {
                            @Override
                            public void onCallControlResult(String callId, int resultCode,
                                                            String operation, String operationParam1, String flipJson, String operationParam2) {
                                super.onCallControlResult(callId, resultCode, operation, operationParam1,
                                    flipJson, operationParam2);
                                runOnUiThread(new Runnable() {
                                    public void run() {

                                        boolean buttonPressed = false;
                                        if (activeCallHandler == null)
                                            activeCallHandler = new ActiveCallHandler();
                                        final Message message = new Message();
                                        final Bundle data = new Bundle();
                                        data.putString("sip_command_type", "flip");
                                        data.putBoolean("button_pressed_status", buttonPressed);
                                        switch (resultCode) {
                                            case -5:
                                                data.putInt("sip_error_title",
                                                    R.string.flip_not_supported_title);
                                                data.putInt("sip_error_message",
                                                    R.string.flip_not_supported_message);
                                                break;
                                            case 0:
                                                buttonPressed = true;
                                                data.putBoolean("button_pressed_status", buttonPressed);
                                                break;
                                            default:
                                                data.putInt("sip_error_title",
                                                    R.string.flip_cannot_flip_title);
                                                data.putInt("sip_error_message",
                                                    R.string.flip_cannot_flip_message);
                                                break;
                                        }
                                        message.setData(data);
                                        activeCallHandler.sendMessage(message);

                                    }
                                });
                            }
                        };
                        currentCall.flip(flipNumber, flipCallbackResult);
                    }
                    // Both buttons are disabled as soon as the flip is sent, without waiting for
                    // its result.
                    transferButton.setEnabled(false);
                    flipButton.setEnabled(false);
                }
            }
        } else if (requestCode == 103) {
            if (resultCode == RESULT_OK && data != null) {
                // -1 is the default when the extra is missing, and any negative id is ignored.
                long callId = data.getLongExtra("id", -1);
                if (callId >= 0) {
                    List<TelephonyCall> calls = PhoneManager.activeCalls();
                    if (calls != null) {
                        for (TelephonyCall call : calls) {
                            if (call.getId() == callId) {
                                // The "end" extra decides between hanging up the picked call and
                                // switching to it.
                                if (data.getBooleanExtra("end", false)) {
                                    call.hangUp();
                                } else {
                                    activateCallDelayed(call);
                                }
                                break;
                            }
                        }
                        // The controls are refreshed even if no active call matches the id. The
                        // early return happens only when the call list is non-null.
                        updateControls((SipOperationResult) null, false);
                        onDataChanged().refresh();
                        return;
                    }
                }
            }
        } else if (requestCode == 104) {
            if (resultCode == RESULT_OK && data != null) {
                callIdentifier = data.getStringExtra("PARK_EXT_ID");
                // The park location id "public" selects a public park. Any other id is a regular
                // park location.
                park("public".equals(callIdentifier));
            }
        }
    }


    private Dialog confirmDialog;

    /**
     * Shown only if no confirm dialog is already on screen, so park dialogs never stack.
     * setCancelable(false) forces the user to press OK.
     */
    private void showParkFailedDialog() {
        if (confirmDialog == null || !confirmDialog.isShowing()) {
            confirmDialog = new AlertDialog.Builder(this, R.style.RCAccessibilitySupportDialog).setCancelable(false)
                .setIcon(R.drawable.symbol_exclamation).setTitle(R.string.park_call_failed_title)
                .setMessage(R.string.park_call_failed_message)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1) {
                        dialog.dismiss();
                        onParkDialogResult(false);
                    }
                }).show();
        }
    }

    private void showParkSuccessDialog(String groupName, final boolean isPublicPark) {
        if (confirmDialog == null || !confirmDialog.isShowing()) {
            confirmDialog = new AlertDialog.Builder(this, R.style.RCAccessibilitySupportDialog).setCancelable(false)
                .setIcon(R.drawable.symbol_exclamation).setTitle(R.string.park_call_success_title)
                .setMessage(getString(R.string.park_call_not_paging_group_message, groupName)).setPositiveButton(
                    R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            onParkDialogResult(isPublicPark);
                        }
                    }).show();
        }
    }

    /**
     * Both Yes and No complete the park result. Yes also opens the paging group list.
     */
    private void showParkPagingDialog(String groupName, final boolean isPublicPark) {
        if (confirmDialog == null || !confirmDialog.isShowing()) {
            confirmDialog = new AlertDialog.Builder(this, R.style.RCAccessibilitySupportDialog).setCancelable(false)
                .setIcon(R.drawable.symbol_exclamation).setTitle(R.string.park_call_success_title)
                .setMessage(getString(R.string.park_call_has_paging_group_message, groupName))
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        FlurryEvents.logEventWithNamedParam("Call Parked Popup", "Option", "Yes");
                        onParkDialogResult(isPublicPark);
                        Intent intent = new Intent();
                        intent.setClass(VoipCallStatusActivity.this, PagingGroupListActivity.class);
                        startActivity(intent);
                    }
                }).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        FlurryEvents.logEventWithNamedParam("Call Parked Popup", "Option", "Cancel");
                        onParkDialogResult(isPublicPark);
                    }
                }).show();
        }
    }

    /**
     * For a public park the call is ended through the end-call button's own listener. For other
     * parks the screen closes only if the call has already ended, and callEnded is cleared so the
     * delayed finish logic is not skipped again.
     */
    private void onParkDialogResult(boolean isPublicPark) {
        if (isPublicPark) {
            autoDismissOnPark = true;
            this.endCallClickListener.onClick(endCallButton);
        } else if (callEnded) {
            finish();
            callEnded = false;
        }
    }

    private void finishWithDelay(int resultCode, long delay) {
        Logger3.verbose("[RC]VoipCallStatusActivity", "finish(resultCode = " + resultCode + ", delay = " + delay + "ms)...");
        // While isCallInProgress is set, finish requests are dropped, not queued.
        if (isCallInProgress) {
            Logger3.warn("[RC]VoipCallStatusActivity", "finish: mIsFinishOnVoipUnavailable is true, suspend the finish process");
        } else {
            finishRequested = true;
            setResult(resultCode);
            // A positive delay posts message 2 to activityHandler. Zero or a negative delay
            // finishes at once with the same call-log event.
            if (delay > 0) {
                activityHandler.sendEmptyMessageDelayed(2, delay);
            } else {
                CallLogPollPolicy.getInstance(this).handleEvent(this, 2);
                finish();
            }
        }
    }


    @Override
    protected void onResume() {
        Logger3.info("[RC]VoipCallStatusActivity", "onResume() is starting... ");
        super.onResume();

        // The call flip list is refreshed only for auto-dialled calls when call forwarding is
        // enabled for the current mailbox.
        if (autoDial) {
            if (RcmProviderHelper.isCallForwardingEnabled(this, UserSettings.getInstance().getCurrentMailboxId())) {
                Logger3.info("[RC]VoipCallStatusActivity", "onResume() updateCallFlipList... ");
                RestCallFlip.updateCallFlipList(this, UserSettings.getInstance().getCurrentMailboxId(), true);
            }
        }

        // Audio state is read only while a call is shown. The media manager is fetched from the
        // app once and reused.
        if (currentCall != null) {
            if (mediaManager == null) {
                mediaManager = app.getMediaManager();
            }
            if (mediaManager != null) {
                audioState = mediaManager.getAudioState();
            }
        }


        updateControls((SipOperationResult) null, false);

        resetCallUi();

        // While the shown call is flipped, incoming calls stay ignored. Otherwise ignoring is
        // switched off.
        if (currentCall != null) {
            if (currentCall.callInfo().isFlipped()) {
                setIgnoreIncomingCall(true);
            } else {
                setIgnoreIncomingCall(false);
            }
        }


        // The import-failed notice is shown once, and then the pending flag is cleared.
        if (app != null && app.restartPending) {
            AppAlertDialog.createKeyBlockingBuilder(this)
                .setTitle(getResources().getString(R.string.importing_error_title))
                .setIcon(R.drawable.symbol_exclamation).setMessage(getResources().getString(R.string.importing_failed_in_voip_call)).setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setOnCancelListener(cancelListener).create().show();
            app.setRestartPending(false);
        }
        flipInProgress = false;
        dismissStaleDialog();
        activityHandler.sendEmptyMessage(5);

        // For a call that has already ended, the avatar and duration are hidden but keep their
        // layout space.
        if (currentCall.state() == CallState.TERMINATED || currentCall.state() == CallState.FINISHED) {

            avatarImage2.setVisibility(View.INVISIBLE);
            durationText.setVisibility(View.INVISIBLE);

        }


        Logger3.info("[RC]VoipCallStatusActivity", "onResume() finished ");
    }

    // releases a dialog left over from another call
    private void dismissStaleDialog() {
        if (carrierDialog != null) {
            long currentCallId = currentCall.getId();
            // callStartTime is compared with the current call's id. A dialog shown for another
            // call is dismissed and both markers are reset, callStartTime to -1 and callStartTime2
            // to 0.
            if (callStartTime != currentCallId) {
                carrierDialog.dismiss();
                carrierDialog = null;
                callStartTime = -1;
                callStartTime2 = 0;
            }
        }
    }

    private void checkCountryBlock() {
        Logger3.info("[RC]VoipCallStatusActivity", "checkVoipCountryBlock start");
        // Skipped while isCallInProgress is set, so a second prompt is not raised. When VoIP is
        // restricted, active calls are hung up.
        if (isCallInProgress) {
            Logger3.warn("[RC]VoipCallStatusActivity", "checkVoipCountryBlock: a voip prompt is already shown");
            return;
        }

        if (NetworkUtils.isVoipRestricted()) {
            hangUpActiveCalls();
        }
    }

    private void checkVoipUnavailable() {
        Logger3.info("[RC]VoipCallStatusActivity", "checkVoipUnavailable start");
        if (isCallInProgress) {
            Logger3.warn("[RC]VoipCallStatusActivity", "checkVoipUnavailable: already in voip unavailable state");
            return;
        }

        // Unlike checkCountryBlock, this hangs up all calls when VoIP is restricted.
        if (NetworkUtils.isVoipRestricted()) {
            hangUpAllCalls();
        }
    }

    private void checkWwanDisabled() {
        Logger3.info("[RC]VoipCallStatusActivity", "checkVoIPOverWWANDisable start");
        if (isCallInProgress) {
            Logger3.warn("[RC]VoipCallStatusActivity", "checkVoIPOverWWANDisable: a voip prompt is already shown");
            return;
        }

        sendCancelMessage();
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	// Only the first gain of focus is logged. Later focus changes and focus loss are ignored.
    	if (firstFocusDone || !hasFocus)
    		return;
    	Logger3.info("[RC]VoipCallStatusActivity", "onWindowFocusChanged(true): FIRST START");
        this.firstFocusDone = true;
    }

    protected void onPause() {
        super.onPause();
        Logger3.verbose("[RC]VoipCallStatusActivity", "onPause is starting... ");
    }

    public void onDestroy() {
        super.onDestroy();
        Logger3.verbose("[RC]VoipCallStatusActivity", "onDestroy is starting...");
        if (currentCall != null) {
            // A flipped call keeps incoming calls ignored after this screen is destroyed. Only
            // non-flipped calls, or no call, switch it off.
            if (!currentCall.callInfo().isFlipped()) {
                setIgnoreIncomingCall(false);
                Logger3.verbose("[RC]VoipCallStatusActivity", "onDestroy sendIgnoreInCallBroadcast false...");
            }
            // Unsubscribes this screen from further call events.
            currentCall.subscribe(null);
        } else {
            setIgnoreIncomingCall(false);
            Logger3.verbose("[RC]VoipCallStatusActivity", "onDestroy sendIgnoreInCallBroadcast true...");
        }
        activeCallTracker = null;
        // dispose everything else
        if (dialpad != null) {
            dialpad.clearSavedDigits();
        }
        // Pending messages are removed before each handler is dropped, so no delayed message
        // reaches a destroyed activity.
        if (flagResetHandler != null) {
            try {
                flagResetHandler.removeCallbacksAndMessages(null);
            } catch (Exception e) {
                Logger3.error("[RC]VoipCallStatusActivity", "mChangeQualityHandler removeCallbacksAndMessages ", e);
            }
            flagResetHandler = null;
        }
        if (activityHandler2 != null) {
            try {
                activityHandler2.removeCallbacksAndMessages(null);
            } catch (Exception e) {
                Logger3.error("[RC]VoipCallStatusActivity", "UIMessageHandler removeCallbacksAndMessages ", e);
            }
            activityHandler2 = null;
        }
        if (activityHandler != null) {
            try {
                activityHandler.removeCallbacksAndMessages(null);
            } catch (Exception e) {
                Logger3.error("[RC]VoipCallStatusActivity", "mTimeoutHandler removeCallbacksAndMessages ", e);
            }
            activityHandler = null;
        }
        // The route-change callback is cleared so the media manager no longer calls back into this
        // activity.
        if (mediaManager != null) {
            mediaManager.setAudioRouteChangedCallback(null);
            mediaManager = null;
        }

        if (activityHandler3 != null) {
            activityHandler3.removeCallbacksAndMessages(null);
            activityHandler3 = null;
        }

        releaseWakeLockAndLocker();

        int activeCount = 0;
        int callsOnHold = 0;

        for (TelephonyCall call : PhoneManager.calls()) {
            // && binds tighter than ||, so an INITIAL call counts as active only when it has a
            // non-empty destination. IN_PROGRESS, MEDIA_ROUTED and TALK calls always count.
            if (call.state() == CallState.INITIAL && call.callInfo().to() != null && !call.callInfo().to().isEmpty()
                ||
                call.state() == CallState.IN_PROGRESS ||
                call.state() == CallState.MEDIA_ROUTED ||
                call.state() == CallState.TALK) {
                activeCount++;
                if (call.getMedia().isHold()) {
                    callsOnHold++;
                }
            }
            // An INITIAL call with a null or empty destination is hung up here rather than left
            // behind once the screen is gone. It was never counted above, so it does not inflate
            // the broadcast totals.
            if (call.state() == CallState.INITIAL && (call.callInfo().to() == null || call.callInfo().to().isEmpty())) {
            	call.hangUp();
            }
        }

        // Other components get the remaining active and held call counts after this screen closes.
        Intent i = new Intent(WtlInstance.ACTION_VOIP_CALLS_NUMBER_CHANGED);
        i.putExtra(WtlInstance.EXTRA_VOIP_CALLS_NUMBER_CHANGED_TOTAL, activeCount);
        i.putExtra(WtlInstance.EXTRA_VOIP_CALLS_NUMBER_CHANGED_ON_HOLD, callsOnHold);
        getApplicationContext().sendBroadcast(i);
        inCallScreenVisible = false;
        Logger3.verbose("[RC]VoipCallStatusActivity", "activeCalls=" + activeCount + " callsOnHold=" + callsOnHold);

        Logger3.verbose("[RC]VoipCallStatusActivity", "onDestroy: finished...");

        if (audioRouteController != null) {
            audioRouteController.release();
            audioRouteController = null;
        }
        
        // remove profileImageReceiver for call activity
        if(profileImageReceiver != null) {
        	// unregisterReceiver throws if the receiver is not registered. The failure is logged,
        	// and destroy continues.
        	try {
        		unregisterReceiver(profileImageReceiver);
        	} catch(Exception e) {
        		Logger3.error("[RC]VoipCallStatusActivity", "onDestroy: " + e);
        	}
        }

        // Network quality detection restarts only when no call is active or held.
        if (activeCount == 0 && callsOnHold == 0) {
            Logger3.verbose("[RC]VoipCallStatusActivity", "There is no active/hold call. Start network quality detection ...");
            NetworkQualityDetectionHelper.startNetworkQualityDetection(true);
        }
    }
}
