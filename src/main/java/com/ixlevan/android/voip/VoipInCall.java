/*
 * Runs the full-screen incoming VoIP call screen for one call, which it looks up by the id carried
 * in the launch intent. onCreate rejects invalid launches, subscribes to that call's events,
 * builds the single-call or multiple-call button layout, fills in caller name, number and photo,
 * and registers the broadcast receivers. Button clicks and receivers post message codes to
 * UiHandler, which runs answer, reject, reply and finish actions on the main thread. Each answer
 * path starts VoipCallStatusActivity and then finishes this screen. The fields currentCall,
 * answering and controlsEnabled are shared by the listeners, the receivers and the handler.
 * onDestroy unregisters everything and broadcasts the remaining call counts.
 */
package com.ixlevan.android.voip;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lorsatec.android.activity.ActivityCallback;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.logging.ReleaseLogger;
import com.lorsatec.android.restapi.avatars.RestRequestDownloadExtensionProfileImage;
import com.lorsatec.android.sip.result.SipErrorCodes;
import com.lorsatec.android.sip.service.IncomingCallNotifier;
import com.lorsatec.android.sip.service.SipCredentials;
import com.lorsatec.parsers.sipmessage.SipMessage;
import com.lorsatec.parsers.sipmessage.SipMessageInput;
import com.lorsatec.parsers.sipmessage.SipMessageOutputReply;
import com.lorsatec.parsers.sipmessage.SipMessageOutputSimple;
import com.ixlevan.android.R;
import com.ixlevan.android.RcmStatusNotification;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.contacts.ContactProxyProvider;
import com.ixlevan.android.contacts.ContactMatcher;
import com.ixlevan.android.faxout.FaxOutDialogs;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.notifications.IncomingCallHeadsUpNotification;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.profile.ProfileImageInfo;
import com.ixlevan.android.profile.ProfileImageOperator;
import com.ixlevan.android.profile.ProfileImageSyncService;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.CallLogPollPolicy;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.NotificationUtils;
import com.ixlevan.android.utils.PhoneNumberUtils2;
import com.ixlevan.android.utils.ReflectionUtils;
import com.ixlevan.android.utils.ui.widget.RCRoundButtonWithText;
import com.ixlevan.android.wtl.support.CallNameResolver;
import com.ixlevan.android.wtl.support.ConnectionInfoManager;
import com.ixlevan.android.wtl.support.SipMessageParser;
import com.ixlevan.phoneparser.PhoneParser;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.client.TelephonyCallback;
import com.ixlevan.wtl.service.command.AsyncCommandResult;

import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Incoming-call activity. Every path that ends the screen goes through the overridden finish(), so
 * the ringtone is always stopped, the ignore-incoming state is reset and the GCM/SIP report is
 * made at that one point.
 */
public class VoipInCall extends SwipeBackActivity implements ActivityCallback {

    private static final String TAG = "[RC]VoipInCall";

    ///////////////////////////////////////////////////////////////////////////
    // Internal state
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Holds current call information
     */
    private TelephonyCall currentCall = null;

    /**
     * Name of the caller
     */
    String callerName;

    /**
     * Caller profile information and contact list information
     */
    CallNameResolver callerInfo = new CallNameResolver();

    /**
     * Telephony Manager used to get phone call state
     */
    private TelephonyManager telephonyManager = null;

    /**
     * Phone state listener used to get phone call state
     */
    private PhoneStateReceiver phoneStateReceiver = null;
    /**
     * Forwards reply text broadcast by a notification to endReplyMessage. It is registered in
     * onCreate and unregistered in onDestroy.
     */
    private ReplyWithMessageReceiver replyMessageReceiver = null;

    /**
     * ProfileImageReceiver to listen for Profile image updates
     */
    private ProfileImageReceiver profileImageReceiver;

    /**
     * Finishes this screen when a dismiss broadcast names this call's id while the call is still
     * ringing (INITIAL).
     */
    private DismissCallReceiver dismissCallReceiver = null;

    /**
     * Wake lock used to wake up the device when the activity is created
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Set in onCreate before isScreenInteractive is first called. While it is null,
     * isScreenInteractive skips the reflective screen check and relies on the keyguard state
     * alone.
     */
    private PowerManager powerManager;

    /**
     * Set only in onKeyDown, when back is pressed with no active call. While it is true, the
     * finish paths skip sendDismissBroadcasts.
     */
    private boolean finishedByBackButton = false;

    /**
     * False while the device's cellular telephony reports OFFHOOK. onCreate and PhoneStateReceiver
     * write it through setControlsEnabled, and onDataChanged reads it to enable or disable the
     * answer buttons.
     */
    boolean controlsEnabled = true;

    /**
     * Button where call can be answered
     */
    private RCRoundButtonWithText answerButton;

    /**
     * Button where user can reject the call
     */
    private RCRoundButtonWithText voicemailButton;

    /**
     * The hold-and-answer and end-and-answer buttons exist only in the multiple-call layout, and
     * answerButton only in the single-call layout. The buttons from the other layout stay null
     * unless an earlier rebuild set them, so each use is null-checked.
     */
    private RCRoundButtonWithText endAndAnswerButton;
    private RCRoundButtonWithText holdAndAnswerButton;
    /**
     * Reply-with-message button. updateCallerInfo hides it for queue calls.
     */
    private Button messageButton;

    /**
     * Text field wher caller name is shown (if any)
     */
    private TextView callerNameView;

    /**
     * Text field where caller id is shown
     */
    private TextView callerIdView;

    /**
     * Caller photo image view
     */
    private SimpleDraweeView callerPhotoView;

    /**
     * Loader used to query for caller photo if any
     */
    private ContactPhotoLoader avatarLoader;

    /**
     * Views used to show the number the call was made to
     */
    private TextView toNumberView;
    /**
     * Label shown and hidden together with toNumberView, depending on whether a called-number
     * string could be formatted.
     */
    private TextView fromToView;
    /**
     * Orientation the current layout was built for. onRestart and onConfigurationChanged rebuild
     * the UI only when the new value differs from it.
     */
    private int orientation;
    /**
     * Pixel size read from a dimension resource. It is used as both the width and the height for
     * every avatar load.
     */
    private int avatarSize;
    /**
     * True when the screen was opened by an answer action in a notification. performPendingActions
     * clicks answerButton once and clears the flag before checking whether the button is enabled.
     */
    private boolean notificationAnswer = false;
    /**
     * The same as notificationAnswer, for the hold-and-answer action when other calls exist.
     */
    private boolean notificationMultipleAnswer = false;
    /**
     * Custom reply text returned by VoipReplyMessageActivity (result code 100, no sent content).
     * It is handed back to that activity the next time the reply button is used.
     */
    private String customReplyContent = null;
    /**
     * Label from getNetworkType, computed at the end of onCreate. It is reported in analytics and
     * passed to VoipCallStatusActivity.
     */
    private String networkType = "";

    ///////////////////////////////////////////////////////////////////////////
    // Activity Life cycle
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Time of the last onResume
     */
    private long resumeTime;
    /**
     * Set on the first answer-type click. It makes later clicks no-ops, makes updateAnswerButtons
     * disable every button, and makes the call's onFinished callback return early when the screen
     * is already finishing.
     */
    boolean answering = false;
    /**
     * Set when a permission result arrives with an empty grant array. onNewIntent clears it and
     * requests the microphone again, so one dismissal leads to at most one re-request.
     */
    boolean permissionRequested = false;
    /**
     * Created at the start of onCreate and set to null in onDestroy. After that, sendUiMessage
     * silently drops every message.
     */
    private UiHandler uiHandler;
    /**
     * Message codes that UiHandler.handleMessage dispatches on. MSG_REJECT_CALL and
     * MSG_IGNORE_CALL share one branch, which calls rejectCall.
     */
    private static final int MSG_ACTIVITY_FINISH = 1;
    private static final int MSG_UPDATE_CALLER_INFO = 2;
    private static final int MSG_UPDATE_CONTROLS = 3;
    private static final int MSG_UPDATE_CALLER_PHOTO = 4;
    private static final int MSG_REJECT_CALL = 5;
    private static final int MSG_IGNORE_CALL = 6;
    private static final int MSG_ANSWER_CALL = 7;
    private static final int MSG_ANSWER_AND_HOLD_CALL = 8;
    private static final int MSG_ANSWER_AND_HANGUP_CALL = 9;
    private static final int MSG_REFRESH_CALL_INFO = 10;
    private static final int MSG_START_REPLY_MESSAGE = 12;
    private static final int MSG_SHOW_PIN_NUMBER = 13;
    private static final int MSG_END_REPLY_MESSAGE = 14;


    /**
     * Reads controlsEnabled under this activity's lock. PhoneStateReceiver writes it through the
     * synchronized setter, so readers and writers share that lock.
     */
    protected synchronized boolean onDataChanged() {
        return controlsEnabled;
    }

    protected synchronized void setControlsEnabled(boolean enabled) {
        controlsEnabled = enabled;
    }

    /**
     * Counts calls that are neither FINISHED nor TERMINATED. The result is true only when there
     * are at least two such calls and PhoneManager.activeCalls() is not empty. Example: a ringing
     * call plus one connected call gives 2 live calls and 1 active call, so the result is true.
     * Two live calls with an empty active list give false.
     */
    protected boolean hasMultipleActiveCalls() {
        int newCallCount = 0;
        for (TelephonyCall aCall : PhoneManager.calls()) {
            if ((aCall.state() != CallState.FINISHED) && (aCall.state() != CallState.TERMINATED)) {
                ++newCallCount;
            }
        }
        return (newCallCount > 1) && (PhoneManager.activeCalls().size() > 0);
    }

    protected boolean hasActiveCalls() {
        boolean hasActiveCalls = (PhoneManager.activeCalls().size() > 0);

        return hasActiveCalls;
    }

    protected boolean isAnswering() {
        return answering;
    }

    protected void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /**
     * Called when a new intent reaches this existing instance. The callback it subscribes fires
     * for the call named in the new intent, but it finishes the screen only when that call equals
     * currentCall, which is not replaced here.
     */
    public void onNewIntent(Intent intent) {
        Logger3.warn(TAG, "onNewIntent(): **** Started");
        // The default is -1 when the extra is missing. If the lookup returns null, no callback is
        // subscribed, but the intent is still stored below.
        long theCurrentCallId = intent.getLongExtra(WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO, -1);
        TelephonyCall theCurrentCall = PhoneManager.getTelephonyCallById(theCurrentCallId);
        if (theCurrentCall != null) {
            final TelephonyCall call = theCurrentCall;
            theCurrentCall.subscribe(new TelephonyCallback() {

                @Override
                public void onConfirmed() {
                    Logger.d("VoipInCall Call onConfirmed");
                }

                @Override
                public void onMediaRouted() {
                    Logger.d("VoipInCall Call onMediaRouted");
                }

                @Override
                public void onFinished(int code, boolean isAnswered) {
                    // Reacts only to the end of the call this screen shows, so the end of any
                    // other call does not close it.
                    if (call.equals(currentCall)) {
                        if (finishedByBackButton == false) {
                            sendDismissBroadcasts();
                        }
                        moveTaskToBackIfNeeded();
                        finish();
                    }
                }

                @Override
                public void onCallControlStatus(String messageTitle, int messageCode, String messageText) {
                    Logger.d("VoipInCall Call onCallControlStatus");
                }

                @Override
                public void onParkLocationResult(int callParkLocation) {

                }
            });
        }
        // Stores the new intent so later getIntent() calls, such as the launch check in
        // rejectCall, read the latest flags, action and scheme.
        setIntent(intent);

        // Requests the microphone again only when the previous request ended with an empty result.
        // The flag is cleared first so this happens once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                // Microphone purpose permission is not granted
                if (permissionRequested) {
                    permissionRequested = false;
                    this.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1001);
                }
            }
        }
    }

    /**
     * Maps the class from ConnectionInfoManager to a label. Only 0, 2, 3 and 4 have labels and
     * every other value gives "unknown". Example: class 3 returns "3G".
     */
    private String getNetworkType() {
        int networkClass = new ConnectionInfoManager(IxleVanApp.getAppContext()).getNetworkClass();
        if (networkClass == 0) {
            return "WiFi";
        }else if(networkClass == 4){
            return "4G";
        }else if(networkClass == 3){
            return "3G";
        }else if(networkClass == 2){
            return "2G";
        }else{
            return "unknown";
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate and before any content view is set, or the window feature
        // can no longer be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        Logger3.warn(TAG, "onCreate(): Started");

        // Created before the early-return checks, so even a launch that finishes right away has a
        // handler for sendUiMessage and for the cleanup in onDestroy.
        uiHandler = new UiHandler(this);

        // A saved state means the system is recreating the screen. The call shown before may no
        // longer be ringing, so the screen closes instead of rebuilding.
        if (savedInstanceState != null) {
            Logger3.warn(TAG, "onCreate(): Activity re-creation forbidden; FINISH");
            finish();
            return;
        }

        avatarSize = getResources().getDimensionPixelSize(R.dimen.call_info_avatar_width);
        // Counts calls that are neither FINISHED nor TERMINATED. With none, there is nothing to
        // show and the screen finishes before subscribing to anything or registering any receiver.
        int activeCallsCount = 0;
        for (TelephonyCall aCall : PhoneManager.calls()) {
            if ((aCall.state() != CallState.FINISHED) && (aCall.state() != CallState.TERMINATED)) {
                ++activeCallsCount;
            }
        }
        if (activeCallsCount < 1) {
            Logger3.error(TAG, "onCreate(): Invalid calls count: " + activeCallsCount + "; FINISH");
            finish();
            return;
        }

        // Notification answer flags. They take effect later in performPendingActions, once the
        // buttons exist and the microphone permission is granted.
        notificationAnswer = getIntent().getBooleanExtra("EXTRA_VOIP_INCOMING_CALL_NOTIFICATION_ANSWER", false);
        notificationMultipleAnswer = getIntent().getBooleanExtra(
                "EXTRA_VOIP_INCOMING_MULTIPLE_CALL_NOTIFICATION_ANSWER", false);

        // The call id comes from the launch intent. A missing extra gives -1, and the lookup
        // result must be a non-null incoming call or the screen finishes.
        long theCurrentCallId = getIntent().getLongExtra(WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO, -1);
        currentCall = PhoneManager.getTelephonyCallById(theCurrentCallId);

        if (currentCall == null) {
            Logger3.error(TAG, "onCreate(): Invalid CallInfo; FINISH");
            finish();
            return;
        } else if (!currentCall.callInfo().isIncoming()) {
            Logger3.error(TAG, "onCreate(): Invalid call state: " + SipErrorCodes.getDescription(2) + "; FINISH");
            finish();
            return;
        }

        // Subscribes to the shown call. When it ends, the ringtone stops and the screen finishes,
        // unless an answer is already under way and finishing, in which case the answer path has
        // already handled the exit.
        currentCall.subscribe(new TelephonyCallback() {
            @Override
            public void onConfirmed() {
                Logger.d("VoipInCall Call onConfirmed");
            }

            @Override
            public void onMediaRouted() {
                Logger.d("VoipInCall Call onMediaRouted");
            }

            @Override
            public void onFinished(int code, boolean isAnswered) {
                IncomingCallNotifier.getInstance().stopRingtone(currentCall);
                if (isAnswering() && isFinishing()) {
                    return;
                }
                // A back-button exit already marked the calls as processed, so the dismiss
                // broadcasts are only sent for other endings.
                if (finishedByBackButton == false) {
                    sendDismissBroadcasts();
                }
                moveTaskToBackIfNeeded();
                finish();
            }

            @Override
            public void onCallControlStatus(String messageTitle, int messageCode, String messageText) {
                Logger.d("VoipInCall Call onCallControlStatus");
            }

            @Override
            public void onParkLocationResult(int callParkLocation) {

            }
        });


        avatarLoader = new ContactPhotoLoader();

        // When telephony is available, the answer buttons start disabled if a cellular call is
        // off-hook. The receiver then keeps them in step on every phone-state or outgoing-call
        // broadcast.
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        }
        if (telephonyManager != null) {
            setControlsEnabled(TelephonyManager.CALL_STATE_OFFHOOK != telephonyManager.getCallState());
            phoneStateReceiver = new PhoneStateReceiver();
            IntentFilter localIntentFilter = new IntentFilter("android.intent.action.PHONE_STATE");
            localIntentFilter.addAction("android.intent.action.NEW_OUTGOING_CALL");
            registerReceiver(phoneStateReceiver, localIntentFilter);
        }

        // The wake lock is taken only when the screen is off or the keyguard is locked. onDestroy
        // releases it only if it is still held.
        powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);

        if (!isScreenInteractive()) {
            // The combined flags turn the screen on at full brightness when the lock is acquired,
            // so the ringing screen is visible right away.
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                            PowerManager.FULL_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    TAG);

            wakeLock.acquire();
        }

        // Builds the layout for the current orientation and records that orientation for later
        // comparison.
        onSelectionCountChanged(DeviceUtils.getOrientation(this));

        // These flags keep the screen on and let the call screen show over the lock screen and
        // turn the display on.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        uiHandler.sendEmptyMessageDelayed(MSG_SHOW_PIN_NUMBER, 200);

        // Marks the incoming screen as active. onDestroy sets it back to false.
        VoipStateTracker.setActive(this, true);

        // Each receiver is registered through registerAppReceiver and kept in a field so onDestroy
        // can unregister it and set the field to null.
        profileImageReceiver = new ProfileImageReceiver();
        registerAppReceiver(profileImageReceiver,
                new IntentFilter("com.ixlevan.android.intent.action.ACTION_PROFILE_EXTENSION_IMAGE_UPDATED"));

        replyMessageReceiver = new ReplyWithMessageReceiver();
        final IntentFilter replyMessageFilter = new IntentFilter("com.android.action.ACTION_SEND_REPLY_MESSAGE");
        registerAppReceiver(replyMessageReceiver, replyMessageFilter);

        dismissCallReceiver = new DismissCallReceiver();
        final IntentFilter dismissFilter = new IntentFilter(WtlInstance.ACTION_VOIP_DISMISS_INCOMING_CALL);
        registerAppReceiver(dismissCallReceiver, dismissFilter);

        // Asks for the microphone on API 23 and above. The answer arrives in
        // onRequestPermissionsResult with request code 1001.
        if (Build.VERSION.SDK_INT >= 23) {
            if (this.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                // Microphone purpose permission is not granted
                this.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1001);
            }
        }

        this.networkType = getNetworkType();
    }

    /**
     * An empty grant array means the system dialog was dismissed, so only the re-request flag is
     * set. For request 1001, a grant runs the pending notification answer. A denial shows the
     * custom dialog and logs either "Deny" or "Deny & Don't show again", depending on whether a
     * rationale may still be shown.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length == 0) {
            //user dismiss the permission request dialog.
            permissionRequested = true;
        } else if (requestCode == 1001) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                performPendingActions();
                logRequestPermissionEvent("Allow");
            } else {
                showMicPermissionDialog();

                if (this.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                    logRequestPermissionEvent("Deny");
                } else { //never ask again selected
                    logRequestPermissionEvent("Deny & Don't show again");
                }
            }
        }
    }

    /**
     * When the screen comes back, the UI is rebuilt only if the device orientation changed while
     * it was stopped.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        Logger3.warn(TAG, "onRestart(): Started");
        int newOrientation = DeviceUtils.getOrientation(this);
        if (newOrientation != this.orientation) {
            ReleaseLogger.verbose(TAG, "onRestart(): orientation changed: " + newOrientation);
            onSelectionCountChanged(newOrientation);
        }
        Logger3.warn(TAG, "onRestart(): Finished");
    }

    /**
     * Runs when the activity handles a configuration change itself. It ignores changes while
     * finishing and rebuilds only when the orientation really changed and a call is present.
     */
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        if (isFinishing()) {
            Logger3.error(TAG, "onConfiguration changed invoked when activity isFinishing");
            return;
        }
        int newOrientation = newConfiguration.orientation;
        // An orientation value of 0 means undefined, so the orientation is taken from the screen
        // instead.
        if (newOrientation == 0) {
            newOrientation = DeviceUtils.getScreenOrientation(this);
            ReleaseLogger.warn(TAG, "onConfigurationChanged(): ORIENTATION_UNDEFINED; calculated orientation = " + newOrientation);
        }
        if (newOrientation != orientation) {
            ReleaseLogger.verbose(TAG, "configurationChanged(): orientation changed; rebuild");
            if (isFinishing() || currentCall == null) {
                return;
            } else {
                onSelectionCountChanged(newOrientation);
                return;
            }
        } else {
            ReleaseLogger.verbose(TAG, "configurationChanged(): orientation not changed");
            return;
        }
    }

    /**
     * On API 33 and above, receivers must declare whether they are exported. RECEIVER_NOT_EXPORTED
     * limits these receivers to broadcasts from this app and the system. Older versions use the
     * plain registration.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Broadcasts the ignore-incoming-call flag. finish always sends false, and onDestroy sends
     * false again when a reject was started.
     */
    private void setIgnoreIncomingCallState(boolean ignore) {
        Intent broadcast = new Intent(WtlInstance.ACTION_SET_IGNORE_INCOMING_CALL_STATE);
        broadcast.putExtra(WtlInstance.EXTRA_IGNORE_INCOMING_CALL_STATE, ignore);
        sendBroadcast(broadcast);
    }

    /**
     * This activity has ended its life
     */
    public void onDestroy() {
        // Cleanup order: stop the ringtone, cancel contact binding, release the wake lock,
        // unregister the receivers, release the photo loader, drop queued handler messages,
        // recycle views, mark the screen inactive, and finally broadcast the remaining call
        // counts.
        Logger3.warn(TAG, "onDestroy is starting...");
        releaseCallNotification();
        if (rejectPending) {
            setIgnoreIncomingCallState(false);
        }

        //
        // Stop caller information binding
        //
        if (callerInfo != null)
            callerInfo.cancelBind();

        //
        // Release wake lock
        //
        if ((wakeLock != null) && (wakeLock.isHeld())) {
            wakeLock.release();
        }

        if (telephonyManager != null) {
            telephonyManager = null;
        }
        // Each receiver field is null-checked because an early finish in onCreate, or missing
        // telephony, leaves it unregistered.
        if (phoneStateReceiver != null) {
            unregisterReceiver(phoneStateReceiver);
            phoneStateReceiver = null;
        }

        if (replyMessageReceiver != null) {
            unregisterReceiver(replyMessageReceiver);
            replyMessageReceiver = null;
        }

        if (profileImageReceiver != null) {
            unregisterReceiver(profileImageReceiver);
            profileImageReceiver = null;
        }
        if (dismissCallReceiver != null) {
            unregisterReceiver(dismissCallReceiver);
            dismissCallReceiver = null;
        }

        if (avatarLoader != null) {
            avatarLoader.release();
            avatarLoader = null;
        }

        // A null token removes every pending message and runnable, so no queued answer or finish
        // runs after destruction. Clearing the field then makes sendUiMessage a no-op.
        if (uiHandler != null) {
            try {
                uiHandler.removeCallbacksAndMessages(null);
            } catch (Throwable e) {
                Logger3.errorWithStack(TAG, "UIMessageHandler removeCallbacksAndMessages", e);
            }
            uiHandler = null;
        }

        releaseContentView();

        VoipStateTracker.setActive(this, false);

        // Counts live calls (neither FINISHED nor TERMINATED) and how many of those have held
        // media. Example: one held call plus this ringing call gives activeCalls=2, callsOnHold=1.
        int activeCalls = 0, callsOnHold = 0;

        Logger3.verbose(TAG, "onDestroy: finished...");
        for (TelephonyCall aCall : PhoneManager.calls()) {
            if ((aCall.state() != CallState.FINISHED) && (aCall.state() != CallState.TERMINATED)) {
                ++activeCalls;
                if (aCall.getMedia().isHold()) {
                    ++callsOnHold;
                }
            }
        }

        // If this call is still ringing, for example after a back-button exit, the counts go out
        // with the notify-incoming-call action. Otherwise they go out with the
        // calls-number-changed action, which also carries this call's id.
        if (currentCall != null && currentCall.state() == CallState.INITIAL && currentCall.callInfo().isIncoming()) {

            final Intent notifyIncomingCallIntent = new Intent(WtlInstance.ACTION_VOIP_NOTIFY_INCOMING_CALL);
            notifyIncomingCallIntent.putExtra(WtlInstance.EXTRA_VOIP_CALLS_NUMBER_CHANGED_TOTAL, activeCalls);
            notifyIncomingCallIntent.putExtra(WtlInstance.EXTRA_VOIP_CALLS_NUMBER_CHANGED_ON_HOLD, callsOnHold);
            getApplicationContext().sendBroadcast(notifyIncomingCallIntent);

        } else if (currentCall != null) {
            final Intent callNumberChangedIntent = new Intent(WtlInstance.ACTION_VOIP_CALLS_NUMBER_CHANGED);
            callNumberChangedIntent.putExtra(WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO,  currentCall.getId());
            callNumberChangedIntent.putExtra(WtlInstance.EXTRA_VOIP_CALLS_NUMBER_CHANGED_TOTAL, activeCalls);
            callNumberChangedIntent.putExtra(WtlInstance.EXTRA_VOIP_CALLS_NUMBER_CHANGED_ON_HOLD, callsOnHold);
            getApplicationContext().sendBroadcast(callNumberChangedIntent);
        }

        Logger3.verbose(TAG, "onDestroy: activeCalls=" + activeCalls + " callsOnHold=" + callsOnHold);
        Logger3.verbose(TAG, "onDestroy: finished...");
        super.onDestroy();
    }

    /**
     * Classifies the call by which arrival time came first. With both times positive, SIP arriving
     * later than GCM gives "GCM", and anything else gives "SIP". A zero SIP time gives "GCM only"
     * (even when both are zero). A zero GCM time gives "SIP only". Example: SIP 1500, GCM 1200
     * gives a delay of 300, so "GCM".
     */
    private String getNotificationType(TelephonyCall currentCall) {
        String type = "unknown";
        long SIPArrivalTime = currentCall.callInfo().getSipArrivalTime();
        long GCMArrivalTime = currentCall.callInfo().getGCMArrivalTime();
        if (SIPArrivalTime > 0 && GCMArrivalTime > 0) {
            long delay = SIPArrivalTime - GCMArrivalTime;
            if (delay > 0)
                type = "GCM";
            else
                type = "SIP";
        } else if (SIPArrivalTime == 0) {
            type = "GCM only";
        } else if (GCMArrivalTime == 0) {
            type = "SIP only";
        }

        return type;
    }

    /**
     * Returns the absolute difference between the two arrival times as a decimal string, or "NULL"
     * when either is zero. Example: SIP 1200, GCM 1500 gives "300".
     */
    private String getArrivalDelay(TelephonyCall currentCall) {
        long SIPArrivalTime = currentCall.callInfo().getSipArrivalTime();
        long GCMArrivalTime = currentCall.callInfo().getGCMArrivalTime();
        if (SIPArrivalTime != 0 && GCMArrivalTime != 0) {
            long delay = SIPArrivalTime - GCMArrivalTime;
            return String.format("%d", Math.abs(delay));
        } else
            return "NULL";
    }

    /**
     * Reports only calls that have reached TERMINATED, so a screen closed by answering, with the
     * call still live, sends no event.
     */
    private void reportGcmSipEvent(TelephonyCall currentCall) {
        if (currentCall.state() == CallState.TERMINATED) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("GCM Toggle", "ON");
            params.put("Notification Type", getNotificationType(currentCall));
            params.put("Network Type", networkType);
            params.put("Delay", getArrivalDelay(currentCall));
            Logger3.info(TAG, "Report call " + currentCall.getId()
                    + " GCM/SIP notification event to flurry " + params.toString());
            FlurryEvents.logEventWithProperties("Receive GCM/SIP Notification", params);
        }
    }

    /**
     * Every exit path goes through here, so the ringtone stop, the reset of the ignore-incoming
     * state and the arrival report happen once per finish, before the activity is torn down.
     */
    @Override
    public void finish() {
        releaseCallNotification();
        //
        // Reset "set ignore call" state.
        //
        setIgnoreIncomingCallState(false);

        if (currentCall != null) {
            reportGcmSipEvent(currentCall);
        }

        super.finish();
    }

    /**
     * This activity is on pause
     */
    protected void onPause() {
        super.onPause();
    }

    /**
     * Stops the ringtone only if the screen was visible for more than 1500 ms since the last
     * onResume. Example: resumed at t and stopped at t+1000, ringing continues. Stopped at t+2000,
     * it is silenced. Before the first onResume, resumeTime is 0, so the duration is large and the
     * ringtone stops.
     */
    protected void onStop() {
        super.onStop();
        long duration = System.currentTimeMillis() - resumeTime;
        boolean time_limited = duration > 1500L ? true : false;
        Logger3.verbose(TAG, "onStop is starting...System.currentTimeMillis(): " + System.currentTimeMillis() + ", mResumeTime: " + resumeTime + ", time_limited: 1500");
        if (time_limited) {
            Logger3.warn(TAG, "onStop(), Ringtone off. ");
            releaseCallNotification();
        } else {
            Logger3.warn(TAG, "onStop(), sikp ringtone off. ");
        }
    }

    /**
     * This activity is resumed
     */
    public void onResume() {
        // A pending restart flag, set in rejectCall, shows the import dialog once and is then
        // cleared. The pending notification answer and the status notification are handled next,
        // and the resume time is recorded last for the onStop timing check.
        super.onResume();
        Logger3.verbose(TAG, "onResume is starting... ");

        IxleVanApp app = (IxleVanApp) getApplication();
        if (app != null) {
            if (app.restartPending) {
                FaxOutDialogs.showImportInVoipCall(this);
                app.setRestartPending(false);
            }
        }
        performPendingActions();
        updateNotifications();
        resumeTime = System.currentTimeMillis();
        Logger3.verbose(TAG, "onResume: finished...");
    }

    /**
     * Applies only when NotificationUtils reports that overlay permission is needed. The heads-up
     * notification is replaced by the status-bar incoming-call notification, which carries the
     * count of live calls.
     */
    private void updateNotifications() {
        if (NotificationUtils.needsOverlayPermission()) {
            IncomingCallHeadsUpNotification.getInstance().cancelNotification();

            if (currentCall != null) {
                int activeCallsCount = 0;
                for (TelephonyCall aCall : PhoneManager.calls()) {
                    if ((aCall.state() != CallState.FINISHED) && (aCall.state() != CallState.TERMINATED)) {
                        ++activeCallsCount;
                    }
                }
                RcmStatusNotification.getInstance().notifyIncomingCall(currentCall, activeCallsCount);
                RcmStatusNotification.getInstance().show();
            }
        }
    }

    /**
     * Returning false blocks the search UI while the call screen is shown.
     */
    public boolean onSearchRequested() {
        return false;
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Starts from true. A successful reflective call to the PowerManager isScreenOn method
     * replaces that value, while any exception keeps it. A locked keyguard then forces false, so
     * onCreate takes the wake lock when the screen is off or locked.
     */
    public boolean isScreenInteractive() {
        boolean result = true;
        if (powerManager != null) {
            try {

                Method method = ReflectionUtils.getMethod(powerManager.getClass(), "isScreenOn");

                result = (boolean) method.invoke(powerManager, (Object[]) null);
                Logger3.info(TAG, " VoipInCall Method isScreenOn is present result: " + result);

            } catch
                    (Exception e) {
                Logger3.errorWithStack(TAG, "isScreenOnOrUnLock error", e);
            }

        }
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            Logger3.info(TAG, " VoipInCall keyguardManager, locked");
            result = false;
        }
        return result;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // UI Handlers
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    private void sendDismissBroadcasts() {
        // Sends the two broadcasts that other components receive when this incoming call is
        // dismissed. Back-button exits skip this step.
        Logger3.error(TAG, "sendBroadcast");
        Intent deleteCallSoTimerMessage = new Intent("com.android.action.ACTION_SOTO_TIME_SERVICE");
        sendBroadcast(deleteCallSoTimerMessage);

        Intent deleteCallMessage = new Intent("com.android.action.ACTION_CALL_BE_END");
        sendBroadcast(deleteCallMessage);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Button handlers
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    private boolean rejectPending;

    /**
     * Rebuilds the user interface for the given orientation
     */
    @SuppressLint("InflateParams")
    private void onSelectionCountChanged(int newOrientation) {
        // Rebuilds the whole screen. The button stub is chosen by whether other live calls exist,
        // the answer buttons follow controlsEnabled, and the caller info and photo are filled
        // again. The caller is stored first so the comparisons in onRestart and
        // onConfigurationChanged see the new orientation.
        orientation = newOrientation;

        boolean isMultipleCall = hasMultipleActiveCalls();

        // The layout-id overload inflates the layout and calls setContentView(View), which
        // recycles the previous view tree. Every view reference below must therefore be looked up
        // again.
        setContentView(R.layout.voip_incoming_call_screen_portrait);

        // Multiple live calls get the interrupt buttons (hold-and-answer and end-and-answer). A
        // single call gets the plain answer button.
        ViewStub buttonStub = (ViewStub) findViewById(isMultipleCall ? R.id.voip_incoming_call_buttons_interrupt : R.id.voip_incoming_call_buttons_no_interrupt);
        View rootView = buttonStub.inflate();

        voicemailButton = (RCRoundButtonWithText) rootView.findViewById(R.id.btnCallSendToVoicemail);
        voicemailButton.setEnabled(true);
        com.appdynamics.eumagent.runtime.g.a(voicemailButton, rejectListener);

        toNumberView = (TextView) findViewById(R.id.voip_call_info_to_number);
        fromToView = (TextView) findViewById(R.id.bottom_from_to_textview);

        messageButton = (Button) findViewById(R.id.voip_call_info_option_msg);
        com.appdynamics.eumagent.runtime.g.a(messageButton, replyListener);

        if (isMultipleCall) {
            holdAndAnswerButton = (RCRoundButtonWithText) rootView.findViewById(R.id.btnHoldCallAndAnswer);
            holdAndAnswerButton.setEnabled(onDataChanged());
            com.appdynamics.eumagent.runtime.g.a(holdAndAnswerButton, holdAnswerListener);

            endAndAnswerButton = (RCRoundButtonWithText) rootView.findViewById(R.id.btnEndCallAndAnswer);
            endAndAnswerButton.setEnabled(onDataChanged());
            com.appdynamics.eumagent.runtime.g.a(endAndAnswerButton, hangupAnswerListener);
        } else {
            answerButton = (RCRoundButtonWithText) rootView.findViewById(R.id.btnCallAndAnswer);
            answerButton.setEnabled(onDataChanged());
            com.appdynamics.eumagent.runtime.g.a(answerButton, answerListener);
            // With TalkBack on and the controls enabled, focus is moved to the answer button after
            // 1200 ms. The delay gives the new layout time to settle, and the runnable checks that
            // the screen is not finishing.
            if (onDataChanged() == true && DeviceUtils.isTalkBackEnabled()) {
                answerButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (answerButton != null && !isFinishing()) {
                            answerButton.requestFocus();
                            answerButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                        }
                    }
                }, 1200);
            }
        }

        callerNameView = (TextView) findViewById(R.id.voip_call_info_caller_name_or_phone_number);
        callerIdView = (TextView) findViewById(R.id.voip_call_info_caller_id);
        callerPhotoView = (SimpleDraweeView) findViewById(R.id.voip_call_info_caller_photo);
        // Shows the placeholder first, so a rebuild never shows the previous caller's image while
        // the lookup runs.
        callerPhotoView.setImageResource(R.drawable.ico_empty_avatar_large);

        // Shows a cached profile image right away, but only with storage permission, a non-empty
        // etag and a mailbox id.
        if (ProfileImageOperator.hasStoragePermission(this) && callerInfo.getProfileImage() != null) {
            if (!TextUtils.isEmpty(callerInfo.getProfileImage().getEtag())
                    && !TextUtils.isEmpty(callerInfo.getExtMailboxId())) {
                ProfileImageOperator.displayImage(callerPhotoView, callerInfo.getProfileImage(), callerInfo.getExtMailboxId(),
                        avatarSize, avatarSize);
            }
        }

        if (currentCall != null && currentCall.callInfo() != null) {
            callerInfo.setMatchName(currentCall.callInfo().name());
        }
        // Binding finishes asynchronously. When it does, the caller text is refreshed, the contact
        // photo is loaded, and a large profile image is queued for download if the cache needs it.
        callerInfo.bindContact(currentCall.getId(), new CallNameResolver.BindContactListener() {
            @Override
            public void onContactBound(long id) {
                VoipInCall.this.updateCallerInfo();
                if (null != currentCall && null != callerInfo && null != avatarLoader && null != callerPhotoView) {
                    String phrHeaders = currentCall.getPrcHeader();
                    SipMessageInput smi = SipMessageParser.parseSipMessage(phrHeaders);
                    callerName = callerInfo.getDisplayName(currentCall.callInfo(), smi, null, null);
                    if (ProfileImageOperator.hasStoragePermission(VoipInCall.this)) {
                        avatarLoader.loadPhoto(callerInfo.getContactId(), callerPhotoView, avatarSize, avatarSize);
                        if (callerInfo.getProfileImage() != null && !TextUtils.isEmpty(callerInfo.getProfileImage().getEtag())) {
                            ProfileImageOperator.displayImage(callerPhotoView, callerInfo.getProfileImage(), callerInfo.getExtMailboxId(),
                                    avatarSize, avatarSize);
                            // After the download, ProfileImageSyncService's update broadcast
                            // reaches ProfileImageReceiver, which shows the fresh image.
                            if (ProfileImageOperator.isDownloadNeeded(callerInfo.getProfileImage().getEtag(),
                                    callerInfo.getExtMailboxId(), RestRequestDownloadExtensionProfileImage.PicSize.LARGE,
                                    callerInfo.getProfileImage().getUri())) {
                                ProfileImageInfo profileImageInfo = new ProfileImageInfo(callerInfo.getProfileImage(), RestRequestDownloadExtensionProfileImage.PicSize.LARGE, callerInfo.getExtMailboxId());
                                ProfileImageSyncService.enqueue(VoipInCall.this, profileImageInfo);
                            }
                        }
                    }
                }
            }
        });
        updateCallerInfo();
    }

    /**
     * Updates correspondingly available State of Answer buttons and
     * States of the Answer and Reject call buttons when
     * Phone call is started or stopped
     */
    private void updateAnswerButtons() {
        // While answering, every button is disabled, including voicemail. Otherwise the three
        // answer buttons follow controlsEnabled. voicemailButton is only changed in the answering
        // branch.
        if (isAnswering()) {
            if (answerButton != null) {
                answerButton.setEnabled(false);
            }

            if (holdAndAnswerButton != null) {
                holdAndAnswerButton.setEnabled(false);
            }

            if (endAndAnswerButton != null) {
                endAndAnswerButton.setEnabled(false);
            }

            voicemailButton.setEnabled(false);

            Logger3.verbose(TAG, "updateControls(): answering buttons is disabled");
        } else {
            if (answerButton != null) {
                answerButton.setEnabled(onDataChanged());
            }

            if (holdAndAnswerButton != null) {
                holdAndAnswerButton.setEnabled(onDataChanged());
            }

            if (endAndAnswerButton != null) {
                endAndAnswerButton.setEnabled(onDataChanged());
            }
        }
    }

    /**
     * This method tries to fill information about caller
     */
    private void updateCallerInfo() {
        // Fills the called-number line, the caller name and the caller number from the call info
        // and its parsed SIP header. It also hides the reply button for queue calls, and handles
        // parked-call names separately at the end.
        Logger3.verbose(TAG, "updateControls(): started");
        updateAnswerButtons();

        String callerId = null;
        String callerName = null;
        String number = null;
        if (currentCall != null) {
            String phrHeaders = currentCall.getPrcHeader();
            SipMessageInput smi = SipMessageParser.parseSipMessage(phrHeaders);

            if (currentCall.callInfo().isQueueCall()) {
                messageButton.setVisibility(View.GONE);
            } else {
                messageButton.setVisibility(View.VISIBLE);
            }

            String from = currentCall.callInfo().from();
            boolean isCallerIdBlocked = currentCall.callInfo().isUnknown(from);
            // No parser is built for a blocked caller id, so such calls are never treated as
            // extension calls.
            PhoneParser parser = isCallerIdBlocked ? null : PhoneParserProvider.createParser(from);
            boolean isIxleVanNumber = parser == null ? false : parser.isRCExtension();
            // Uses the to-phone field from the parsed SIP body. A missing parse or body gives an
            // empty string.
            String toPhone = smi == null ? "" : smi == null || smi.getBody() == null ? "" : smi.getBody().getToPhone();
            // When no called number came with the message, or the caller is an extension, the
            // stored pin is shown instead, except for parked-call names, which leave the value as
            // it is.
            if (TextUtils.isEmpty(toPhone) || isIxleVanNumber) {
                boolean isQueueCall = PhoneNumberUtils2.isParkedCallText(currentCall.callInfo().name());
                if (!isQueueCall) {
                    toPhone = RcmProviderHelper.getPin(this);
                    if (SharedState.debugEnabled) {
                        Logger3.error(TAG, "callerId " + " pin:" + toPhone);
                    }
                }
            }
            callerId = formatCallerId(toPhone);
            if (!TextUtils.isEmpty(callerId)) {
                toNumberView.setText(callerId);
                toNumberView.setVisibility(View.VISIBLE);
                toNumberView.setContentDescription(PhoneNumberUtils2.spaceOutDigits(callerId));
                fromToView.setVisibility(View.VISIBLE);
            } else {
                toNumberView.setVisibility(View.GONE);
                fromToView.setVisibility(View.GONE);
            }

            // A name that the call info reports as unknown is cleared, so the number is shown in
            // the name slot instead.
            callerName = callerInfo.getDisplayName(currentCall.callInfo(), smi, null, null);
            if (currentCall.callInfo().isUnknown(callerName)) {
                callerName = "";
            }
            number = isCallerIdBlocked ? this.getApplicationContext().getString(R.string.call_name_anonymous)
                    : PhoneParserProvider.formatLocalCanonical(from);
            // With a name, the name goes on the first line and the number on the second, unless
            // the caller id is blocked or this is a queue-number call. Without a name, the number
            // (or the anonymous label) takes the first line.
            if (!TextUtils.isEmpty(callerName)) {
                callerNameView.setText(callerName);
                callerNameView.setContentDescription(PhoneNumberUtils2.spaceOutDigits(callerName));
                if (!isCallerIdBlocked && !CallNameResolver.isQueueNumberCall(currentCall.callInfo())) {
                    callerIdView.setText(number);
                    callerIdView.setVisibility(View.VISIBLE);
                    callerIdView.setContentDescription(PhoneNumberUtils2.spaceOutDigits(number));
                } else {
                    callerIdView.setVisibility(View.INVISIBLE);
                }
            } else {
                callerNameView.setText(number);
                callerNameView.setContentDescription(PhoneNumberUtils2.spaceOutDigits(number));
                callerIdView.setVisibility(View.INVISIBLE);
            }
        } else {
            callerNameView.setText("");
            callerIdView.setVisibility(View.GONE);
        }

        // For parked-call names, the first line is replaced. If exactly one contact matches the
        // from address, a primary match gives its full name and a non-primary match gives its
        // local canonical number. Otherwise the formatted number stays.
        if (PhoneNumberUtils2.isParkedCallText(currentCall.callInfo().name())) {
            boolean isCallerIdBlocked = currentCall.callInfo().isUnknown(number);
            if (!isCallerIdBlocked) {
                List<ContactProxyProvider.ContactMatchData.MatchedContact> matchedContacts = ContactMatcher.matchContact(
                        getApplicationContext(), currentCall.callInfo().from()).contacts;
                ContactProxyProvider.ContactMatchData.MatchedContact matchedContactFrom = null;
                if (null != matchedContacts && matchedContacts.size() == 1) {
                    matchedContactFrom = matchedContacts.get(0);
                }
                if (null != matchedContactFrom && matchedContactFrom.isMatched) {
                    if (matchedContactFrom.isPrimary) {
                        number = matchedContactFrom.fullName;
                    } else {
                        number = matchedContactFrom.parser.getLocalCanonical();
                    }
                }
            }
            callerNameView.setText(number);
        }

        //setSelected is required for the marquee effect
        callerNameView.setSelected(true);
    }

    /**
     * This method tries to update the caller information about photo.
     */
    private void updateCallerPhoto() {
        avatarLoader.loadPhoto(callerInfo.getContactId(), callerPhotoView, avatarSize, avatarSize);

    }

    /**
     * Maps the literal "anonymous" to the blocked-caller-id text. Every other value goes through
     * local canonical formatting.
     */
    private String formatCallerId(final String callerId) {
        String retVal = callerId;
        if (android.text.TextUtils.equals(callerId, "anonymous")) {
            retVal = getResources().getString(R.string.caller_id_blocked_text);
        } else {
            retVal = PhoneParserProvider.formatLocalCanonical(retVal);
        }
        return retVal;
    }

    /**
     * Handles the back and volume keys
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press counts (repeat count 0). With no active call, ringing incoming
        // calls are marked processed and the screen closes without dismiss broadcasts. With
        // another call active, back acts as reject.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (PhoneManager.activeCalls().size() == 0) {
                finishedByBackButton = true;
                //mark the new coming call to be processed.
                for (TelephonyCall call : PhoneManager.calls()) {
                    //a new coming call.
                    if ((call.state() == CallState.INITIAL) && call.callInfo().isIncoming()) {
                        call.callInfo().setProcessed(true);
                    }
                }
                sendUiMessage(MSG_ACTIVITY_FINISH);
            } else {
                rejectCall();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            releaseCallNotification();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Changed Calls Broadcaster.
     */
    private void broadcastCallCount() {
        // Counts live and held calls the same way onDestroy does, and broadcasts the counts with
        // this call's id. Nothing is sent without a current call.
        int activeCalls = 0, callsOnHold = 0;
        for (TelephonyCall aCall : PhoneManager.calls()) {
            if ((aCall.state() != CallState.FINISHED) && (aCall.state() != CallState.TERMINATED)) {
                ++activeCalls;
                if (aCall.getMedia().isHold()) {
                    ++callsOnHold;
                }
            }
        }

        if (currentCall != null) {
            final Intent callNumberChangedIntent = new Intent(WtlInstance.ACTION_VOIP_CALLS_NUMBER_CHANGED);
            callNumberChangedIntent.putExtra(WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO,  currentCall.getId());
            callNumberChangedIntent.putExtra(WtlInstance.EXTRA_VOIP_CALLS_NUMBER_CHANGED_TOTAL, activeCalls);
            callNumberChangedIntent.putExtra(WtlInstance.EXTRA_VOIP_CALLS_NUMBER_CHANGED_ON_HOLD, callsOnHold);
            getApplicationContext().sendBroadcast(callNumberChangedIntent);
        }
    }

    /**
     * Handles call rejection: sends the reject command for the call, or hangs it up
     */
    private void rejectCall() {
        // If the SIP header parses, a voicemail control command goes to the user part of the From
        // address. If it does not parse, the call is hung up. Either way, other calls are resumed
        // on screen, this call is removed, the counts are broadcast and the screen finishes.
        Logger3.warn(TAG, "reject listener(): started");
        if (currentCall != null) {
            SipCredentials credential = new SipCredentialsSource(IxleVanApp.getAppContext());
            final String phrHeaders = currentCall.getPrcHeader();
            final SipMessageInput smi = SipMessageParser.parseSipMessage(phrHeaders);
            if (smi != null && smi.getHdr() != null) {
                reportIncomingCallEvent("Send To Voicemail");
                final SipMessageOutputSimple commandToSend = (SipMessageOutputSimple) com.lorsatec.parsers.sipmessage.SipMessage.prepareControlCallCommand(SipMessage.sf_CMD_ClientVoiceMail,
                        credential.getServer(), smi);
                if (commandToSend != null) {
                    final String toAddress = com.lorsatec.parsers.sipmessage.SipMessage.prepareToAddress(smi.getHdr()
                            .getFrom());
                    // Sends only when the address has both "sip:" and "@". The destination is the
                    // text between them. Example: "sip:101@host" gives "101".
                    if (toAddress.contains("sip:") && toAddress.contains("@")) {
                        final String destinationAddress = toAddress.substring(
                                toAddress.indexOf("sip:") + "sip:".length(), toAddress.indexOf("@"));
                        currentCall.sendSipMessage(destinationAddress, commandToSend.toString(), new AsyncCommandResult());
                    }
                }
            } else {
                try {
                    currentCall.hangUp();
                } catch (Exception e) {
                    Logger3.errorWithStack(TAG, "RejectListener call_hangup Failed", e);
                }
            }
        }

        // Marks that a reject was started, so onDestroy resets the ignore-incoming state again.
        rejectPending = true;
        releaseCallNotification();
        //
        // Resume other active calls
        //
        if (hasActiveCalls()) {
            final IxleVanApp appContext = (IxleVanApp) this.getApplication();
            Logger3.info(TAG, "Resuming VoipCallStatusActivity...");

            // Resume a call of the notification status call if it exists.
            final long currentNotificationCallId = RcmStatusNotification.getInstance().getPreviousCallId();
            TelephonyCall anotherCall = null;
            for (final TelephonyCall aCall : PhoneManager.activeCalls()) {
                if (currentNotificationCallId == aCall.getId()) {
                    anotherCall = aCall;
                }
            }

            if (anotherCall == null) {
                anotherCall = PhoneManager.activeCalls().get(0);
            }

            // The call status screen is opened for the other call unless that call is itself still
            // ringing. Incoming calls are passed with type 2 and outgoing calls with type 1.
            if (!(anotherCall.callInfo().isIncoming() && (anotherCall.state() == CallState.INITIAL))) {
                //
                // Bring up the call status screen unless the other call is still ringing.
                //
                Intent voipIntent = new Intent(this, VoipCallStatusActivity.class);
                if (anotherCall.callInfo().isIncoming()) {
                    voipIntent.putExtra("com.ixlevan.android.intent.extra.VOIP_CALL_TYPE", 2);
                    voipIntent.putExtra(WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO, anotherCall.getId());
                } else {
                    voipIntent.putExtra("com.ixlevan.android.intent.extra.VOIP_CALL_TYPE", 1);
                    voipIntent.putExtra("com.ixlevan.android.intent.extra.VOIP_OUTGOING_CALL_ID", anotherCall.getId());
                }

                voipIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(voipIntent);
            }

            final Intent intent = getIntent();
            if (intent != null) {
                // A launch that was not from history, with a VIEW action on a file or content URI,
                // sets a pending restart. onResume turns it into the import dialog.
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                    if (intent.getAction() != null) {
                        if (Intent.ACTION_VIEW.equals(intent.getAction())
                                && ("file".equals(intent.getScheme()) || "content".equals(intent.getScheme()))) {
                            appContext.setRestartPending(true);
                        }
                    }
                }
            }

        }

        //
        // Send broadcast to remove the finished one.
        //
        PhoneManager.removeCall(currentCall);
        // The call is removed before this broadcast, so the counts no longer include it.
        broadcastCallCount();

        moveTaskToBackIfNeeded();

        finish();
    }

    /**
     * Moves the task to the background only while the device reports an active call, which keeps
     * that call's screen in front. A refused move is only logged.
     */
    private void moveTaskToBackIfNeeded() {
        if (PhoneNumberUtils2.isInCall(this) && !moveTaskToBack(true)) {
            Logger3.error(TAG, "onBackPressed :moveTaskToBack() false");
        }
    }

    /**
     * Stops the ringtone for this call only. It is called on every exit path and on the volume
     * keys.
     */
    private void releaseCallNotification() {
        IncomingCallNotifier.getInstance().stopRingtone(currentCall);
    }

    protected void hangUpCall() {
        Logger3.verbose(TAG, "Hangup(): started");
        currentCall.hangUp();
        Logger3.verbose(TAG, "Hangup(): finished");
    }

    /**
     * Starts the status screen with action 1 before answering, so it is launched even if the
     * answer throws. Hold-and-answer passes 2 and hang-up-and-answer passes 3.
     */
    protected void answerAndClose() {
        Logger3.verbose(TAG, "Answer(): started");

        startCallStatusActivity(1);
        answerCall();
        finish();

        Logger3.verbose(TAG, "Answer(): finished");
    }

    protected void answerAndHoldAndClose() {
        Logger3.verbose(TAG, "AnswerAndHold(): started");

        startCallStatusActivity(2);
        answerAndHoldCall();
        finish();

        Logger3.verbose(TAG, "AnswerAndHold(): finished");
    }

    protected void answerAndHangupAndClose() {
        Logger3.verbose(TAG, "AnswerAndHangup(): started");

        startCallStatusActivity(3);
        answerAndHangupCall();
        finish();

        Logger3.verbose(TAG, "AnswerAndHangup(): finished");
    }

    /**
     * Without SIP headers the call is simply hung up. With a parsable header, the start-reply
     * control command goes to the user part of the From address. The ringtone stops in both cases.
     */
    protected void startReplyMessage() {
        Logger3.verbose(TAG, "StartReplyMessage(): started");
        if (currentCall != null) {
            if (currentCall.getPrcHeader() == null) {
                try {
                    currentCall.hangUp();
                } catch (Exception e) {
                    Logger3.errorWithStack(TAG, "StartReplyMessage call_hangup Failed", e);
                }
            } else {
                SipCredentials credential = new SipCredentialsSource(IxleVanApp.getAppContext());
                final String phrHeaders = currentCall.getPrcHeader();
                final SipMessageInput smi = SipMessageParser.parseSipMessage(phrHeaders);
                if (smi != null && smi.getHdr() != null) {
                    final SipMessageOutputSimple commandToSend = (SipMessageOutputSimple) com.lorsatec.parsers.sipmessage.SipMessage.prepareControlCallCommand(SipMessage.sf_CMD_ClientStartReply,
                            credential.getServer(), smi);
                    if (commandToSend != null) {
                        final String toAddress = com.lorsatec.parsers.sipmessage.SipMessage.prepareToAddress(smi.getHdr()
                                .getFrom());
                        if (toAddress.contains("sip:") && toAddress.contains("@")) {
                            final String destinationAddress = toAddress.substring(
                                    toAddress.indexOf("sip:") + "sip:".length(), toAddress.indexOf("@"));
                            currentCall.sendSipMessage(destinationAddress, commandToSend.toString(), new AsyncCommandResult());
                        }
                    }
                }
            }
        }
        releaseCallNotification();
        Logger3.verbose(TAG, "startReplyMessage(): finished");
    }

    /**
     * Sends the reply text as a control command. For calls that arrived through GCM, a 200 result
     * posts MSG_END_REPLY_MESSAGE, which hangs the call up. Other calls get a default result and
     * are not hung up here.
     */
    protected void endReplyMessage(String message) {
        Logger3.verbose(TAG, "EndReplyMessage(): started content=" + message);

        if (currentCall != null) {
            if (currentCall.getPrcHeader() == null) {
                try {
                    currentCall.hangUp();
                } catch (Exception e) {
                    Logger3.errorWithStack(TAG, "endReplyMessage call_hangup Failed", e);
                }
            } else {
                SipCredentials credential = new SipCredentialsSource(IxleVanApp.getAppContext());
                final String phrHeaders = currentCall.getPrcHeader();
                final SipMessageInput smi = SipMessageParser.parseSipMessage(phrHeaders);
                if (smi != null && smi.getHdr() != null) {
                    final SipMessageOutputReply commandToSend = (SipMessageOutputReply) com.lorsatec.parsers.sipmessage.SipMessage.prepareControlCallCommand(SipMessage.sf_CMD_ClientReply,
                            credential.getServer(), smi, message);
                    if (commandToSend != null) {
                        final String toAddress = com.lorsatec.parsers.sipmessage.SipMessage.prepareToAddress(smi.getHdr()
                                .getFrom());
                        if (toAddress.contains("sip:") && toAddress.contains("@")) {
                            final String destinationAddress = toAddress.substring(
                                    toAddress.indexOf("sip:") + "sip:".length(), toAddress.indexOf("@"));
                            AsyncCommandResult result = new AsyncCommandResult() {
                                @Override
                                public void onRemoteResult(int statusCode) {
                                    super.onRemoteResult(statusCode);
                                    Logger3.warn(TAG,
                                            String.format("reply with message sent code %d", statusCode));
                                    if (statusCode == 200) {
                                        sendUiMessage(MSG_END_REPLY_MESSAGE);
                                    }
                                }
                            };
                            if (currentCall.isCallFromGCM()) {
                                currentCall.sendSipMessage(destinationAddress, commandToSend.toString(), result);
                            } else {
                                currentCall.sendSipMessage(destinationAddress, commandToSend.toString(), new AsyncCommandResult());
                            }
                        }
                    }
                }
            }
        }
        releaseCallNotification();
        Logger3.verbose(TAG, "endReplyMessage(): finished");
    }

    /**
     * Request 1001 returns from the app settings screen. A still-missing microphone permission
     * shows the dialog again, and a granted one runs the pending notification answer. Result code
     * 100 with no sent content saves the custom reply text for the next reply.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            //check audio permission granted or not.
            if (this.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                //System Audio permission is not granted, show a custom dialog.
                showMicPermissionDialog();
            } else {
                performPendingActions();
            }
        }
        if (resultCode == 100 && data != null) {
            if (TextUtils.isEmpty(data.getStringExtra("voip_reply_message_content"))) {
                customReplyContent = data.getStringExtra("voip_reply_custom_message_saved_content");
            }
        }
    }

    /**
     * Logs which button was used. The type is "Single" or "Multiple", and the notification type is
     * "GCM" or "SIP" depending on how the call arrived. currentCall must not be null here.
     */
    private void reportIncomingCallEvent(String operations) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Type", getCallsType());
        params.put("Operations", operations);
        params.put("Notification Type", currentCall.isCallFromGCM() ? "GCM" : "SIP");
        params.put("GCM Toggle", "ON");
        Logger3.info(TAG, "Report call " + currentCall.getId() + " Incoming Call event to flurry " + params.toString());
        FlurryEvents.logEventWithProperties("Incoming Call", params);
    }

    /**
     * Refreshes the caller info, sends the start-reply command through the handler, marks the call
     * processed and silences it, then opens the reply screen with any saved custom text. Request
     * code 1000 brings its result to onActivityResult.
     */
    private final View.OnClickListener replyListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            sendUiMessage(VoipInCall.MSG_UPDATE_CALLER_INFO);
            sendUiMessage(VoipInCall.MSG_START_REPLY_MESSAGE);

            reportIncomingCallEvent("Reply With Message");

            Intent intent = new Intent();
            currentCall.callInfo().setProcessed(true);

            intent.setClass(VoipInCall.this, VoipReplyMessageActivity.class);

            intent.putExtra("voip_reply_custom_message_saved_content", customReplyContent);

            IncomingCallNotifier.getInstance().stopRingtone(currentCall);

            startActivityForResult(intent, 1000);
        }
    };

    /**
     * Rejecting sends the voicemail command or hangs up, then sends the dismiss broadcasts that a
     * back-button exit leaves out.
     */
    private final View.OnClickListener rejectListener = new View.OnClickListener() {
        @Override
        public void onClick(View paramView) {
            rejectCall();
            sendDismissBroadcasts();
        }
    };

    /**
     * Only the first click acts. It clears the timer through a broadcast, logs the event, sets
     * answering so the buttons disable on the next caller-info refresh, and posts the answer to
     * the handler.
     */
    private final View.OnClickListener answerListener = new View.OnClickListener() {
        @Override
        public void onClick(View paramView) {
            if (isAnswering()) {
                Logger3.verbose(TAG, "answering Listener : Processed already");
            } else {
                Intent deleteCallSoTimerMessage = new Intent("com.android.action.ACTION_SOTO_TIME_SERVICE");
                sendBroadcast(deleteCallSoTimerMessage);
                Logger3.verbose(TAG, "answering Listener : started");
                reportIncomingCallEvent("Answer Call");
                setAnswering(true);
                sendUiMessage(MSG_UPDATE_CALLER_INFO);
                sendUiMessage(MSG_ANSWER_CALL);
                Logger3.verbose(TAG, "answering Listener : started");
            }
        }
    };

    /**
     * Same guard and sequence as the answer listener, ending with the hold-and-answer message.
     */
    private final View.OnClickListener holdAnswerListener = new View.OnClickListener() {
        @Override
        public void onClick(View paramView) {
            if (isAnswering()) {
                Logger3.verbose(TAG, "answer And Hold Listener : Processed already");
            } else {
                Intent deleteCallSoTimerMessage = new Intent("com.android.action.ACTION_SOTO_TIME_SERVICE");
                sendBroadcast(deleteCallSoTimerMessage);
                Logger3.warn(TAG, "answer And Hold Listener : started");

                reportIncomingCallEvent("Hold Call And Answer");
                setAnswering(true);
                sendUiMessage(MSG_UPDATE_CALLER_INFO);
                sendUiMessage(MSG_ANSWER_AND_HOLD_CALL);
            }
        }
    };

    /**
     * Same guard and sequence as the answer listener, ending with the end-and-answer message.
     */
    private final View.OnClickListener hangupAnswerListener = new View.OnClickListener() {
        @Override
        public void onClick(View paramView) {
            if (isAnswering()) {
                Logger3.verbose(TAG, "answer And Hangup Listener : Processed already");
            } else {
                Intent deleteCallSoTimerMessage = new Intent("com.android.action.ACTION_SOTO_TIME_SERVICE");
                sendBroadcast(deleteCallSoTimerMessage);
                Logger3.verbose(TAG, "answer And Hangup Listener : started");

                reportIncomingCallEvent("End Call And Answer");
                setAnswering(true);
                sendUiMessage(MSG_UPDATE_CALLER_INFO);
                sendUiMessage(MSG_ANSWER_AND_HANGUP_CALL);
            }
        }
    };

    /**
     * Counts every call PhoneManager holds, including finished ones, so 1 gives "Single" and any
     * other size gives "Multiple".
     */
    private String getCallsType() {
        int size = PhoneManager.calls().size();
        return size == 1 ? "Single" : "Multiple";
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Call handling
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    private void startCallStatusActivity(int action) {
        Logger3.verbose(TAG, "startActivity(): action = " + action);
        Intent voipIntent = new Intent(getApplicationContext(), VoipCallStatusActivity.class);
        voipIntent.putExtra("com.ixlevan.android.intent.extra.VOIP_CALL_TYPE", 2);
        voipIntent.putExtra("com.ixlevan.android.intent.extra.VOIP_CALL_ACTION", action);
        voipIntent.putExtra(WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO, currentCall.getId());
        voipIntent.putExtra(WtlInstance.EXTRA_VOIP_INCOMING_CALL_NETWORK_TYPE, networkType);

        voipIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        getApplication().startActivity(voipIntent);
        Logger3.verbose(TAG, "startActivity(): activity VoipCallStatusActivity started");
    }

    /**
     * Calls in INITIAL incoming state with a larger id than this call are marked unprocessed again
     * after answering. Exceptions from answer are logged, and the caller still finishes the
     * screen.
     */
    private void answerCall() {
        Logger3.verbose(TAG, "callAnswer(): Starting");
        try {
            // If answer throws, the ringtone stop and the reset of the processed flags are
            // skipped, and only the error is logged.
            currentCall.answer();
            releaseCallNotification();

            for (TelephonyCall call : PhoneManager.calls()) {
                if (call.callInfo().isIncoming() && call.state() == CallState.INITIAL) {
                    if (call.getId() > currentCall.getId()) {
                        call.callInfo().setProcessed(false);
                    }
                }
            }
            Logger3.verbose(TAG, "callAnswer(): sent call_answer()");
        } catch (Exception e) {
            Logger3.errorWithStack(TAG, "callAnswer(): call_answer Failed", e);
        }
    }

    /**
     * Apart from a null check on currentCall, it follows the same steps as answerCall, including
     * resetting the processed flag on ringing incoming calls with a larger id.
     */
    private void answerAndHoldCall() {
        Logger3.verbose(TAG, "callAnswerAndHold(): Starting");
        TelephonyCall call = currentCall;
        try {
            if (call != null) {
                currentCall.answer();
                releaseCallNotification();

                for (TelephonyCall aCall : PhoneManager.calls()) {
                    if (aCall.callInfo().isIncoming() && aCall.state() == CallState.INITIAL) {
                        if (aCall.getId() > currentCall.getId()) {
                            aCall.callInfo().setProcessed(false);
                        }
                    }
                }
                Logger3.verbose(TAG, "callAnswerAndHold(): sent call_answer_and_hold()");
            }
        } catch (Exception e) {
            Logger3.errorWithStack(TAG, "callAnswerAndHold(): call_answer Failed", e);
        }
    }

    /**
     * Every other live call is hung up before this one is answered. A failure in any hang-up is
     * logged and the answer still goes ahead.
     */
    private void answerAndHangupCall() {
        Logger3.verbose(TAG, "callAnswerAndHangup(): Starting");
        TelephonyCall call = currentCall;
        try {
            if (call != null) {
                for (TelephonyCall aCall : PhoneManager.calls()) {
                    if (!aCall.equals(currentCall) && (aCall.state() != CallState.FINISHED) && (aCall.state() != CallState.TERMINATED)) {
                        try {
                            aCall.hangUp();
                        } catch (Exception e) {
                            Logger3.errorWithStack(TAG, "callAnswerAndHangup(): call_hangup Failed", e);
                        }
                    }
                }
                // This answer runs inside the outer try, so an exception here skips the ringtone
                // stop and is logged with the answer-failure message.
                currentCall.answer();

                releaseCallNotification();
                Logger3.verbose(TAG, "callAnswerAndHangup(): sent call_answer_and_hangup()");
            }
        } catch (Exception e) {
            Logger3.errorWithStack(TAG, "callAnswerAndHangup(): call_answer Failed", e);
        }
    }

    /**
     * Posts a caller-info refresh and a photo refresh, in that order, when there is a current
     * call.
     */
    private void refreshCallInfo() {
        if (currentCall != null) {
            sendUiMessage(MSG_UPDATE_CALLER_INFO);
            sendUiMessage(MSG_UPDATE_CALLER_PHOTO);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Call handling
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    private void sendUiMessage(int msg) {
        // Messages are handled on the handler's thread in posting order. After onDestroy, the
        // handler is null and the message is dropped.
        if (uiHandler != null) {
            Message.obtain(uiHandler, msg).sendToTarget();
        }
    }

    /**
     * Root of the view tree this activity set last. It is recycled when it is replaced and again
     * in onDestroy.
     */
    private ViewGroup contentViewGroup = null;

    @Override
    public void setContentView(int layoutId) {
        // Inflates with no parent and then uses the View overload, so the root is recorded and the
        // old tree is recycled.
        ViewGroup layout = (ViewGroup) LayoutInflater.from(this).inflate(layoutId, null);
        setContentView(layout);
    }

    @Override
    public void setContentView(View view) {
        // The new view is set before the old tree is released, so the window always has a content
        // view. Only then is the new root recorded.
        super.setContentView(view);

        releaseContentView();

        contentViewGroup = (ViewGroup) view;
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);

        releaseContentView();

        contentViewGroup = (ViewGroup) view;
    }

    /**
     * Clears the recorded root before recycling it, so a second call does nothing. Recycling then
     * starts from depth 0.
     */
    private void releaseContentView() {
        if (contentViewGroup != null) {
            ViewGroup content = contentViewGroup;
            contentViewGroup = null;
            recycleDepth = 0;
            recycleViews(content);

            System.gc();
        }
    }

    /**
     * Current recursion depth during recycleViews. Children are visited only while it is below
     * 256.
     */
    private int recycleDepth;

    /**
     * Children are cleared before their parent, so the whole tree is stripped from the leaves up.
     * Leaf views fail the ViewGroup cast, and that exception is swallowed so their own background
     * is still cleared. Past depth 256 no more children are visited.
     */
    private void recycleViews(View view) {
        if (view != null) {
            try {
                ViewGroup viewGroup = (ViewGroup) view;
                int count = viewGroup.getChildCount();

                for (int i = 0; i < count && 256 > recycleDepth; ++i) {
                    ++recycleDepth;
                    recycleViews(viewGroup.getChildAt(i));
                    --recycleDepth;
                }
            } catch (Throwable e) {
            }
            clearViewBackground(view);
        }
    }

    /**
     * Each step has its own try. The ImageView cast throws for other views and is ignored, so
     * every view has its background callback and background cleared, and image views also have
     * their image cleared.
     */
    private void clearViewBackground(View view) {
        if (view != null) {
            try {
                if (view.getBackground() != null) {
                    view.getBackground().setCallback(null);
                }
            } catch (Throwable e) {
            }

            try {
                view.setBackgroundDrawable(null);
            } catch (Throwable e) {
            }

            try {
                ImageView imageView = ((ImageView) view);
                imageView.setImageDrawable(null);
                imageView.setBackgroundDrawable(null);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Records a hardware-back dismissal before the default handling.
     */
    @Override
    public void onBackPressed() {
        registerListener(GoBackTracker.DismissMethod.HARDWARE_BACK);
        super.onBackPressed();
    }

    //MIC PERMISSIONS.
    private void showMicPermissionDialog() {
        // A dialog that cannot be cancelled. OK asks the system again while a rationale may still
        // be shown; otherwise it opens this app's settings page with request 1001, whose return is
        // handled in onActivityResult. Both buttons are logged.
        AlertDialog dialog = AppAlertDialog.createKeyBlockingBuilder(this)
                .setTitle(R.string.permission_denied_alert_title_microphone)
                .setMessage(String.format(getString(R.string.permission_denied_alert_content_microphone), getString(R.string.app_name)))
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                            //show system request permission dialog.
                            VoipInCall.this.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1001);
                        } else {
                            //jump to system setting to grant permission.
                            Intent permissionIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            permissionIntent.setData(Uri.parse("package:" + getPackageName()));
                            startActivityForResult(permissionIntent, 1001);
                        }
                        logCustomPermissionEvent("OK");
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logCustomPermissionEvent("Cancel");
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Logs the outcome of the system microphone dialog for incoming calls.
     */
    private void logRequestPermissionEvent(String action) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Permission", "Microphone");
        params.put("Action", action);
        params.put("Type", "Incoming Call");
        FlurryEvents.logEventWithProperties("Request System Permission Dialog", params);
    }

    /**
     * Logs which button of the custom microphone dialog was pressed.
     */
    private void logCustomPermissionEvent(String action) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Permission", "Microphone");
        params.put("Action", action);
        FlurryEvents.logEventWithProperties("Customized Permission Dialog", params);
    }

    /**
     * Runs only on API levels above 28 with the microphone granted. Each notification flag is
     * consumed once. The matching button is clicked only if it exists and is enabled, and a
     * disabled button still clears the flag.
     */
    private void performPendingActions() {
        if (Build.VERSION.SDK_INT > 28 && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED)
        {
            if (notificationAnswer && answerButton != null) {
                notificationAnswer = false;
                if (answerButton.isEnabled()) {
                    Logger3.verbose(TAG, "mIsNotificationAnswerAction = true");
                    answerButton.performClick();
                }
            }

            if (notificationMultipleAnswer && holdAndAnswerButton != null) {
                notificationMultipleAnswer = false;
                if (holdAndAnswerButton.isEnabled()) {
                    Logger3.verbose(TAG, "mIsNotificationMultipleCallAction = true");
                    holdAndAnswerButton.performClick();
                }
            }
        }
    }

    /**
     * Acts only for this call's id while the call is still ringing (INITIAL). It then sends the
     * dismiss broadcasts and finishes through the handler.
     */
    private class DismissCallReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger3.warn(TAG, "DismissCallReceiver onReceive()");
            final String action = intent.getAction();
            if (WtlInstance.ACTION_VOIP_DISMISS_INCOMING_CALL.equals(action)) {
                final long incomingCallInfoId = intent.getLongExtra(WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO, -1);
                if (currentCall == null) {
                    return;
                }
                long currentCallId = currentCall.getId();
                if (currentCallId == incomingCallInfoId && currentCall.state() == CallState.INITIAL) {
                    sendDismissBroadcasts();
                    sendUiMessage(MSG_ACTIVITY_FINISH);
                }
            }
        }
    }

    /**
     * Redisplays the large profile image when a profile image update arrives, if the photo view
     * exists.
     */
    private class ProfileImageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals("com.ixlevan.android.intent.action.ACTION_PROFILE_EXTENSION_IMAGE_UPDATED", intent.getAction())) {
                if (callerPhotoView != null) {
                    ProfileImageOperator.displayImageBySize(callerPhotoView, callerInfo.getProfileImage(), callerInfo.getExtMailboxId(),
                            RestRequestDownloadExtensionProfileImage.PicSize.LARGE, avatarSize, avatarSize);
                }
            }
        }
    }

    /**
     * This class handles intent from notification with message
     */
    private class ReplyWithMessageReceiver extends BroadcastReceiver {

        /**
         * The reply content may be null when the extra is missing. It is passed on to
         * endReplyMessage as it is.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger3.warn(TAG, "ReplyWithMessageReceiver onReceive()");
            String replyContent = intent.getStringExtra("voip_reply_message_content");
            endReplyMessage(replyContent);
        }
    }

    /**
     * We have to monitor the state changes of phone call to be able to disable the control buttons on the
     * incoming call screen if a call is already in progress
     */
    private class PhoneStateReceiver extends BroadcastReceiver {

        /**
         * Recomputes controlsEnabled from the cellular call state on every broadcast, and posts a
         * button refresh to the main thread.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (telephonyManager != null) {
                setControlsEnabled(TelephonyManager.CALL_STATE_OFFHOOK != telephonyManager.getCallState());
                sendUiMessage(MSG_UPDATE_CONTROLS);
            }
        }
    }

    /**
     * Holds the activity through a soft reference so pending messages do not keep it reachable.
     */
    private final static class UiHandler extends Handler {

        private final SoftReference<VoipInCall> activityRef;

        public UiHandler(VoipInCall activity) {
            activityRef = new SoftReference<VoipInCall>(activity);
        }

        /**
         * Messages are ignored once the activity is gone or finishing. An answer path that has
         * already called finish therefore drops any later queued actions.
         */
        public void handleMessage(Message msg) {
            VoipInCall activity = activityRef.get();
            if ((activity != null) && !activity.isFinishing()) {
                // The finish sequence stops the ringtone, sends dismiss broadcasts unless back was
                // pressed, notifies CallLogPollPolicy, moves the task back while another call is
                // live, and finishes.
                if (msg.what == MSG_ACTIVITY_FINISH) {
                    Logger3.warn(TAG, "Activity is finished:mIsFinishByBackButton="
                            + activity.finishedByBackButton);
                    activity.releaseCallNotification();
                    //
                    // User pressed back button so don't send the "dismiss" broadcast
                    //
                    if (activity.finishedByBackButton == false) {
                        activity.sendDismissBroadcasts();
                    }
                    CallLogPollPolicy.getInstance(activity).handleEvent(activity, 2);
                    //
                    // Send task to background if the call is still in progress.
                    //
                    activity.moveTaskToBackIfNeeded();

                    //
                    // Finish this activity
                    //
                    activity.finish();
                } else if (msg.what == MSG_UPDATE_CALLER_INFO) {
                    activity.updateCallerInfo();
                } else if (msg.what == MSG_UPDATE_CONTROLS) {
                    activity.updateAnswerButtons();
                } else if (msg.what == MSG_UPDATE_CALLER_PHOTO) {
                    activity.updateCallerPhoto();
                } else if ((msg.what == MSG_REJECT_CALL) || (msg.what == MSG_IGNORE_CALL)) {
                    activity.rejectCall();
                } else if (msg.what == MSG_ANSWER_CALL) {
                    activity.answerAndClose();
                } else if (msg.what == MSG_ANSWER_AND_HOLD_CALL) {
                    activity.answerAndHoldAndClose();
                } else if (msg.what == MSG_ANSWER_AND_HANGUP_CALL) {
                    activity.answerAndHangupAndClose();
                } else if (msg.what == MSG_REFRESH_CALL_INFO) {
                    activity.refreshCallInfo();
                } else if (msg.what == MSG_START_REPLY_MESSAGE) {
                    activity.startReplyMessage();
                } else if (msg.what == MSG_END_REPLY_MESSAGE) {
                    // Sent only after a reply message to a GCM call returns 200. The call is hung
                    // up but the screen stays until the call's finish callback closes it.
                    activity.hangUpCall();
                }
            }
        }
    }
}
