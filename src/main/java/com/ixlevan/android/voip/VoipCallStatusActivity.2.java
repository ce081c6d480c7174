package com.ixlevan.android.voip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import com.lorsatec.android.activity.ActivityCallback;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.sip.result.SipOperationResult;
import com.lorsatec.android.utils.media.RCMediaManager;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.contacts.ContactSelectorActivity;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.ringout.RingOutCall;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.CallLogPollPolicy;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.ActiveCallKeyPadView;
import com.ixlevan.android.wtl.support.CallNameResolver;
import com.ixlevan.android.wtl.support.NetworkChangeReceiver;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.internal.RcRegistrationManager;
import com.ixlevan.wtl.utils.PhoneStateChangedReceiver;

import java.lang.ref.SoftReference;
import java.util.HashSet;

/**
 * Call status screen. activityHandler handles call-log and recording messages, activityHandler2
 * receives audio route changes, and activityHandler3 shows VoIP availability and network prompts.
 */
public class VoipCallStatusActivity extends SwipeBackActivity implements ActivityCallback {
    public static boolean isForeground;
    private TextView callInfoText;
    private IxleVanApp app;
    private CallStatusHandler activityHandler;
    private ActivityHandler activityHandler2;
    private TelephonyCall currentCall;
    private long callerId2;
    private String flipToastText;
    private TextView topText;
    private ActiveCallKeyPadView holdButton;
    private ActiveCallKeyPadView holdButton2;
    private ActiveCallKeyPadView speakerButton;
    private ActiveCallKeyPadView muteButton;
    private ActiveCallKeyPadView transferButton;
    private ActiveCallKeyPadView flipButton;
    private ActiveCallKeyPadView parkButton;
    private View activeCallView;
    private CallInfoTask activeCallTracker = null;
    private boolean keypadVisible = false;
    private boolean isPaused = false;
    private boolean isStopped = false;
    private final int settingsRequestCode;
    private long lastClickTime;
    private boolean initialized;
    private boolean callEnded;
    private boolean autoDismissOnPark;
    private LongSparseArray<Boolean> callStates;
    private LongSparseArray<Boolean> holdStates;
    private HashSet<Long> endedCallIds;
    private int lastCallCount;
    private int activeCallCount;
    private boolean autoDial;
    private boolean isCallInProgress;
    private boolean isOnConference;
    private boolean isConferenceCallOngoing;
    private String incomingNetworkType;
    private boolean callEnding;
    private boolean[] settingsEnabled;
    private boolean errorDialogShown;
    private NetworkQualityTask networkQualityTask;
    private AlertDialog alertDialog;
    String callerId;
    private String toNumber;
    String countryId;
    String callerName;
    private boolean firstFocusDone;
    private LongSparseArray<CallNameResolver> contactInfoMap;
    private PhoneStateChangedReceiver.OnPhoneStateListener phoneStateListener;
    private RCMediaManager.AudioRouteChangedCallback audioRouteChangedCallback;
    private RCMediaManager mediaManager;
    private TelephonyManager telephonyManager;
    private Dialog parkingDialog;
    private Dialog progressDialog;
    private long callStartTime;
    private long holdStartTime;
    private long recordStartTime;
    private boolean activityDestroyed;
    private AlertDialog promptDialog;
    private Handler activityHandler3;
    private final View.OnClickListener muteClickListener;
    private final View.OnClickListener transferClickListener;
    private final View.OnClickListener endCallClickListener;
    private final View.OnClickListener completeCallClickListener;
    private final DialogInterface.OnCancelListener cancelListener;
    private boolean isLoading;
    private int blinkCount;
    private boolean blinkToggle;
    private boolean hideCallTimer;
    private boolean muted;

    /**
     * Static handler holding only a SoftReference, so a queued message does not keep the activity
     * strongly reachable. Once the reference is cleared, every message is dropped.
     */
    private static class CallStatusHandler extends Handler {
        private final SoftReference<VoipCallStatusActivity> activityRef;

        public CallStatusHandler(VoipCallStatusActivity activity) {
            activityRef = new SoftReference<VoipCallStatusActivity>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            VoipCallStatusActivity owner = activityRef.get();
            if (owner != null) {
                switch (msg.what) {
                    case 2:
                        // A finishing activity skips both the call-log poll event and the cleanup
                        // below.
                        if (!owner.isFinishing()) {
                            CallLogPollPolicy.getInstance(owner).handleEvent(owner, 2);

                            // The finish and field cleanup run only while callEnded is false. When
                            // callEnded is true, only the call-log poll event fires.
                            if (!owner.callEnded) {
                                owner.finish();
                                if (!TextUtils.isEmpty(owner.parkLocation)) {
                                    owner.parkLocation = null;
                                }
                                if (owner.switchCallParam != null) {
                                    owner.switchCallParam = null;
                                }
                                return;
                            }

                        }
                        break;
                    case 3:
                        // msg.obj must be a boxed Long. The cast unboxes it, so a null obj throws
                        // NullPointerException and any other type throws ClassCastException.
                        owner.setStartRecordingState2((long) msg.obj, false);
                        break;

                    case 4:
                        owner.setEndRecordingState2((long) msg.obj, false);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public VoipCallStatusActivity() {
        settingsRequestCode = 103;
        lastClickTime = 0L;
        initialized = false;
        callEnded = false;
        autoDismissOnPark = false;
        callStates = new LongSparseArray<>();
        holdStates = new LongSparseArray<>();
        endedCallIds = new HashSet<>();
        lastCallCount = 3;
        activeCallCount = 3;
        autoDial = true;
        isCallInProgress = false;
        isOnConference = false;
        isConferenceCallOngoing = false;
        incomingNetworkType = "";
        callEnding = false;
        // Six flags, all initially false. Any index used on this array must stay within 0..5.
        settingsEnabled = new boolean[]{false, false, false, false, false, false};
        errorDialogShown = false;
        networkQualityTask = null;
        alertDialog = null;
        callerId = null;
        toNumber = null;
        countryId = null;
        callerName = null;
        firstFocusDone = false;
        contactInfoMap = new LongSparseArray<>();
        // Any phone state change refreshes the controls with no operation result.
        phoneStateListener = new PhoneStateChangedReceiver.OnPhoneStateListener() {
            @Override
            public void onPhoneStateChanged(int state) {
                updateControls((SipOperationResult) null, false);
            }
        };
        audioRouteChangedCallback = new RCMediaManager.AudioRouteChangedCallback() {
            @Override
            public void onAudioRouteChanged() {
                // Route changes are forwarded only once activityHandler2 exists. mediaManager is
                // fetched lazily from app, which must already be set when the first change
                // arrives, and the message is dropped if it is still null.
                if (activityHandler2 != null) {
                    if (mediaManager == null) {
                        mediaManager = app.getMediaManager();
                    }
                    if (mediaManager != null) {
                        // what and arg1 both carry 1010. obj holds the audio state read when the
                        // route changed, not when the message is handled.
                        Message message = Message.obtain(activityHandler2, 1010);
                        message.arg1 = 1010;
                        message.obj = mediaManager.getAudioState();
                        message.sendToTarget();
                    }
                }
            }
        };
        mediaManager = null;
        telephonyManager = null;
        parkingDialog = null;
        progressDialog = null;
        // The call, hold and recording start times all start at -1 until a time is recorded.
        callStartTime = -1L;
        holdStartTime = -1L;
        recordStartTime = -1L;
        activityDestroyed = false;
        promptDialog = null;
        activityHandler3 = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Every message is dropped once the activity is finishing or destroyed, so no
                // dialog is created against a window that is going away.
                if (isActivityFinishing()) {
                    Logger3.warn("[RC]VoipCallStatusActivity", "VoipHandler : ActivityFinishing return, msg: " + msg.what);
                    return;
                }
                switch (msg.what) {
                    case 0:
                        // One promptDialog serves messages 0, 1 and 2. Whichever prompt is built
                        // first is the one shown again for later messages, even of another kind,
                        // and nothing here resets it to null.
                        if (promptDialog == null) {
                            int msgId;
                            if (ActivityUtils.isTablet() && !NetworkUtils.isVoiceCapable(VoipCallStatusActivity.this)) {
                                msgId = com.ixlevan.android.R.string.voip_unavailable_content_blocking_tablet;
                            } else {
                                msgId = com.ixlevan.android.R.string.voip_unavailable_content_blocking;
                            }
                            promptDialog = AppAlertDialog.createKeyBlockingBuilder(VoipCallStatusActivity.this)
                                    .setTitle(com.ixlevan.android.R.string.voip_unavailable_title)
                                    .setMessage(msgId)
                                    .setIcon(com.ixlevan.android.R.drawable.symbol_exclamation)
                                    .setPositiveButton(com.ixlevan.android.R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Both OK and cancel finish first and then post
                                            // call-log poll event 2, in that order.
                                            finishOnVoipBlocking();
                                            CallLogPollPolicy.getInstance(VoipCallStatusActivity.this).handleEvent(VoipCallStatusActivity.this, 2);
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            finishOnVoipBlocking();
                                            CallLogPollPolicy.getInstance(VoipCallStatusActivity.this).handleEvent(VoipCallStatusActivity.this, 2);
                                        }
                                    }).create();
                            promptDialog.show();
                        } else {
                            if (!promptDialog.isShowing()) {
                                promptDialog.show();
                            }
                        }
                        break;
                    case 1:
                        if (promptDialog == null) {
                            int msgId = com.ixlevan.android.R.string.voip_unavailable_title;
                            String msg1;
                            boolean positiveButton = false;
                            // Wording is chosen in this order: tablet without voice, then in a
                            // call or conference, then ringout mode 0 (1-leg), otherwise 2-leg.
                            // Only 1-leg without direct dial and 2-leg get a RingOut button.
                            if (ActivityUtils.isTablet() && !NetworkUtils.isVoiceCapable(VoipCallStatusActivity.this)) {
                                if (IxleVanApp.isInCallOrConference()) {
                                    msgId = com.ixlevan.android.R.string.voip_pas_down_title;
                                    msg1 = getString(com.ixlevan.android.R.string.voip_pas_down_content);
                                } else {
                                    msg1 = getString(com.ixlevan.android.R.string.voip_unavailable_content);
                                }
                            } else if (IxleVanApp.isInCallOrConference()) {
                                msgId = com.ixlevan.android.R.string.voip_pas_down_title;
                                msg1 = getString(com.ixlevan.android.R.string.voip_pas_down_content);
                            } else if (RcmProviderHelper.getRingoutMode(VoipCallStatusActivity.this) == 0) {
                                // 1-leg ringout mode
                                if (RingOutCall.isDirectDialAllowed(VoipCallStatusActivity.this)) {
                                    msg1 = getString(com.ixlevan.android.R.string.voip_unavailable_content);
                                } else {
                                    msg1 = getString(com.ixlevan.android.R.string.voip_unavailable_content_1_leg);
                                    positiveButton = true;
                                }
                            } else {
                                // 2-leg ringout mode
                                String toNumber = RcmProviderHelper.getRingoutPhoneNumber(VoipCallStatusActivity.this);
                                // The 2-leg text embeds the configured ringout number, formatted
                                // as a local canonical number.
                                msg1 = getString(com.ixlevan.android.R.string.voip_unavailable_content_2_leg, PhoneParserProvider.formatLocalCanonical(toNumber));
                                positiveButton = true;
                            }
                            AlertDialog.Builder promptBuilder = AppAlertDialog.createKeyBlockingBuilder(VoipCallStatusActivity.this)
                                    .setTitle(msgId)
                                    .setMessage(msg1)
                                    .setIcon(com.ixlevan.android.R.drawable.symbol_exclamation)
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            // Cancel, the Cancel button and OK all pass true. Only
                                            // the RingOut button passes false to
                                            // finishOnVoipUnavailable.
                                            finishOnVoipUnavailable(true);
                                            CallLogPollPolicy.getInstance(VoipCallStatusActivity.this).handleEvent(VoipCallStatusActivity.this, 2);
                                        }
                                    });
                            if (positiveButton) {
                                promptBuilder.setPositiveButton(com.ixlevan.android.R.string.dialog_btn_ringout, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finishOnVoipUnavailable(false);
                                        CallLogPollPolicy.getInstance(VoipCallStatusActivity.this).handleEvent(VoipCallStatusActivity.this, 2);
                                    }
                                }).setNegativeButton(com.ixlevan.android.R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finishOnVoipUnavailable(true);
                                        CallLogPollPolicy.getInstance(VoipCallStatusActivity.this).handleEvent(VoipCallStatusActivity.this, 2);
                                    }
                                });
                            } else {
                                promptBuilder.setPositiveButton(com.ixlevan.android.R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finishOnVoipUnavailable(true);
                                        CallLogPollPolicy.getInstance(VoipCallStatusActivity.this).handleEvent(VoipCallStatusActivity.this, 2);
                                    }
                                });
                            }
                            promptDialog = promptBuilder.create();
                            promptDialog.show();
                        } else {
                            if (!promptDialog.isShowing()) {
                                promptDialog.show();
                            }
                        }
                        break;
                    case 2:
                        if (promptDialog == null) {
                            int msgId;
                            if (ActivityUtils.isTablet() && !NetworkUtils.isVoiceCapable(VoipCallStatusActivity.this)) {
                                msgId = com.ixlevan.android.R.string.voip_over_wwan_disable_content_tablet;
                            } else {
                                msgId = com.ixlevan.android.R.string.voip_over_wwan_disable_content;
                            }
                            promptDialog = AppAlertDialog.createKeyBlockingBuilder(VoipCallStatusActivity.this)
                                    .setTitle(com.ixlevan.android.R.string.voip_over_wwan_disable_title)
                                    .setMessage(msgId)
                                    .setIcon(com.ixlevan.android.R.drawable.symbol_exclamation)
                                    .setPositiveButton(com.ixlevan.android.R.string.dialog_yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Each choice is logged before finishAndUpdateProvider
                                            // runs. Dismissing with back is logged as "Cancel",
                                            // the same as the Cancel button.
                                            FlurryEvents.logEventWithNamedParam("Turn on VoIP over 3G/4G Pop-up", "Option", "Yes");
                                            finishAndUpdateProvider(true);
                                        }
                                    })
                                    .setNegativeButton(com.ixlevan.android.R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                FlurryEvents.logEventWithNamedParam("Turn on VoIP over 3G/4G Pop-up", "Option", "Cancel");
                                                finishAndUpdateProvider(false);
                                            }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            FlurryEvents.logEventWithNamedParam("Turn on VoIP over 3G/4G Pop-up", "Option", "Cancel");
                                            finishAndUpdateProvider(false);
                                        }
                                    }).create();
                            promptDialog.show();
                        } else {
                            if (!promptDialog.isShowing()) {
                                promptDialog.show();
                            }
                        }
                        break;
                    case 3:
                        // The end-call button sets initialized. The next network message of kind 3
                        // or 4 then only clears the flag and shows nothing, so exactly one network
                        // prompt after pressing end call is swallowed.
                        if (initialized) {
                            initialized = false;
                        } else {
                            // alertDialog is shared by the two-button and three-button network
                            // dialogs. The first one built is re-shown for both message kinds.
                            if (alertDialog == null) {
                                alertDialog = createTwoButtonNetworkDialog();
                                alertDialog.show();
                            } else {
                                if (!alertDialog.isShowing()) {
                                    alertDialog.show();
                                }
                            }
                        }
                        break;
                    case 4:
                        if (initialized) {
                            initialized = false;
                        } else {
                            if (alertDialog == null) {
                                alertDialog = createThreeButtonNetworkDialog();
                                alertDialog.show();
                            } else {
                                if (!alertDialog.isShowing()) {
                                    alertDialog.show();
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        muteClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The mute state is read before toggling, so the reported action names the state
                // being switched to. currentCall must be non-null here.
                if (currentCall.getMedia().isMute()) {
                    reportCallControl("Unmute");
                } else {
                    reportCallControl("Mute");
                }

                // The new state is toggled first and only then announced, so the announcement
                // matches it.
                currentCall.getMedia().setMute(!currentCall.getMedia().isMute());
                announceButtonState(muteButton, getString(com.ixlevan.android.R.string.voip_call_button_text_mute), currentCall.getMedia().isMute());
                sendUiMessage(1000, 0, 0L);
                lockScreen2(4);
            }
        };
        transferClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The tap is ignored, with only a log line, until both the network and the SIP
                // stack are ready.
                if (!NetworkChangeReceiver.isNetworkReady() || !RcRegistrationManager.isSIPStackReady()) {
                    Logger3.info("[RC]VoipCallStatusActivity", "Ignore the Transfer button action. The network or the sip stack is not ready");
                    return;
                }
                // Transfer starts only when holdBlockedByTone is false and the call is neither
                // FINISHED nor TERMINATED.
                if (!holdBlockedByTone()
                        && (currentCall.state() != CallState.FINISHED)
                        && (currentCall.state() != CallState.TERMINATED)) {

                    callerId2 = currentCall.getId();
                    // Incoming calls are ignored while the contact picker is open.
                    // completeCallClickListener switches this back off.
                    setIgnoreIncomingCall(true);
                    reportCallControl("Transfer");
                    reportCallEvent("Transfer Start");
                    Intent intent = new Intent("com.ixlevan.android.intent.action.LIST_ALL_CONTACTS");
                    intent.putExtra("com.ixlevan.android.intent.extra.CONTACT_SELECTOR_TYPE", 4);
                    intent.putExtra("call_type", getCallTypeLabel());
                    intent.putExtra("com.ixlevan.android.intent.extra.CALL_CALLER_ID", callerId2);
                    intent.setClass(VoipCallStatusActivity.this, ContactSelectorActivity.class);
                    // The picker result comes back with request code 101. The transfer button is
                    // disabled here so a second picker cannot be started.
                    startActivityForResult(intent, 101);
                    transferButton.setEnabled(false);
                }
            }
        };
        endCallClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Arms the flag that activityHandler3 checks for network messages 3 and 4.
                initialized = true;
                if (keypadVisible) {
                    keypadVisible = false;
                    holdButton2.setSelected(false);
                    updateCallControls();
                }

                speakerButton.setEnabled(false);

                // The active call count is read before hangUp, so the branch below reflects the
                // call list as it was when the button was pressed.
                int activeCalls = PhoneManager.activeCalls().size();

                Logger3.error("[RC]VoipCallStatusActivity", "EndCall pressed (Active calls:" + activeCalls + ")");

                callEnding = false;
                currentCall.hangUp();
                // With two or more active calls, no call info is sent at all. With exactly one,
                // the result code is 5 instead of 1 when autoDismissOnPark is set, and the flag is
                // cleared after that single use.
                if ((activeCalls == 1)) {
                    if (SharedState.debugEnabled) Logger3.info("[RC]VoipCallStatusActivity", "EndCall pressed , Hang up active call with Call ID: " + currentCall.getId());

                    sendCallInfo(new SipOperationResult(true, true, autoDismissOnPark ? 5 : 1, 0, 0, null, false));
                    autoDismissOnPark = false;
                } else if (activeCalls == 0) {
                    if (SharedState.debugEnabled) Logger3.info("[RC]VoipCallStatusActivity", "EndCall pressed . No active call is found. Hang up the call with Call ID: " + currentCall.getId());
                    // With no active calls, the result depends on whether a network quality task
                    // exists. If it does, the task is cancelled with interruption before the
                    // result is sent.
                    if (networkQualityTask != null) {
                        networkQualityTask.cancel(true);
                        sendCallInfo(new SipOperationResult(true, true, 1, 0, 0, null, false));
                    } else {
                        sendCallInfo(new SipOperationResult(true, false, 1, 12, 0, null, false));

                    }
                }
                lockScreen2(4);
                reportCallControl("End Call");
                moveToBackground();

            }
        };
        // Completes a flip. It works like end call but leaves initialized untouched and ignores
        // autoDismissOnPark and networkQualityTask. It also re-enables incoming calls and shows
        // the flip toast.
        completeCallClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (keypadVisible) {
                    keypadVisible = false;
                    holdButton2.setSelected(false);
                    updateCallControls();
                }

                speakerButton.setEnabled(false);

                int activeCalls = PhoneManager.activeCalls().size();

                Logger3.error("[RC]VoipCallStatusActivity", "EndCall pressed (Active calls:" + activeCalls + ")");

                callEnding = false;
                currentCall.hangUp();
                if ((activeCalls == 1)) {
                    if (SharedState.debugEnabled) Logger3.info("[RC]VoipCallStatusActivity", "EndCall pressed , Hang up active call with Call ID: " + currentCall.getId());

                    sendCallInfo(new SipOperationResult(true, true, 1, 0, 0, null, false));
                } else if (activeCalls == 0) {
                    if (SharedState.debugEnabled) Logger3.info("[RC]VoipCallStatusActivity", "EndCall pressed . No active call is found. Hang up the call with Call ID: " + currentCall.getId());
                    sendCallInfo(new SipOperationResult(true, false, 1, 12, 0, null, false));
                }
                lockScreen2(4);
                setIgnoreIncomingCall(false);
                // The toast text is loaded via getFlipToastText(5) only when it is null or empty.
                if (flipToastText == null || flipToastText.length() == 0) {
                    getFlipToastText(5);
                }
                reportCallEvent("Flip Completed");
                Toast.makeText(VoipCallStatusActivity.this, flipToastText, Toast.LENGTH_SHORT).show();
                moveToBackground();
            }
        };
        cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Schedules message 5 on activityHandler after 15 seconds, but only when the
                // activity is alive and at most one call is active.
                if (!isActivityFinishing()) {
                    if (activeCallCount <= 1) {
                        activityHandler.sendEmptyMessageDelayed(5, 15000L);
                    }
                }
            }
        };
        isLoading = false;
        blinkCount = 0;
        blinkToggle = false;
        hideCallTimer = false;
        muted = false;
    }

    private boolean isParkNumber(String number) {
        // Any non-empty number containing "prk" (case-sensitive) is treated as a park number. Null
        // and empty input return false.
        return !TextUtils.isEmpty(number) && number.contains("prk");
    }

    /**
     * Synchronized lazy creation, so concurrent callers always get the same CallInfoTask instance.
     */
    private synchronized CallInfoTask onDataChanged() {
        if (activeCallTracker == null) {
            activeCallTracker = new CallInfoTask();
        }
        return activeCallTracker;
    }

    private boolean isActivityFinishing() {
        // Also true after onDestroy, covering cases where isFinishing is false while the activity
        // is already destroyed.
        return isFinishing() || activityDestroyed;
    }
}
