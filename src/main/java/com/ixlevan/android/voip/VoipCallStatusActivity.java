/*
 * Runs the in-call screen for VoIP calls: it takes the call named by the launching intent (type 1
 * outgoing, type 2 incoming), subscribes to its events, holds the other live calls, places the
 * call or registers first, and keeps buttons, name, avatar, timer and quality icon in step with
 * call and audio state. Telephony callbacks come back through runOnUiThread or handler messages:
 * activityHandler2 refreshes the UI, activityHandler finishes the screen after a delay,
 * flagResetHandler clears short-lived flags and activityHandler3 shows blocking prompts. Shared
 * state is currentCall, the per-call-id CallNameResolver map and per-call recording flags;
 * onCreate builds the handlers and views the rest use.
 */
package com.ixlevan.android.voip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lorsatec.android.activity.ActivityCallback;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.utils.media.AudioState;
import com.lorsatec.android.utils.media.RCMediaManager;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.utils.CallLogPollPolicy;
import com.ixlevan.android.utils.ui.widget.ActiveCallKeyPadView;
import com.ixlevan.android.utils.ui.widget.ScreenLockerLayout;
import com.ixlevan.android.utils.ui.widget.UiTransformer;
import com.ixlevan.android.wtl.support.CallNameResolver;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.utils.PhoneStateChangedReceiver;
import java.lang.ref.SoftReference;
import java.util.HashSet;
import android.widget.Toast;
import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.sip.result.SipOperationResult;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.contacts.ContactSelectorActivity;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.ringout.RingOutCall;
import com.ixlevan.android.ringout.CallValidator;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.wtl.support.NetworkChangeReceiver;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.internal.RcRegistrationManager;
import android.os.Bundle;
import com.lorsatec.android.restapi.colleation.CollectionAPIRest;
import com.lorsatec.android.sip.result.SipErrorCodes;
import com.lorsatec.android.utils.DialogHelper;
import com.ixlevan.android.R;
import com.ixlevan.android.RcmStatusNotification;
import com.ixlevan.android.contacts.device.ContactManager;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.parklocations.ParkLocation;
import com.ixlevan.android.parklocations.ParkLocationStore;
import com.ixlevan.android.utils.RCMService;
import com.ixlevan.android.wtl.support.BeepGenerator;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.TelephonyCallback;
import com.ixlevan.wtl.service.command.AsyncCommandResult;
import com.ixlevan.android.service.clientInfo.NetworkQualityDetectionHelper;
import com.ixlevan.android.wtl.support.HttpRegistrationManager;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.AccountAuthority;
import com.ixlevan.wtl.client.RegistrationManager;
import com.ixlevan.wtl.utils.AccountManagment;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.WindowManager;
import com.ixlevan.android.utils.DeviceUtils;
import android.view.Gravity;
import android.view.accessibility.AccessibilityEvent;
import com.ixlevan.android.parklocations.ParkLocationsActivity;
import com.ixlevan.android.utils.PhoneNumberUtils2;
import android.content.res.Configuration;
import android.view.KeyEvent;
import com.lorsatec.android.logging.ReleaseLogger;
import com.ixlevan.android.encryption.InMemoryPreferences;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.phoneparser.PhoneParser;
import com.ixlevan.webrtc.DigitalSoundProcessing;
import com.ixlevan.wtl.client.media.MediaSettings;
import com.ixlevan.wtl.internal.NetworkQualityReport;
import java.util.HashMap;
import com.lorsatec.android.restapi.callflip.RestCallFlip;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.parklocations.PagingGroupListActivity;
import java.util.List;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.TypedValue;
import com.lorsatec.parsers.sipmessage.SipMessageInput;
import com.ixlevan.android.phone.PhoneFormatter;
import com.ixlevan.android.rcfragments.RingOutFragment;
import com.ixlevan.android.utils.FeatureUtils;
import com.ixlevan.android.wtl.support.SipMessageParser;
import com.lorsatec.android.logging.Logger2;
import android.view.LayoutInflater;
import com.lorsatec.android.restapi.avatars.RestRequestDownloadExtensionProfileImage;
import com.ixlevan.android.EnvConfig;
import com.ixlevan.android.profile.ProfileImageInfo;
import com.ixlevan.android.profile.ProfileImageOperator;
import com.ixlevan.android.profile.ProfileImageSyncService;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import java.util.ArrayList;

public class VoipCallStatusActivity extends SwipeBackActivity implements ActivityCallback {
    /**
     * Process-wide flag: onCreate and onDestroy clear it, while hangUpActiveCalls, hangUpAllCalls
     * and sendCancelMessage set it just before a blocking VoIP prompt is queued on
     * activityHandler3.
     */
    public static boolean inCallScreenVisible;

    /**
     * Message codes handled by CallStatusHandler: 2 finishes the screen once finishWithDelay's
     * delay has passed, while 3 and 4 carry a call id in obj and clear that call's start or end
     * recording flag respectively.
     */
    private static final int MSG_FINISH_ACTIVITY = 2;
    private static final int MSG_SET_START_RECORDING = 3;
    private static final int MSG_SET_END_RECORDING = 4;

    /**
     * Values carried in arg1 (not what) of FlagResetHandler messages; each one selects which
     * short-lived flag is cleared four seconds after the code that raised it queued the message.
     */
    private static final int MSG_RESET_FIRST_FLAG = 11;
    private static final int MSG_RESET_AUDIO_SOURCE_FLAG = 12;
    private static final int MSG_RESET_CALL_ACTIVATED_FLAG = 13;
    private static final int MSG_RESET_CALL_ENDED_FLAG = 14;

    /**
     * Handler for delayed finishing and for the end of the recording guard periods; built in
     * onCreate and set to null in onDestroy, so it is only usable between those two calls.
     */
    private CallStatusHandler activityHandler;
    /**
     * Screen-bright wake lock taken during creation by acquireWakeLockAndLocker and released,
     * together with the proximity locker, by releaseWakeLockAndLocker in onDestroy.
     */
    private PowerManager.WakeLock wakeLock;
    private IxleVanApp app;
    /**
     * Route layout chosen last by updateSpeakerButton: 0 and 1 make the speaker button's click
     * toggle the speaker, 2 opens the AudioSourceDialog on phones (on tablets it toggles
     * Bluetooth), and 3 toggles Bluetooth.
     */
    private int audioRouteIndex;
    /**
     * Set true by the constructor and again in onCreate; it gates every update of the record,
     * park, transfer and flip buttons in updateControls and initCallButtons.
     */
    private boolean autoDial;
    /**
     * Set by onParkDialogResult after a public park so the end-call listener sends a completion
     * carrying 5 instead of 1, which handleCompletion turns into an immediate finish rather than a
     * 1.5 s delay.
     */
    private boolean autoDismissOnPark;
    /**
     * Set when the user presses end call; the next network-quality message (code 3 or 4) on
     * activityHandler3 then only clears this flag instead of showing the warning dialog for a call
     * already hung up.
     */
    private boolean initialized;
    private boolean finishRequested;
    /**
     * Per-call-id flag read through getStartRecordingState: it turns true when a recording is
     * turned off and is cleared by message 3 eight seconds later; while it is true, park and flip
     * show a warning instead of acting.
     */
    private LongSparseArray<Boolean> callStates;
    /**
     * Per-call-id flag read through getEndRecordingState despite the field's name: it turns true
     * when a recording is started and is cleared by message 4 five seconds later; park and flip
     * refuse during that window.
     */
    private LongSparseArray<Boolean> callMuted;
    /**
     * Ids of calls whose transfer request went out less than two seconds ago; updateControls keeps
     * the transfer and carrier-switch buttons disabled for them, and TransferTimeoutTask removes
     * the id when it runs.
     */
    private HashSet<Long> pendingTransferIds;
    private LongSparseArray<CallNameResolver> callNameResolvers;

    /**
     * The switch-to-carrier prompt while it is open; callStartTime holds the id of the call it was
     * opened for, so dismissStaleDialog can close it once a different call becomes current.
     */
    private Dialog carrierDialog;
    // ui controls
    private Chronometer callTimer;
    /**
     * Banner above the avatar that CallInfoTask fills with the single held caller's name, or with
     * a multi-call label and arrow when two or more calls are held.
     */
    private TextView callInfoText;
    private TextView firstLineText;
    private TextView secondLineText;
    private TextView thirdLineText;
    private TextView fourthLineText;
    private View activeCallLayout;
    private View callInfoView;
    private ViewGroup contentContainer;
    private ScreenLockerLayout lockerOverlay;
    private ActiveCallKeyPadView muteButton;
    private ActiveCallKeyPadView addCallButton;
    private ActiveCallKeyPadView transferButton;
    private ActiveCallKeyPadView endCallButton;
    private ActiveCallKeyPadView speakerButton;
    /**
     * Alias of switchCallButton, set in initCallButtons; tapping it opens the switch-to-carrier
     * confirmation, and updateControls and updateKeypadForTone manage its enabled state.
     */
    private ActiveCallKeyPadView keyPadExtra;
    private ActiveCallKeyPadView flipButton;
    private ActiveCallKeyPadView recordButton;
    /**
     * Shown in place of the end-call button once the current call is flipped; its click ends the
     * call like end call does and then shows the flip toast.
     */
    private ActiveCallKeyPadView completeCallButton;
    private ActiveCallKeyPadView parkButton;
    private ActiveCallKeyPadView holdButton;
    private ActiveCallKeyPadView dialpadButton;
    private LinearLayout actionButtonsLayout;

    private CallDialpad dialpad;
    /* Avatar */
    private int avatarHeight;
    private ImageView backgroundImage;
    private ImageView avatarImage;
    private ImageView qualityImage;
    private ImageView statusIcon;
    private SimpleDraweeView avatarView;

    /**
     * Orientation the layout was last built for; onRestart and onConfigurationChanged compare
     * against it and call initScreen only when the orientation has actually changed.
     */
    private int callInfoIndex;

    /* activity handler */
    private ActivityHandler activityHandler2;
    /**
     * Built lazily on the main thread the first time a recording, flip or park result needs it; it
     * reads result bundles and redraws buttons or shows the error dialog they name.
     */
    private ActiveCallHandler activeCallHandler;
    /**
     * Created in the constructor and handles prompt codes 0 to 4: VoIP blocked, VoIP unavailable,
     * VoIP over WWAN disabled, and the two network-quality warnings; messages arriving while
     * finishing are dropped.
     */
    private Handler activityHandler3;
    private FlagResetHandler flagResetHandler;

    /**
     * the call
     */
    private TelephonyCall currentCall;

    /**
     * Park location key from the intent when this call picks up a parked call; startCall then uses
     * pickupFromParkLocation with that location's call id and tags instead of a plain invite.
     */
    String parkLocation;
    /**
     * PARK_EXT_ID chosen in the park-location screen; park() and the park result callback look the
     * ParkLocation up in ParkLocationStore by this key.
     */
    private String callIdentifier;
    /**
     * Set when the call switches over another call; startCall then uses callSwitchOver with this
     * parameter's call id and dialog tags instead of a plain invite.
     */
    RingOutAgent.SwitchCallParam switchCallParam;
    /**
     * Display name of the far party, falling back to toNumber when no name is known; it is
     * refreshed each time the current call changes and replaced by a bound contact name when one
     * is found.
     */
    private String toName;
    /**
     * Far party's number: the dialed number for outgoing calls (with any park marker removed when
     * taken from the call) and the from number for incoming ones.
     */
    String toNumber;
    /**
     * Country id string passed along with every invite, park pickup or switch-over that startCall
     * sends.
     */
    String countryId;
    String dialedNumber;
    String dialedName;
    /**
     * Outbound caller id from the intent's CALL_CALLER_ID extra, or the call's SIP call id when
     * the intent does not carry that extra.
     */
    String callerId;
    private AudioSourceDialog audioSourceDialog;
    private ContactPhotoLoader contactPhotoLoader;
    private UiTransformer uiTransformer;
    private ProfileImageReceiver profileImageReceiver;

    /**
     * Single dialog slot shared by prompt codes 0, 1 and 2; once built it is only reshown, so
     * whichever of those prompts came first is the one that appears again.
     */
    private AlertDialog promptDialog;
    /**
     * Network-quality warning dialog for codes 3 and 4; each of its buttons dismisses it and sets
     * this field back to null so the next warning builds a fresh one.
     */
    private AlertDialog alertDialog;
    /**
     * Call-control error dialog created by createAlertDialog; cleanupCallState dismisses and
     * forgets it once the call named by transferCallId no longer exists, and its OK button clears
     * it too.
     */
    private Dialog activeDialog;

    private int callType;
    private final View.OnClickListener muteClickListener;
    private final View.OnClickListener transferClickListener;
    private final View.OnClickListener endCallClickListener;
    private final View.OnClickListener completeCallClickListener;
    /**
     * Set when a successful park leaves only one call; the delayed finish (message 2) is then
     * skipped and the park dialog's OK finishes the screen instead.
     */
    private boolean callEnded;
    /**
     * Quality level saved when the user holds the call; it is shown again on unhold and restored
     * into activeCallCount while the call stays held.
     */
    private int lastEvent;
    /**
     * Latest audio route snapshot from the media manager; it stays null until one arrives, which
     * keeps the speaker button disabled in updateSpeakerButton.
     */
    private AudioState audioState = null;
    /**
     * True after the first audio route has been reported to analytics; later route updates are
     * reported only when the route label actually changes.
     */
    private boolean audioRouteShown = false;

    /**
     * Park result dialog; the park dialog methods skip building a new one while it is showing, and
     * onNewIntent dismisses it and clears callEnded.
     */
    private Dialog confirmDialog;

    private boolean firstFocusDone = false;
    /**
     * Network type extra that came with an incoming call; reportGcmSipNotification sends it along
     * with the notification timing report.
     */
    private String incomingNetworkType;

    /**
     * Holds the last voice quality level from message 1011 (its arg1), starting at 3, the top
     * level; held calls restore it from lastEvent.
     */
    private int activeCallCount;

    private boolean screenActive = false;

    private PhoneStateChangedReceiver.OnPhoneStateListener phoneStateListener;

    private final DialogInterface.OnCancelListener cancelListener;
    private CallInfoTask activeCallTracker;
    private RCMediaManager mediaManager;
    private RCMediaManager.AudioRouteChangedCallback audioRouteCallback;
    /**
     * Despite the name, holds the id of the call the carrier dialog was opened for, or -1 when no
     * such dialog is open.
     */
    private long callStartTime;
    /**
     * Call id carried in obj by the last control-error message (1013); TransferTimeoutTask does
     * not hang up the call whose id matches this value.
     */
    private long transferCallId;
    private long lastClickTime;
    /**
     * Time of the last hold tap, used by the hold button to ignore taps that come within 500 ms of
     * the previous one.
     */
    private long lastHoldClickTime;
    private long lastRecordClickTime;
    private long lastFlipClickTime;
    private TelephonyManager telephonyManager;

    /**
     * updateCallTimer's tick counter and toggle: the first three ticks of a talking call show the
     * top quality level, after which the real level is redrawn only on ticks where the toggle is
     * true.
     */
    private boolean blinkToggle;
    private int blinkCount;
    /**
     * Holds the intent's TRY_NETWORK_QUALITY_DETECTION_AGAIN flag for outgoing calls started in
     * onCreate; when true and detection is enabled, NetworkQualityTask decides how the call
     * proceeds.
     */
    private boolean audioRouteLocked;
    /**
     * Short-lived flags, each cleared by FlagResetHandler four seconds after being set: while
     * firstFlag, audioSourceOpened or callActivated is set, quality messages (1011) are ignored;
     * while callEnded2 is set they show the top level.
     */
    private boolean firstFlag;
    private boolean audioSourceOpened;
    private boolean callActivated;
    private boolean callEnded2;
    /**
     * Set when a blocking VoIP prompt is about to show; finishWithDelay then does not finish, and
     * the three check methods refuse to raise a second prompt.
     */
    private boolean isCallInProgress;
    /**
     * Whether the in-call dialpad replaces the button grid; changed through setKeyPadSelected or
     * directly before a call to updateCallControls, which applies it.
     */
    private boolean keypadVisible = false;
    private boolean isCallback;
    /**
     * True while a tone plays and the call buttons' enabled states are saved in buttonStates;
     * updateKeypadForTone restores them and clears it when the tone stops, and the end-call paths
     * clear it too.
     */
    private boolean callEnding;
    /**
     * Keeps ActiveCallHandler from stacking error dialogs: showErrorDialog sets it and the
     * dialog's OK button clears it.
     */
    private boolean errorDialogShown;
    /**
     * True from a stop-recording tap until the stopcallrecord result arrives; a start tap in that
     * window shows the cannot-start dialog instead.
     */
    private boolean isLoading;

    /**
     * True from the flip tap until the screen resumes or the flip list returns data; while true,
     * cleanupCallState broadcasts that the flip finished.
     */
    private boolean flipInProgress;
    /**
     * Makes updateControls send the ignore-incoming-call broadcast only once for a flipped call.
     */
    private boolean flipHandled;
    /**
     * Saved enabled states of flip, hold, park, record, transfer and keyPadExtra, in that order,
     * taken once when a tone starts and restored when it stops.
     */
    private boolean[] buttonStates;
    public static boolean isForeground;
    /**
     * Id of the call being transferred, from the transfer tap until the contact picker returns;
     * cleanupCallState broadcasts once that call is gone and resets it to 0.
     */
    private long callerId2;
    /**
     * Text of the flip toast, built from the flip list result, or filled from preferences by
     * getFlipToastText when the complete-call button is tapped without one.
     */
    private String flipToastText;
    private TextView topText;
    private View activeCallView;
    private boolean isPaused = false;
    private boolean isStopped = false;
    private final int settingsRequestCode;
    private LongSparseArray<Boolean> holdStates;
    private HashSet<Long> endedCallIds;
    private int lastCallCount;
    private boolean isOnConference;
    private boolean isConferenceCallOngoing;
    private boolean[] settingsEnabled;
    /**
     * Pending network-quality check; applyNetworkQualityReport acts only while this is non-null,
     * the end-call button cancels it, and each warning dialog button sets it back to null.
     */
    private NetworkQualityTask networkQualityTask;
    String callerName;
    /**
     * Per-call-id name resolver; entries are made when a call is first seen and read for names,
     * avatars, the held-call list and the statistics posted on finish.
     */
    private LongSparseArray<CallNameResolver> contactInfoMap;
    private RCMediaManager.AudioRouteChangedCallback audioRouteChangedCallback;
    private Dialog parkingDialog;
    private Dialog progressDialog;
    /**
     * Despite the name, holds the id of the call the dialpad was opened for, or -1 once the hide
     * button was used; resetCallUi keeps the dialpad open only while this matches the current
     * call.
     */
    private long holdStartTime;
    private long recordStartTime;
    private boolean activityDestroyed;
    private boolean hideCallTimer;
    private boolean muted;

    private static final String TAG = "[RC]VoipCallStatusActivity";
    private TextView durationLabel;
    /**
     * Proximity-driven screen locker, created only on phones; lockScreen and unlockScreen do
     * nothing while it is null, as on tablets or after onDestroy.
     */
    private ProximityUtils screenLockManager;

    private static final int REMOVE_SPEAKER_VIEW = 2;
    private static final int START_RECORDING_MINIMUM_VIEW = 3;
    private static final int END_RECORDING_MINIMUM_VIEW = 4;

    private static final int FIRST_FLAG = 11;
    private static final int AUDIO_SOURCE_HOLD = 12;
    private static final int CALL_ACTIVATED_FLAG = 13;
    private static final int CALL_ENDED_FLAG = 14;

    public static boolean isRunning;

    /**
     * Same TRY_NETWORK_QUALITY_DETECTION_AGAIN intent flag as audioRouteLocked, but read for
     * outgoing calls that arrive through onNewIntent.
     */
    private boolean retryNetworkQualityDetection;

    // true when no call other than the current one is still active
    private boolean noOtherActiveCalls;

    private boolean awaitingConfirmation;
    /**
     * Call duration text; updateSignalQuality and updateCallControls compare its gravity with
     * CENTER to decide whether the quality icon may show.
     */
    private TextView durationText;
    /**
     * Large name line; setContactName writes the display name here despite the field's name, and
     * the VBR status replaces it when that log setting is on.
     */
    private TextView callerNumberView;
    /**
     * ContactPhotoLoader that updateAvatar uses to load the device contact photo into the avatar;
     * released and set to null in onDestroy.
     */
    private ContactPhotoLoader audioRouteController;
    private boolean audioRouteDebug = false;
    private ViewGroup buttonContainer;
    private TextView statusText;
    private ImageView secureIndicator;
    private boolean pendingRefresh = false;
    /**
     * Feature flag read in initScreen; when false, the record, park, transfer and flip buttons get
     * no click listeners.
     */
    private boolean advancedFeaturesEnabled;
    private boolean allCallsHeld;
    private boolean recordPending;
    /**
     * Zero, or the time in milliseconds when quality first fell to level 1 or below;
     * handleCallStateChange queues its delayed message only while this is zero.
     */
    private long callStartTime2;

    private boolean stateFlag = false;


    private boolean focusHandled = false;
    private View topInfoLayout;
    private boolean ringOutRequested = false;
	public static boolean inForeground;
	private ActiveCallKeyPadView switchCallButton;
	private boolean ringOutPending = false;

    /**
     * Public codes; sf_start_recording (3) and sf_stop_recording (4) are what NetworkQualityTask
     * sends to activityHandler3, where 3 opens the two-button and 4 the three-button network
     * warning.
     */
    public static final int sf_finish_activity = 2;
    public static final int sf_start_recording = 3;
    public static final int sf_stop_recording = 4;

    private ImageView callBackground;

    /**
     * Registered in onCreate and unregistered in onDestroy; redraws the avatar when an extension
     * profile image has been updated, including one that updateAvatar queued for download.
     */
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
     * Reaches the activity through a SoftReference; when the reference has been cleared, any
     * message that arrives is dropped without effect.
     */
    private static class CallStatusHandler extends Handler {
        private final SoftReference<VoipCallStatusActivity> activityRef;

        public CallStatusHandler(VoipCallStatusActivity activity) {
            this.activityRef = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final VoipCallStatusActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                // Finishes unless already finishing; CallLogPollPolicy gets event 2 first, and the
                // finish itself is skipped while a successful park of the last call waits for its
                // dialog (callEnded).
                case MSG_FINISH_ACTIVITY:
                    if (!activity.isFinishing()) {
                        CallLogPollPolicy.getInstance(activity)
                                .handleEvent(activity, 2);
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
                case MSG_SET_START_RECORDING:
                    // obj is the call id that sendDelayedMessage boxed as a Long; passing false
                    // ends the recording guard period for that call.
                    final long callIdStart = (Long) msg.obj;
                    activity.setStartRecordingState(callIdStart, false);
                    break;
                case MSG_SET_END_RECORDING:
                    final long callIdEnd = (Long) msg.obj;
                    activity.setEndRecordingState(callIdEnd, false);
                    break;
                default:
                    break;
            }
        }
    }

    /* Resets one-shot flags; the flag is chosen by arg1. */
    private static class FlagResetHandler extends Handler {
        private final SoftReference<VoipCallStatusActivity> activityRef;

        public FlagResetHandler(VoipCallStatusActivity activity) {
            this.activityRef = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final VoipCallStatusActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Switches on arg1, not what: the what values 110, 120, 130 and 140 only let each
            // caller remove its own pending reset before queuing a new one.
            switch (msg.arg1) {
                case MSG_RESET_FIRST_FLAG:
                    activity.firstFlag = false;
                    break;

                case MSG_RESET_AUDIO_SOURCE_FLAG:
                    activity.audioSourceOpened = false;
                    break;

                case MSG_RESET_CALL_ACTIVATED_FLAG:
                    activity.callActivated = false;
                    break;

                case MSG_RESET_CALL_ENDED_FLAG:
                    activity.callEnded2 = false;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Posted two seconds after a transfer request; it clears the call from pendingTransferIds and,
     * unless a control-error message named this call in transferCallId, hangs the call up if it
     * still exists.
     */
    private class TransferTimeoutTask implements Runnable {
        long callId;

        TransferTimeoutTask(long callId) {
            this.callId = callId;
        }

        @Override
        public void run() {
            pendingTransferIds.remove(callId);
            if (transferCallId != callId) {
                TelephonyCall call = PhoneManager.getTelephonyCallById(callId);
                if (call != null) {

                    // Counted before hangUp: when this was the only active call, a completion
                    // result goes through sendCallInfo, which handleCompletion turns into a
                    // delayed finish of the screen.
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

	/**
	 * Created on the main thread and reads its message bundle: sip_command_type 'recording'
	 * redraws the record button, 'flip' with button_pressed_status false undoes the flip UI, and
	 * non-zero error ids show one error dialog.
	 */
	private final class ActiveCallHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			String commandType = msg.getData().getString("sip_command_type");
			boolean isLastPressed = msg.getData().getBoolean("button_pressed_status");

			// Shows Stop only while media reports recording and the call is not on hold, the same
			// rule updateControls uses for the record button.
			boolean needToResetRecord = false;
			if ("recording".equals(commandType)) {
				Logger3.info("[RC]VoipCallStatusActivity", "Recording handleMessage: media is in recording status " + (currentCall.getMedia().isRecording()));
				if (currentCall.getMedia().isRecording() && !currentCall.getMedia().isHold()) {
					needToResetRecord = true;
				}

				recordButton.setText(needToResetRecord ? R.string.voip_call_button_text_stop : R.string.voip_call_button_text_record);
				recordButton.setSelected(needToResetRecord);
				setButtonDrawable(recordButton, needToResetRecord ? R.drawable.active_call_stop_record : R.drawable.active_call_record);
			}
			else if ("flip".equals(commandType) && !isLastPressed) {
				endCallButton.setVisibility(View.VISIBLE);
				completeCallButton.setVisibility(View.GONE);
				currentCall.callInfo().setFlipped(false);
				transferButton.setEnabled(true);
				flipButton.setEnabled(true);
				sendUiMessage(1000, 0, 0L);
			}

			Bundle bundle = msg.getData();
			int errorTitle = bundle.getInt("sip_error_title");
			int errorMessage = bundle.getInt("sip_error_message");

			// Both ids must be non-zero, since Bundle.getInt returns 0 for a missing key; a
			// successful result sets neither, so nothing is shown.
			if (!isFinishing() && errorTitle != 0 && errorMessage != 0 && !errorDialogShown) {
				showErrorDialog(VoipCallStatusActivity.this, errorTitle, errorMessage);
			}
		}
	}

    /**
     * Main UI message pump, also holding the activity through a SoftReference: 1000 refreshes
     * controls, 1001 completes, 1002 updates call state, 1007 syncs, 1010 audio route, 1011
     * quality, 1013 control error, 1102 timer tick, 1105 and 1106 lock and unlock.
     */
    private static final class ActivityHandler extends Handler {
        private final SoftReference<VoipCallStatusActivity> activityReference;

        public ActivityHandler(VoipCallStatusActivity activity) {
            this.activityReference = new SoftReference<VoipCallStatusActivity>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            VoipCallStatusActivity activity = this.activityReference.get();
            if (activity != null) {
                if (message.what == 1000) {
                    Logger3.info(TAG, "UIMessageHandler sf_update_controls");
                    activity.updateControls((SipOperationResult) null, false);
                } else if (message.what == 1007) {
                    activity.handleSyncCallState(message);
                } else if (message.what == 1001) {
                    SipOperationResult result = (SipOperationResult) message.obj;
                    Logger3.verbose(TAG, " UIMessageHandler sf_completion info : " + result);
                    // A null result is ignored here, so a completion message without a result
                    // never finishes the screen through this path.
                    if (result != null) {
                        activity.handleCompletion(result);
                    }
                } else if (message.what == 1002) {
                    Logger3.verbose(TAG, " UIMessageHandler sf_update_call_state");
                    activity.updateCurrentCallState();
                } else if (message.what == 1102) {
                    Logger3.verbose(TAG, " UIMessageHandler sf_update_duration");
                    // updateCallTimer re-posts 1102 itself, so a single 1102 message keeps a
                    // once-a-second loop running until something removes it.
                    activity.updateCallTimer();
                    activity.updateKeypadForTone();
                } else if (message.what == 1105) {
                    Logger3.info(TAG, " UIMessageHandler sf_lock_screen");
                    activity.lockScreen(4);
                } else if (message.what == 1106) {
                    Logger3.info(TAG, " UIMessageHandler sf_unlock_screen");
                    activity.unlockScreen(4);
                } else if (message.what == 1010) {
                    if (message.obj != null) {
                        activity.handleAudioUpdate(message);
                    }
                } else if (message.what == 1011) {
                    Logger3.info(TAG, " UIMessageHandler sf_update_quality level:" + message.arg1);
                    activity.handleCallStateChange(message);
                } else if (message.what == 1013) {
                    Logger3.error(TAG, " UIMessageHandler()--Call operation failed. Operation Type: " + message.arg1);
                    activity.handleControlError(message);
                }

            }
        }
    }

    /**
     * Keeps the calls other than the current one and draws the hold banner from them; refresh
     * rebuilds that list from PhoneManager, and one shared instance is handed out by
     * onDataChanged.
     */
    private class CallInfoTask {
        private List<TelephonyCall> onHoldCalls;

        public CallInfoTask(List<TelephonyCall> list) {
            if (list != null) {
                this.onHoldCalls = new ArrayList<TelephonyCall>(list);
            } else {
                this.onHoldCalls = new ArrayList<TelephonyCall>();
            }
        }

        /**
         * Takes a snapshot copy, so later changes in PhoneManager do not reach the banner until
         * refresh is called again.
         */
        public synchronized void refresh() {
            this.onHoldCalls = new ArrayList<TelephonyCall>(PhoneManager.activeCalls());
            this.onHoldCalls.remove(currentCall);
            this.updateOnHoldView();
        }

        private synchronized void updateOnHoldView() {
            String displayName = null;
            // The banner shows only with at least one other call: exactly one names that call, two
            // or more show a count label with an arrow that opens the held-call list.
            if (this.onHoldCalls != null && !this.onHoldCalls.isEmpty()) {
                if (this.onHoldCalls.size() == 1) {
                    callInfoText.setVisibility(View.VISIBLE);
                    TelephonyCall call = this.onHoldCalls.get(0);
                    // The first time a call is seen its resolver is just created and displayName
                    // stays null, so the name is computed below; later passes reuse the resolver's
                    // contact name.
                    if (contactInfoMap.get(call.getId()) == null) {
                        contactInfoMap.put(call.getId(), new CallNameResolver());
                    } else {
                        displayName = contactInfoMap.get(call.getId()).getContactName();
                    }

                    SipMessageInput sipMessageInput = SipMessageParser.parseSipMessage(call.getPrcHeader());
                    String from;
                    // Incoming calls use the from number, outgoing ones the to number as formatted
                    // by CallNameResolver.
                    if (call.callInfo().isIncoming()) {
                        from = call.callInfo().from();
                    } else {
                        from = CallNameResolver.formatDisplayNumber(call.callInfo(), call.callInfo().to());
                    }

                    // An unknown number wins over any contact name and is shown as anonymous.
                    if (call.callInfo().isUnknown(from)) {
                        displayName = VoipCallStatusActivity.this.getString(R.string.call_name_anonymous);
                    } else if (displayName == null) {
                        displayName = contactInfoMap.get(call.getId()).getDisplayName(call.callInfo(), sipMessageInput, from, "");
                        if (TextUtils.isEmpty(displayName)) {
                            displayName = PhoneParserProvider.formatLocalCanonical(from);
                        }
                    }

                    // Names longer than 20 characters are cut: a 25-character name shows its first
                    // 20 characters followed by '...'.
                    if (displayName != null && displayName.length() > 20) {
                        displayName = displayName.substring(0, 20) + "...";
                    }

                    callInfoText.setText(VoipCallStatusActivity.this.getString(R.string.voip_calls_1_call_on_hold, displayName));
                    callInfoText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                } else {
                    callInfoText.setVisibility(View.VISIBLE);
                    callInfoText.setText(R.string.voip_calls_2_call_on_hold);
                    Drawable rightDrawable = getResources().getDrawable(R.drawable.active_call_on_hold_right_arrow);
                    callInfoText.setCompoundDrawablesWithIntrinsicBounds(null, null, rightDrawable, null);
                }

                if (this.onHoldCalls.isEmpty()) {
                    LinearLayout.LayoutParams callInfoViewLayoutParam = (LinearLayout.LayoutParams) VoipCallStatusActivity.this.callInfoView.getLayoutParams();
                    callInfoViewLayoutParam.height = VoipCallStatusActivity.this.avatarHeight;
                    if (!ActivityUtils.isTablet()) {
                        callInfoViewLayoutParam.setMargins(0, VoipCallStatusActivity.this.getResources().getDimensionPixelOffset(R.dimen.active_call_avatar_margin_top), 0, 0);
                    }

                    VoipCallStatusActivity.this.callInfoView.setLayoutParams(callInfoViewLayoutParam);
                } else {
                    // With other calls present, the call-info area shrinks to the multi-call
                    // height and, on phones, takes the multi-call top margin.
                    LinearLayout.LayoutParams callInfoViewLayoutParam = (LinearLayout.LayoutParams) VoipCallStatusActivity.this.callInfoView.getLayoutParams();
                    callInfoViewLayoutParam.height = VoipCallStatusActivity.this.getResources().getDimensionPixelOffset(R.dimen.active_call_multi_call_call_info_height);
                    if (!ActivityUtils.isTablet()) {
                        callInfoViewLayoutParam.setMargins(0, VoipCallStatusActivity.this.getResources().getDimensionPixelOffset(R.dimen.active_call_avatar_margin_top_multiple_call), 0, 0);
                    }

                    VoipCallStatusActivity.this.callInfoView.setLayoutParams(callInfoViewLayoutParam);
                }

                // The click listener given here builds a parcelable summary of each held call from
                // the snapshot at the time of the tap.
                com.appdynamics.eumagent.runtime.g.a(callInfoText, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ArrayList<VoipOnHoldCall> voipOnHoldCalls = new ArrayList<VoipOnHoldCall>();

                        for (TelephonyCall call : onHoldCalls) {
                            VoipOnHoldCall onHoldCall = new VoipOnHoldCall();
                            String number = call.callInfo().isIncoming() ? call.callInfo().from() : CallNameResolver.formatDisplayNumber(call.callInfo(), call.callInfo().to());

                            String name;
                            if (call.callInfo().isUnknown(number)) {
                                name = getApplicationContext().getString(R.string.call_name_anonymous);
                            } else {
                                name = PhoneParserProvider.formatLocalCanonical(number);
                            }

                            SipMessageInput sipMessageInput = SipMessageParser.parseSipMessage(call.getPrcHeader());
                            // Reads the resolver made when this call was first seen, by
                            // holdOtherCalls, onCreate or updateOnHoldView.
                            String contactName = contactInfoMap.get(call.getId()).getContactName();

                            if (contactName == null) {
                                contactName = contactInfoMap.get(call.getId()).getDisplayName(call.callInfo(), sipMessageInput, number, "");
                            }

                            // The contact name replaces the formatted number only when it differs
                            // from the raw number and is not itself an unknown value.
                            if (contactName != null && !contactName.equals(number) && !call.callInfo().isUnknown(contactName)) {
                                name = contactName;
                            }

                            onHoldCall.displayName = name;
                            onHoldCall.callStartTime = call.getCallStartTime();
                            CallNameResolver nameResolver = contactInfoMap.get(call.getId());
                            onHoldCall.extMailboxId = nameResolver.getExtMailboxId();
                            onHoldCall.profileImage = nameResolver.getProfileImage();
                            onHoldCall.toNumber = nameResolver.getToNumber();
                            onHoldCall.callId = call.getId();
                            voipOnHoldCalls.add(onHoldCall);
                        }

                        // Two or more held calls open the list activity (request 103, handled in
                        // onActivityResult), with separate list classes for phones and tablets; a
                        // single one is switched to through activateCallDelayed.
                        if (voipOnHoldCalls.size() > 1) {
                            Intent intent = new Intent(VoipCallStatusActivity.this, !ActivityUtils.isTablet() ? VoipOnHoldCallsListActivity.class : VoipOnHoldCallsListActivityTablet.class);
                            intent.putParcelableArrayListExtra("ON_HOLD_CALL_LIST", voipOnHoldCalls);
                            startActivityForResult(intent, 103);
                        } else if (voipOnHoldCalls.size() == 1) {
                            activateCallDelayed(onHoldCalls.get(0));
                        }

                    }
                });
            } else {
                callInfoText.setVisibility(View.GONE);
                com.appdynamics.eumagent.runtime.g.a((View) callInfoText, (View.OnClickListener) null);
            }
        }

        /**
         * Drives callTimer from the current call's state: connecting text while setting up,
         * counting from the call's start while talking and not held, and stopped once ended.
         */
        public synchronized void updateChronometer() {
            if (currentCall != null) {
                switch (currentCall.state()) {
                    case INITIAL:
                    case IN_PROGRESS:
                        callTimer.stop();
                        callTimer.setText(getApplicationContext().getString(R.string.voip_call_connecting));
                        callTimer.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        break;
                    case TALK:
                        if (!currentCall.getMedia().isHold()) {
                            // Chronometer bases are SystemClock.elapsedRealtime values, and
                            // updateCallTimer also subtracts getCallStartTime from
                            // elapsedRealtime, so both read the start time on that clock.
                            callTimer.setBase(currentCall.getCallStartTime());
                            callTimer.setGravity(Gravity.RIGHT);
                            callTimer.start();
                        }
                        break;
                    case TERMINATED:
                    case FINISHED:
                        callTimer.stop();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs before an outgoing call when a retry of detection is requested: it waits a second off
     * the main thread, then reads the newest quality report and lets the result decide between
     * placing the call and warning the user.
     */
    private class NetworkQualityTask extends AsyncTask<Void, Void, NetworkQualityReport> {
        @Override
        protected NetworkQualityReport doInBackground(Void... params) {
            NetworkQualityReport report = null;

            try {
                if (NetworkQualityDetectionHelper.isNetworkQualityDetectionEnabled()) {
                    // Sleeps one second before reading the latest report; an interruption, such as
                    // cancel(true) causes, leaves the report null.
                    Thread.sleep(1000L, 0);
                    report = NetworkQualityDetectionHelper.getLatestNetworkQualityReport();
                }
            } catch (InterruptedException e) {
                Logger3.error(TAG, "Failed to get network quality report in background: " + e.getMessage());
            }

            return report;
        }

        @Override
        protected void onCancelled() {
            Logger3.info(TAG, "Get network quality report process is cancelled.");
            // The end-call button cancels the task; clearing the field marks that no check is
            // pending any more.
            networkQualityTask = null;
        }

        @Override
        protected void onPostExecute(NetworkQualityReport result) {
            this.applyNetworkQualityReport(result);
        }

        protected void applyNetworkQualityReport(NetworkQualityReport report) {
            // Ignores a result arriving after the check was cleared (field null), after onDestroy
            // nulled activityHandler3, or without a current call.
            if (activityHandler3 != null && currentCall != null && networkQualityTask != null) {
                if (report != null) {
                    Logger3.info(TAG, String.format("Get new network quality rating %d", report.getRating()));
                    currentCall.setNetworkQualityReport(report);
                } else {
                    Logger3.warn(TAG, "New Network quality is null");
                }

                // A rating of 2 or 3 places the VoIP call at once; a rating of 1 or less, or no
                // report at all, falls through to the warning dialogs.
                if (report != null && report.getRating() > 1) {
                    startCall(currentCall);
                    networkQualityTask = null;
                } else {
                    // A park pickup is detected by a to header containing 'prk', or by
                    // parkLocation when the to header is empty; pickups and switch-overs never get
                    // the RingOut option.
                    boolean isParkLocation = false;
                    String to = currentCall.callInfo().to();
                    if (TextUtils.isEmpty(to)) {
                        isParkLocation = !TextUtils.isEmpty(parkLocation);
                    } else {
                        isParkLocation = isParkNumber(to);
                    }

                    boolean isSwitch = switchCallParam != null;
                    // RingOut is offered only with a ready SIM, ringout mode 0, a to number for
                    // which hasStarVietnamPrefix is false, and neither a pickup nor a switch-over.
                    boolean useRingOut = isSimReady() && isRingOutCapable() && !PhoneFormatter.hasStarVietnamPrefix(toNumber) && !isParkLocation && !isSwitch;
                    if (useRingOut) {
                        // The values pick the dialog: 4 opens the three-button warning that offers
                        // RingOut, 3 the two-button warning without it.
                        activityHandler3.sendEmptyMessage(sf_stop_recording);
                    } else {
                        activityHandler3.sendEmptyMessage(sf_start_recording);
                    }
                }
            } else {
                Logger3.info(TAG, "Current call is NULL or call has been cancelled.");
                networkQualityTask = null;
            }

        }
    }

    /**
     * Sets defaults and builds the listeners and activityHandler3 before onCreate; the final
     * listener fields can only be assigned here.
     */
    public VoipCallStatusActivity() {
        settingsRequestCode = 103;
        lastClickTime = 0L;
        initialized = false;
        callEnded = false;
        autoDismissOnPark = false;
        callStates = new LongSparseArray<>();
        callMuted = new LongSparseArray<>();
        pendingTransferIds = new HashSet<>();
        lastCallCount = 3;
        // Both counters start at 3, the top quality level, so a held call restores that level if
        // no quality message has arrived yet.
        activeCallCount = 3;
        autoDial = true;
        isCallInProgress = false;
        isOnConference = false;
        isConferenceCallOngoing = false;
        incomingNetworkType = "";
        callEnding = false;
        buttonStates = new boolean[]{false, false, false, false, false, false};
        errorDialogShown = false;
        networkQualityTask = null;
        alertDialog = null;
        callerId = null;
        toNumber = null;
        countryId = null;
        callerName = null;
        firstFocusDone = false;
        contactInfoMap = new LongSparseArray<>();
        // Any phone state change refreshes the controls, since a ringing or off-hook cellular call
        // disables hold and speaker in updateControls.
        phoneStateListener = new PhoneStateChangedReceiver.OnPhoneStateListener() {
            @Override
            public void onPhoneStateChanged(int state) {
                updateControls((SipOperationResult) null, false);
            }
        };
        // Called by the media manager on a route change; it forwards a fresh AudioState as message
        // 1010 so handleAudioUpdate runs on the handler's thread, and does nothing before onCreate
        // builds that handler.
        audioRouteCallback = new RCMediaManager.AudioRouteChangedCallback() {
            @Override
            public void onAudioRouteChanged() {
                if (activityHandler2 != null) {
                    if (mediaManager == null) {
                        mediaManager = app.getMediaManager();
                    }
                    if (mediaManager != null) {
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
        // -1 marks no carrier dialog (callStartTime), no dialpad call (holdStartTime) and no
        // recording time.
        callStartTime = -1L;
        holdStartTime = -1L;
        recordStartTime = -1L;
        activityDestroyed = false;
        promptDialog = null;
        // Handler() binds to the looper of the constructing thread; messages arriving while
        // finishing or destroyed are dropped before any dialog is built.
        activityHandler3 = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (isActivityFinishing()) {
                    Logger3.warn("[RC]VoipCallStatusActivity", "VoipHandler : ActivityFinishing return, msg: " + msg.what);
                    return;
                }
                switch (msg.what) {
                    // Code 0, VoIP blocked: OK or cancel hangs up every call and finishes; tablets
                    // without voice capability get a different text.
                    case 0:
                        // Built once and only reshown afterwards; since promptDialog is shared
                        // with codes 1 and 2, the first prompt built is the one reshown for all
                        // three.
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
                    // Code 1, VoIP unavailable: title and text depend on device, whether a call or
                    // conference is going and the ringout mode, and a RingOut button is added when
                    // that fallback is possible.
                    case 1:
                        if (promptDialog == null) {
                            int msgId = com.ixlevan.android.R.string.voip_unavailable_title;
                            String messageText;
                            boolean positiveButton = false;
                            if (ActivityUtils.isTablet() && !NetworkUtils.isVoiceCapable(VoipCallStatusActivity.this)) {
                                if (IxleVanApp.isInCallOrConference()) {
                                    msgId = com.ixlevan.android.R.string.voip_pas_down_title;
                                    messageText = getString(com.ixlevan.android.R.string.voip_pas_down_content);
                                } else {
                                    messageText = getString(com.ixlevan.android.R.string.voip_unavailable_content);
                                }
                            } else if (IxleVanApp.isInCallOrConference()) {
                                msgId = com.ixlevan.android.R.string.voip_pas_down_title;
                                messageText = getString(com.ixlevan.android.R.string.voip_pas_down_content);
                            } else if (RcmProviderHelper.getRingoutMode(VoipCallStatusActivity.this) == 0) {
                                // 1-leg ringout mode
                                if (RingOutCall.isDirectDialAllowed(VoipCallStatusActivity.this)) {
                                    // Ringout mode 0: with direct dial allowed the plain
                                    // unavailable text shows; otherwise the 1-leg text and a
                                    // RingOut button.
                                    messageText = getString(com.ixlevan.android.R.string.voip_unavailable_content);
                                } else {
                                    messageText = getString(com.ixlevan.android.R.string.voip_unavailable_content_1_leg);
                                    positiveButton = true;
                                }
                            } else {
                                // 2-leg ringout mode
                                String toNumber = RcmProviderHelper.getRingoutAnotherPhone(VoipCallStatusActivity.this);
                                // Any other ringout mode always offers RingOut and names the other
                                // phone from the provider in local format.
                                messageText = getString(com.ixlevan.android.R.string.voip_unavailable_content_2_leg, PhoneParserProvider.formatLocalCanonical(toNumber));
                                positiveButton = true;
                            }
                            AlertDialog.Builder promptBuilder = AppAlertDialog.createKeyBlockingBuilder(VoipCallStatusActivity.this)
                                    .setTitle(msgId)
                                    .setMessage(messageText)
                                    .setIcon(com.ixlevan.android.R.drawable.symbol_exclamation)
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            finishOnVoipUnavailable(true);
                                            CallLogPollPolicy.getInstance(VoipCallStatusActivity.this).handleEvent(VoipCallStatusActivity.this, 2);
                                        }
                                    });
                            // With a RingOut offer, the positive button finishes through
                            // finishOnVoipUnavailable(false), which launches RingOutCall first;
                            // cancel and the negative button pass true and only finish.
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
                    // Code 2, VoIP over WWAN disabled: Yes stores the user's 3G/4G VoIP flag and
                    // finishes, Cancel or back only finishes, and each choice is logged.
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
                    // Codes 3 and 4 come from NetworkQualityTask: after the user pressed end call
                    // (initialized) the flag is only cleared; otherwise the warning is built once
                    // and reshown.
                    case 3:
                        if (initialized) {
                            initialized = false;
                        } else {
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
        // Toggles mute on the current call's media, logs the choice from the state before the
        // toggle, announces the new state and posts a controls refresh (1000) so the button
        // redraws.
        muteClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (currentCall.getMedia().isMute()) {
                    reportCallControl("Unmute");
                } else {
                    reportCallControl("Mute");
                }

                currentCall.getMedia().setMute(!currentCall.getMedia().isMute());
                announceButtonState(muteButton, getString(com.ixlevan.android.R.string.voip_call_button_text_mute), currentCall.getMedia().isMute());
                sendUiMessage(1000, 0, 0L);
                lockScreen(4);
            }
        };
        // Opens the contact picker (request 101) for the transfer target, keeping incoming calls
        // ignored until the result returns.
        transferClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Does nothing without network or a ready SIP stack.
                if (!NetworkChangeReceiver.isNetworkReady() || !RcRegistrationManager.isSIPStackReady()) {
                    Logger3.info("[RC]VoipCallStatusActivity", "Ignore the Transfer button action. The network or the sip stack is not ready");
                    return;
                }
                // Refused while a tone plays (holdBlockedByTone also redraws the buttons as
                // disabled) and for a call that has already ended.
                if (!holdBlockedByTone()
                        && (currentCall.state() != CallState.FINISHED)
                        && (currentCall.state() != CallState.TERMINATED)) {

                    callerId2 = currentCall.getId();
                    setIgnoreIncomingCall(true);
                    reportCallControl("Transfer");
                    reportCallEvent("Transfer Start");
                    Intent intent = new Intent("com.ixlevan.android.intent.action.LIST_ALL_CONTACTS");
                    intent.putExtra("com.ixlevan.android.intent.extra.CONTACT_SELECTOR_TYPE", 4);
                    intent.putExtra("call_type", getCallTypeLabel());
                    intent.putExtra("com.ixlevan.android.intent.extra.CALL_CALLER_ID", callerId2);
                    intent.setClass(VoipCallStatusActivity.this, ContactSelectorActivity.class);
                    startActivityForResult(intent, 101);
                    // Stays disabled until the next controls refresh, which re-enables it for a
                    // talking call with no pending transfer.
                    transferButton.setEnabled(false);
                }
            }
        };
        // Hangs up the current call and decides how the screen completes from the number of active
        // calls counted before the hang-up.
        endCallClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Marks that the user ended the call, so a network-quality prompt message (code 3
                // or 4) arriving next is skipped once.
                initialized = true;
                if (keypadVisible) {
                    keypadVisible = false;
                    dialpadButton.setSelected(false);
                    updateCallControls();
                }

                speakerButton.setEnabled(false);

                // Counted before hangUp. With one call, a completion is sent carrying 5 after a
                // public park (handleCompletion then finishes at once) or 1; with none, a pending
                // quality check is cancelled and a different completion is sent.
                int activeCalls = PhoneManager.activeCalls().size();

                Logger3.error("[RC]VoipCallStatusActivity", "EndCall pressed (Active calls:" + activeCalls + ")");

                callEnding = false;
                currentCall.hangUp();
                if ((activeCalls == 1)) {
                    if (SharedState.debugEnabled) Logger3.info("[RC]VoipCallStatusActivity", "EndCall pressed , Hang up active call with Call ID: " + currentCall.getId());

                    sendCallInfo(new SipOperationResult(true, true, autoDismissOnPark ? 5 : 1, 0, 0, null, false));
                    autoDismissOnPark = false;
                } else if (activeCalls == 0) {
                    if (SharedState.debugEnabled) Logger3.info("[RC]VoipCallStatusActivity", "EndCall pressed . No active call is found. Hang up the call with Call ID: " + currentCall.getId());
                    if (networkQualityTask != null) {
                        networkQualityTask.cancel(true);
                        sendCallInfo(new SipOperationResult(true, true, 1, 0, 0, null, false));
                    } else {
                        sendCallInfo(new SipOperationResult(true, false, 1, 12, 0, null, false));

                    }
                }
                lockScreen(4);
                reportCallControl("End Call");
                moveToBackground();

            }
        };
        // Same hang-up path as end call, used for a flipped call; it also stops ignoring incoming
        // calls, logs the completed flip and shows the flip toast.
        completeCallClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (keypadVisible) {
                    keypadVisible = false;
                    dialpadButton.setSelected(false);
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
                lockScreen(4);
                setIgnoreIncomingCall(false);
                // getFlipToastText(5) stores its text in flipToastText, so the toast below has
                // text even when the flip list never supplied one.
                if (flipToastText == null || flipToastText.length() == 0) {
                    getFlipToastText(5);
                }
                reportCallEvent("Flip Completed");
                Toast.makeText(VoipCallStatusActivity.this, flipToastText, Toast.LENGTH_SHORT).show();
                moveToBackground();
            }
        };
        // Cancel handler shared by several dialogs; it acts only while the activity is not
        // finishing and the quality level is 1 or below.
        cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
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

    /**
     * Any number containing 'prk' counts as a park location; null or empty never does.
     */
    private boolean isParkNumber(String number) {
        return !TextUtils.isEmpty(number) && number.contains("prk");
    }

    /**
     * Creates the shared CallInfoTask on first use; onDestroy sets it to null, so a later use
     * builds a new one with an empty list.
     */
    private synchronized CallInfoTask onDataChanged() {
        if (activeCallTracker == null) {
            activeCallTracker = new CallInfoTask(null);
        }
        return activeCallTracker;
    }

    private boolean isActivityFinishing() {
        return isFinishing() || activityDestroyed;
    }

    /**
     * Ends the screen for a result: controls drawn as ending, transfer and flip cleanup broadcast,
     * timer stopped and finish scheduled. A success with state 1 finishes after 1.5 s, state 5 at
     * once, other states after 2.7 s, and a failure after 5 s with result 2.
     */
    private void handleCompletion(SipOperationResult result) {
        Logger3.verbose(TAG, "onCompletion :" + result + " isFinishing:" + isFinishing());
        // Controls are drawn as ending before the finishing check, so they lock even when the
        // activity is already going away.
        updateControls(result, true);
        cleanupCallState();
        if (isActivityFinishing()) {
            return;
        }
        if (result != null) {
            try {
                if (activityHandler2 != null) {
                    activityHandler2.removeMessages(1102);
                }
            } catch (Throwable e) {
                Logger3.verbose(TAG, "onCompletion " + e);
            }
            if (result.isSuccess()) {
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

    /**
     * Queues the VoIP-blocked prompt (code 0) and hangs up every active call not already ended;
     * isCallInProgress then suspends finishWithDelay until the prompt's button finishes the
     * screen.
     */
    private void hangUpActiveCalls() {
        isCallInProgress = true;
        inCallScreenVisible = true;

        activityHandler3.sendEmptyMessage(0);
        for (TelephonyCall call : PhoneManager.activeCalls()) {
            if (call.state() != CallState.FINISHED && call.state() != CallState.TERMINATED) {
                call.hangUp();
            }
        }
    }

    /**
     * Like hangUpActiveCalls, but queues prompt code 1 and walks every call PhoneManager knows,
     * not only the active ones.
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

    /**
     * Queues the WWAN prompt (code 2) without hanging up any call; the prompt's buttons finish the
     * screen.
     */
    private void sendCancelMessage() {
        isCallInProgress = true;
        inCallScreenVisible = true;
        activityHandler3.sendEmptyMessage(2);
    }

    /**
     * Every switch of the current call goes through here so the status notification follows the
     * same call id; the call must not be null.
     */
    private void setCurrentCall(TelephonyCall currentCall) {
        this.currentCall = currentCall;
        RcmStatusNotification.getInstance().setCurrentCallId(this.currentCall.getId());
        Logger.d("current telephony call: #" + this.currentCall.getId());
    }

    /**
     * Reports the current call's end statistics, posts audio statistics and sends the notification
     * timing report before finishing, on every path that calls finish().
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

    /**
     * Registers one TelephonyCallback per call, and each callback posts its UI work with
     * runOnUiThread; activate decides whether onConfirmed also makes the call PhoneManager's
     * active call.
     */
    private void subscribeToCall(final TelephonyCall call, final boolean activate) {
        call.subscribe(new TelephonyCallback() {

            @Override
            public void onFinished(final int code, final boolean refresh) {

                RCMediaManager mediaManager = ((IxleVanApp) IxleVanApp.getAppContext()
                        .getApplicationContext()).getMediaManager();
                // When the last call is gone and polling was paused for VoIP, polling is turned
                // back on and an update is scheduled.
                if (PhoneManager.activeCalls().isEmpty() && GeneralSettings.getInstance().shouldStopPollingDuringVoipCall()) {
                    GeneralSettings.getInstance().setStopPollingDuringVoipCall(false);
                    RCMService.scheduleUpdate(VoipCallStatusActivity.this, -1);
                }
                // A switch-over call ending with any code other than 200 is logged as a failed
                // switch.
                if (call != null && call.isCallSwitchOver() && code != 200) {
                    FlurryEvents.logEventWithDefaults("Fail to Switch");
                }
                if (!isActivityFinishing() && !isDestroyed()) {
                    audioState = mediaManager.getAudioState();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // refresh true shows the switch-success toast before the rest of the
                            // end handling.
                            if (refresh) {
                                showSwitchCallSuccessToast();
                            }
                            if (call != null) {
                                Logger.i("Call " + call.getId() + " invokes onTerminated, calls count = "
                                        + PhoneManager.calls().size());

                                String callToString = call.callInfo().to();
                                // Code 500 on a call to a park number marks a failed pickup from a
                                // park location; it adds a broadcast or a dialog below.
                                boolean isCallPickUpFailed = code == 500 && isParkNumber(callToString);
                                Logger3.verbose(TAG, "onFinished() isCallPickUpFailed:" + isCallPickUpFailed);
                                // Last call gone: the screen completes. Otherwise this call is
                                // reported, and if it was the current one the screen moves to the
                                // first remaining active call and takes its number and name.
                                if (PhoneManager.activeCalls().isEmpty()) {
                                    SipOperationResult result = new SipOperationResult(false, true, 0, 0, 0, "", true);
                                    if (isCallPickUpFailed) {
                                        sendBroadcast(new Intent("com.android.action.ACTION_CALL_PICKUP_FAIL"));
                                    }
                                    handleCompletion(result);
                                } else {
                                    reportCallEnd(call);
                                    CollectionAPIRest.getInstance().postAudioRelatedStatisticsData(call, contactInfoMap, toName);
                                    reportGcmSipNotification(call);
                                    cleanupCallState();

                                    if (call.equals(currentCall)) {
                                        // activeCalls() is not empty in this branch, so get(0) has
                                        // a call to return.
                                        setCurrentCall(PhoneManager.activeCalls().get(0));
                                        currentCall.activeCall();
                                        if (currentCall.callInfo().isIncoming()) {
                                            toNumber = currentCall.callInfo().from();
                                            toName = currentCall.callInfo().name();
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
                                // Every finished call is broadcast with its id as a parked-call
                                // end, whatever way it ended.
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

            // Server-side recording status: stopcallrecord with code 0 turns the local flag off
            // and redraws, startcallrecord with code 0 or 1 marks recording on; a status that
            // matches the local state already is ignored.
            @Override
            public void onCallControlStatus(final String action, final int code, final String reason) {
                Logger3.verbose(TAG, String.format("Call #%d invokes onCallControlStatus(%s, %d, %s) isRecording:%s",
                        call.getId(), action, code, reason,
                        currentCall.getMedia().isRecording() ? "true" : "false"));

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if ("stopcallrecord".equals(action)) {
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
                                    // Both ids are set, so ActiveCallHandler shows the
                                    // recording-stopped notice through its error dialog path.
                                    bundle.putInt("sip_error_title", R.string.recording_stop_title);
                                    bundle.putInt("sip_error_message", R.string.recording_stop_message);
                                    message.setData(bundle);
                                    activeCallHandler.sendMessage(message);
                                    currentCall.getMedia().setRecording(!currentCall.getMedia().isRecording());
                                    boolean recording = currentCall.getMedia().isRecording()
                                            && !currentCall.getMedia().isHold();
                                    if (recording) {
                                        reportCallControl("UnRecord");
                                        setEndRecordingState(currentCall.getId(), true);
                                        setStartRecordingState(currentCall.getId(), false);
                                        sendDelayedMessage(4, 5000L, currentCall.getId());
                                        recordButton.setText(R.string.voip_call_button_text_record);
                                        setButtonDrawable(recordButton, R.drawable.active_call_record);
                                    } else {
                                        // Recording turned off: the 8 s stop guard that park and
                                        // flip check starts now and is cleared by message 3.
                                        reportCallControl("Record");
                                        setStartRecordingState(currentCall.getId(), true);
                                        setEndRecordingState(currentCall.getId(), false);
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
                                case 0:
                                case 1:
                                    // The server started a recording; ActiveCallHandler then
                                    // redraws the record button as Stop.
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

            // SIP 202 Accepted is ignored; 200 OK shows the success dialog naming the location,
            // with a paging offer when contact sync is on; any other code shows the failure
            // dialog.
            @Override
            public void onParkLocationResult(final int response) {
                Logger3.verbose(TAG, "onParkLocationResult() response:" + response);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (response != SipErrorCodes.PjsipStatusCode.PJSIP_SC_ACCEPTED.getValue()) {
                            if (response == SipErrorCodes.PjsipStatusCode.PJSIP_SC_OK.getValue()) {
                                ParkLocation location = ParkLocationStore.getInstance().getLocation(callIdentifier);
                                if (ContactManager.getInstance().isSyncEnabled()) {
                                    showParkPagingDialog(location.getName() + " " + location.getExtensionNumber(), false);
                                } else {
                                    showParkSuccessDialog(location.getName() + " " + location.getExtensionNumber(), false);
                                }
                                // Parking the only call sets callEnded, so the delayed finish
                                // waits for the dialog's OK.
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

            // Call connected: every other call is deactivated, this one activated and polling
            // paused for the call; a hold postponed while it was still ringing is applied now.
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
                        for (TelephonyCall call2 : PhoneManager.calls()) {
                            if (call2 != call) {
                                call2.deactiveCall();
                            }
                        }
                        call.activeCall();
                        // Only the current call updates the screen; activate, true for calls from
                        // onNewIntent, also makes it PhoneManager's active call.
                        if (call.equals(currentCall)) {
                            if (activate) {
                                PhoneManager.setActiveCall(currentCall);
                            }
                            if (!isFinishing()) {
                                updateCurrentCallState();
                            }
                        }
                        // A hold that holdOtherCalls postponed for a call not yet talking is sent
                        // now that the call is connected, and the banner is redrawn.
                        if (call.callInfo().isCallHoldPostPoned()) {
                            call.getMedia().setHold(true, new AsyncCommandResult() {
                            });
                            call.callInfo().postPoneCallHold(false);
                            onDataChanged().updateOnHoldView();
                            Logger.i(String.format("try to hold call after call is connected id: %s", call.getId()));
                        }
                    }
                });

                RcmStatusNotification.getInstance().updateCallStartTime();
            }

            // Media routed: refreshes the audio state and, for the current call, the call state
            // UI.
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
     * Ends every call, draws the controls as ending and finishes right away, without the
     * completion delay.
     */
    private void finishOnVoipBlocking() {
        if (keypadVisible) {
            keypadVisible = false;
            dialpadButton.setSelected(false);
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

    /**
     * Stops the timer and finishes without hanging up; with false it first launches the RingOut
     * fallback for the same number.
     */
    private void finishOnVoipUnavailable(boolean voipUnavailable) {
        if (keypadVisible) {
            keypadVisible = false;
            dialpadButton.setSelected(false);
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
        if (!voipUnavailable) {
            launchRingOutCall();
        }
        finish();
    }

    /**
     * Starts RingOutCall for toNumber in E.164 form, with a from number chosen by CallValidator
     * from the caller id.
     */
    private void launchRingOutCall() {
        int ringoutMode = RcmProviderHelper.getRingoutMode(this);
        // oneLegMode is true for ringout mode 1, and the CALL_IS_ONE_LEG extra below carries its
        // negation: mode 0 sends true, mode 1 sends false.
        boolean oneLegMode = (ringoutMode == 1);

        // The caller id of the VoIP call's intent, else the user's (as RingOutAgent fills it); the
        // SIP call id that callerId falls back to is no number.
        String ringOutCallerId = getIntent().getStringExtra("com.ixlevan.android.intent.extra.CALL_CALLER_ID");
        if (TextUtils.isEmpty(ringOutCallerId)) {
            ringOutCallerId = RcmProviderHelper.getCallerId(this);
        }
        Intent ringOutIntent = new Intent(VoipCallStatusActivity.this, RingOutCall.class);
        ringOutIntent.putExtra("NO_DELAY", true);
        ringOutIntent.putExtra("com.ixlevan.android.intent.extra.CALL_TO_NUMBER", PhoneParserProvider.formatE164(toNumber));
        ringOutIntent.putExtra("com.ixlevan.android.intent.extra.CALL_FROM_NUMBER",
                PhoneParserProvider.formatE164(CallValidator.ringOutFromNumber(this, ringOutCallerId)));
        ringOutIntent.putExtra("com.ixlevan.android.intent.extra.CALL_TO_NAME", toName);
        ringOutIntent.putExtra("com.ixlevan.android.intent.extra.CALL_CALLER_ID", ringOutCallerId);
        ringOutIntent.putExtra(".intent.extra.CALL_IS_ONE_LEG", !oneLegMode);
        startActivity(ringOutIntent);
    }

    /**
     * true (the Yes button) stores the user's 3G/4G VoIP flag before finishing; false only
     * finishes.
     */
    private void finishAndUpdateProvider(boolean success) {
        if (success) {
            RcmProviderHelper.setUser3g4gVoipFlag(IxleVanApp.getAppContext(), true, true);
        }
        finish();
    }

    /**
     * Places the call now when registered and no HTTP registration is running; otherwise marks the
     * call processed and registers or waits, with a listener that calls startCall again when done.
     * A null call does nothing.
     */
    private void startCall(final TelephonyCall call) {
        if (call == null) {
            return;
        }
        // Without VoIP incoming calls the client is not kept registered: it registers on demand.
        boolean onDemandRegistration = !RcmProviderHelper.isUserIncomingCallsEnabled(this);
        boolean alwaysRegistered = RcmProviderHelper.isUserIncomingCallsEnabled(this);
        // Registration comes first only when VoIP is set to on-demand and not to always-on. With
        // either setting alone, an already registered client places the call at once, and so does
        // the listener's second pass once the on-demand registration has finished.
        boolean registerFirst = onDemandRegistration && !alwaysRegistered && !call.callInfo().isProcessed();
        // registerFirst reduces to VoIP incoming calls disabled and call not yet processed, since
        // alwaysRegistered is the negation of onDemandRegistration; on the listener's second pass
        // the call is processed, so it is placed if registered.
        if (!registerFirst && !HttpRegistrationManager.getInstance().isHttpRegistrationActive()
                && PhoneManager.registrationManager().isRegistred()) {
            Logger.d("start normal VoIP call");
            // Three ways to place the call: pick up from a park location, switch over another call
            // with its dialog tags, or a plain invite to toNumber.
            if (!TextUtils.isEmpty(parkLocation)) {
                ParkLocation location = ParkLocationStore.getInstance().getLocation(parkLocation);
                call.pickupFromParkLocation(toNumber, location.getCallId(), location.getFromTag(),
                        location.getToTag(), callerId, countryId);
            } else if (switchCallParam != null) {
                call.callSwitchOver(PhoneParserProvider.formatE164(RcmProviderHelper.getAccountNumber(this)),
                        switchCallParam.callId, switchCallParam.fromTag, switchCallParam.toTag, callerId, countryId);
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
        AccountAuthority account = AccountManagment.getAccount(IxleVanApp.getAppContext());
        // Re-enters startCall; by then isProcessed is true, so registerFirst is false and the call
        // is placed if registration succeeded.
        final RegistrationManager.OnRegisterListener registerListener = new RegistrationManager.OnRegisterListener() {
            @Override
            public void onRegisterComplete() {
                // place the pending call once registration has finished
                startCall(call);
            }
        };

        // count the active calls and the ones on hold
        int onHoldCount = 0;
        int totalCount = 0;
        // Counts live calls and held ones; an INITIAL call counts only with a non-empty to number,
        // because && binds tighter than ||.
        for (TelephonyCall otherCall : PhoneManager.calls()) {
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

        // A processed call still in INITIAL is already waiting on a registration listener, so
        // nothing more is done.
        if (call.state() == CallState.INITIAL && call.callInfo().isProcessed()) {
            Logger.i("Outgoing call has processed already. Do nothing");
        } else if (account != null) {
            if (!HttpRegistrationManager.getInstance().isHttpRegistrationActive()) {
                Logger.i("Http registration NOT in progress. Start sip registration and call");
                // While the WtlInstance is being disposed, it is re-initialized and the
                // registration listener is attached only once that has finished.
                if (WtlInstance.isDisposingState() && registerFirst) {
                    WtlInstance.OnWtlInitializedListener initializedListener = new WtlInstance.OnWtlInitializedListener() {
                        @Override
                        public void onInitialized() {
                            Logger3.info("[RC]VoipCallStatusActivity",
                                    "set register listener, then start a call once registration is finished");
                            PhoneManager.registrationManager().setOnRegistredListener(registerListener);
                        }
                    };
                    Logger3.info("[RC]VoipCallStatusActivity", "re-initialize WtlInstance after disposing");
                    WtlInstance.setOnInitializedListener(initializedListener);
                    WtlInstance.initialize(IxleVanApp.getAppContext(), true);
                } else {
                    PhoneManager.registrationManager().register(account, registerListener);
                }
                // Marked processed so a repeated startCall in INITIAL state does not start another
                // registration.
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

    /**
     * Reuses the open screen for a new intent: a pending park dialog is dismissed, any prompt the
     * intent asks for is shown, and the screen moves to the new outgoing (type 1) or incoming
     * (type 2) call.
     */
    @Override
    public void onNewIntent(Intent intent) {
        Logger3.info("[RC]VoipCallStatusActivity", "onNewIntent(): ****** Started!");
        if (intent == null) {
            return;
        }
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
            callEnded = false;
            awaitingConfirmation = false;
        }
        setIntent(intent);
        showDialogFromIntent(intent);
        int callType = intent.getIntExtra("com.ixlevan.android.intent.extra.VOIP_CALL_TYPE", -1);
        if (callType == 1) {
            long callId = intent.getLongExtra("com.ixlevan.android.intent.extra.VOIP_OUTGOING_CALL_ID", -1L);
            TelephonyCall call = PhoneManager.getTelephonyCallById(callId);
            // A stale or ended call id is ignored and the screen keeps its current call.
            if (call == null || call.state() == CallState.FINISHED || call.state() == CallState.TERMINATED) {
                Logger3.error("[RC]VoipCallStatusActivity", "onNewIntent(): invalid callId: " + callId);
                return;
            }
            String number = intent.getStringExtra("com.ixlevan.android.intent.extra.CALL_TO_NUMBER");
            String name = intent.getStringExtra("com.ixlevan.android.intent.extra.CALL_TO_NAME");
            parkLocation = intent.getStringExtra("FROM_PARK_LOCATION");
            // Read from getIntent(), which setIntent above has already pointed at this intent.
            switchCallParam = (RingOutAgent.SwitchCallParam) getIntent().getParcelableExtra("FROM_CALL_SWITCH");
            if (TextUtils.isEmpty(name) && TextUtils.isEmpty(number)) {
                number = CallNameResolver.resolveParkedNumber(call.callInfo().to());
                name = call.callInfo().name();
            }
            // A call with neither a number nor switch-over data cannot be placed, so it is
            // ignored.
            if (number == null && switchCallParam == null) {
                Logger3.error("[RC]VoipCallStatusActivity", "onNewIntent(): invalid to number: " + number);
                return;
            }
            if (name == null) {
                name = number;
            }
            toNumber = number;
            toName = name;
            if (intent.hasExtra("com.ixlevan.android.intent.extra.CALL_CALLER_ID")) {
                callerId = getIntent().getStringExtra("com.ixlevan.android.intent.extra.CALL_CALLER_ID");
            } else {
                callerId = call.callInfo().callId();
            }
            countryId = PhoneParserProvider.getCountryIdString();
            Logger3.info("[RC]VoipCallStatusActivity",
                    String.format("onNewIntent(): to_number: %s outbound caller id: %s contry id: %s", toNumber,
                            callerId, countryId));
            setIntent(intent);
            CallNameResolver resolver = new CallNameResolver();
            contactInfoMap.put(callId, resolver);
            resolver.setMatchName(name);
            resolver.setToNumber(toNumber);
            resolver.bindContact(callId, new CallNameResolver.BindContactListener() {
                @Override
                public void onContactBound(long contactId) {
                    if (VoipCallStatusActivity.this.currentCall == null) {
                        Logger3.error("[RC]VoipCallStatusActivity",
                                "bindContact onFinished(): On incorrect status. Why currentTelephonyCall==null  ??");
                    } else {
                        String resolvedName = VoipCallStatusActivity.this.contactInfoMap
                                .get(VoipCallStatusActivity.this.currentCall.getId()).getContactName();
                        if (resolvedName != null) {
                            VoipCallStatusActivity.this.toName = resolvedName;
                        }
                    }
                }
            });
            setCurrentCall(call);
            subscribeToCall(call, true);
            holdOtherCalls();
            subscribeToCall(call, true);
            retryNetworkQualityDetection = getIntent()
                    .getBooleanExtra("com.ixlevan.android.intent.extra.TRY_NETWORK_QUALITY_DETECTION_AGAIN",
                            false);
            // Same choice as onCreate: with the retry flag and detection enabled,
            // NetworkQualityTask decides; otherwise the call starts now.
            if (NetworkQualityDetectionHelper.isNetworkQualityDetectionEnabled() && retryNetworkQualityDetection) {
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
                Logger3.error("[RC]VoipCallStatusActivity", "onNewIntent(): invalid callId: " + callId);
                return;
            }
            setIntent(intent);
            setCurrentCall(call);
            Logger.d("create contact in contactInfoMap for currentTelephonyCall" + currentCall.getId());
            CallNameResolver resolver = new CallNameResolver();
            if (call.callInfo() != null) {
                resolver.setMatchName(call.callInfo().name());
            }
            contactInfoMap.put(currentCall.getId(), resolver);
            holdOtherCalls();
            toNumber = call.callInfo().from();
            toName = call.callInfo().name();
            if (toName == null) {
                toName = toNumber;
            }
            onDataChanged().refresh();
            subscribeToCall(call, true);
        } else {
            // Without a call type, the screen completes only when no live call other than the
            // current one remains; with no current call nothing happens.
            setIntent(intent);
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
                    handleCompletion(new SipOperationResult(false, true, 0, 0, 0, "", true));
                }
                noOtherActiveCalls = noOtherCalls;
            }
        }
    }

    /**
     * Binds contacts of the other active calls and puts them on hold; a call not yet talking is held later.
     */
    private void holdOtherCalls() {
        // INITIAL calls are skipped; talking calls are held now after gathering media and RTCP
        // statistics; other live calls get a postponed hold that onConfirmed applies.
        for (TelephonyCall call : PhoneManager.calls()) {
            if (call.getId() != currentCall.getId() && call.state() != CallState.INITIAL
                    && call.state() != CallState.TERMINATED && call.state() != CallState.FINISHED) {
                if (contactInfoMap.get(call.getId()) == null) {
                    CallNameResolver resolver = new CallNameResolver();
                    contactInfoMap.put(call.getId(), resolver);
                }
                contactInfoMap.get(call.getId()).bindContact(call.getId(), null);
                if (!call.getMedia().isHold()) {
                    if (call.state() == CallState.TALK) {
                        call.updateMediaStatistics();
                        call.getRTCPStatistics();
                        // Statistics are gathered before the hold request and the RTCP XR report
                        // sent after it, the same order the hold button uses.
                        call.getMedia().setHold(true, new AsyncCommandResult() {});
                        call.sendRTCPXRStatistics();
                        continue;
                    }
                    call.callInfo().postPoneCallHold(true);
                }
            }
        }
    }

    /**
     * Builds the screen for the call named by the intent, holds the other calls, then creates
     * handlers, views and the wake lock; recreation from saved state is refused.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableEdgeTracking();
        Logger3.verbose(TAG, "onCreate(): starting...");

        // A recreated activity finishes at once; only a fresh launch shows a call.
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
        // The media manager may be null here; later uses fetch it from the application again when
        // needed.
        if (mediaManager != null) {
            mediaManager.setAudioRouteChangedCallback(audioRouteCallback);
        }
        audioRouteController = new ContactPhotoLoader();

        profileImageReceiver = new ProfileImageReceiver();
        registerReceiver(
                profileImageReceiver,
                new IntentFilter(
                        "com.ixlevan.android.intent.action.ACTION_PROFILE_EXTENSION_IMAGE_UPDATED"));

        // -1 when the extra is missing, which matches neither the outgoing nor the incoming branch
        // below.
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

            // Only when the intent has neither a name nor a number are the call's own to number
            // and name used.
            if (TextUtils.isEmpty(toName) && TextUtils.isEmpty(toNumber)) {
                // Fall back to the number and name of the call itself
                toNumber = CallNameResolver.resolveParkedNumber(currentTelephonyCall.callInfo()
                        .to());
                toName = currentTelephonyCall.callInfo().name();
            }
            if (toName == null) {
                toName = toNumber;
            }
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
            contactInfoMap.put(outgoingCallId, contactInfo);
            // When the contact lookup finishes, a found contact name replaces toName.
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
            // activate false: onConfirmed will not set this call as PhoneManager's active call.
            subscribeToCall(currentTelephonyCall, false);

            // If the call is finished, try to get data from other call, if any
            if (currentTelephonyCall.state() == CallState.TERMINATED
                    || currentTelephonyCall.state() == CallState.FINISHED) {
                // A call already ended at launch hands the screen to the first remaining active
                // call, or finishes when there is none.
                if (PhoneManager.activeCalls().isEmpty()) {
                    Logger3.error(
                            TAG,
                            "onCreate(): call "
                                    + currentTelephonyCall.getId()
                                    + " finished or terminated and no active calls");
                    finish();
                    return;
                } else {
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
                // Same holding rule as holdOtherCalls, but each other call is also subscribed so
                // its events update this screen.
                if (call.getId() != currentCall.getId()
                        && call.state() != CallState.INITIAL
                        && call.state() != CallState.TERMINATED
                        && call.state() != CallState.FINISHED) {
                    if (contactInfoMap.get(call.getId()) == null) {
                        CallNameResolver resolver = new CallNameResolver();
                        contactInfoMap.put(call.getId(), resolver);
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

            // With the retry flag and detection enabled, NetworkQualityTask decides between
            // placing the call and the warning dialogs.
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
            CallNameResolver newCallResolver = new CallNameResolver();

			if (newCall != null && newCall.callInfo() != null){
				newCallResolver.setMatchName(newCall.callInfo().name());
			}

            contactInfoMap.put(newCallId, newCallResolver);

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
                        CallNameResolver resolver = new CallNameResolver();
                        contactInfoMap.put(call.getId(), resolver);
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

            toNumber = newCall.callInfo().from();
            toName = newCall.callInfo().name();

            // When the contact binds, a non-empty contact name replaces toName and the name line,
            // and the avatar reloads.
            newCallResolver.bindContact(newCall.getId(),
                    new CallNameResolver.BindContactListener() {

                        @Override
                        public void onContactBound(long phoneCallId) {

                            CallNameResolver nameResolver = contactInfoMap.get(currentCall.getId());
                            final String contactName = nameResolver.getContactName();
                            if (!TextUtils.isEmpty(contactName)) {
                                toName = contactName;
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

        // Handlers are built only after the call setup above; until here sendUiMessage and
        // sendCallInfo find activityHandler2 null and send nothing.
        activityHandler = new CallStatusHandler(this);
        activityHandler2 = new ActivityHandler(this);
        flagResetHandler = new FlagResetHandler(this);

        autoDial = true;

        // Builds the views, which must exist before initAfterCreate hands lockerOverlay to the
        // proximity locker.
        initScreen(DeviceUtils.getOrientation(this));
        // The three window flags keep the screen on and let the call show over, and dismiss, the
        // keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // Turns off default key handling for keys this screen does not handle itself.
        setDefaultKeyMode(DEFAULT_KEYS_DISABLE);
        telephonyManager = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
        audioRouteIndex = 0;
        uiTransformer = new UiTransformer(getWindow().getDecorView()
                .findViewById(android.R.id.content), this);

        initAfterCreate();
        // Starts the media manager's double-check timer, fetching the manager again if it was null
        // earlier.
        if (mediaManager != null) {
            mediaManager.startDoubleCheckCallTimer();
        } else {
            mediaManager = app.getMediaManager();
            if (mediaManager != null)
                mediaManager.startDoubleCheckCallTimer();
        }
        PhoneManager.startCheckAudioDeviceRefShortTimer();
        // Shows any prompt the launching intent asks for, now that the views exist.
        showDialogFromIntent(getIntent());
    }

    /**
     * Each start queues the first timer tick (1102) after 1 s, which then repeats itself, and a
     * 1108 message after 15 s; onStop removes both. Outside talk, duration, secure and quality
     * views are hidden.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (activityHandler2 != null) {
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
                } catch (Exception e) {
                    Logger3.warn(TAG, "onStart() send msg error " + e.toString());
                }

                // Schedule the call consistency check
                try {
                    Message msg = activityHandler2.obtainMessage(
                            1108,
                            1108, 0);
                    activityHandler2.sendMessageDelayed(msg,
                            15000L);
                } catch (Exception e) {
                    Logger3.warn(TAG, "onStart() send cc msg error " + e.toString());
                }
                // Phone state changes refresh the controls while the screen is started; onStop
                // removes the listener.
                PhoneStateChangedReceiver.addListener(phoneStateListener);
            } else {
                qualityImage.setVisibility(View.INVISIBLE);
                durationText.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Keeps a live call marked active while the screen is hidden, removes the phone state listener
     * and stops the timer loop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (currentCall != null && currentCall.state() != CallState.FINISHED
                && currentCall.state() != CallState.TERMINATED) {
            currentCall.activeCall();
        }
        PhoneStateChangedReceiver.removeListener(phoneStateListener);
        if (activityHandler2 != null) {
            try {
                activityHandler2.removeMessages(1102);
                Logger.d("remove sf_update_duration message");
            } catch (Exception e) {
                Logger3.verbose(TAG, "onStop remove duration " + e);
            }

            try {
                activityHandler2.removeMessages(1108);
            } catch (Exception e) {
                Logger3.verbose(TAG, "onStop remove consistency " + e);
            }

        }

    }

    /**
     * At most one prompt per intent, in priority order: VoIP unavailable, VoIP blocked, then VoIP
     * over WWAN disabled.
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

    /**
     * Takes a wake lock that turns the screen on and keeps it bright, and on phones starts the
     * proximity locker with the overlay found by initScreen.
     */
    private void acquireWakeLockAndLocker() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm
                .newWakeLock(
                        (PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                                | PowerManager.ON_AFTER_RELEASE
                        ), "IxleVan VoIP Call");
        if (wakeLock != null && !wakeLock.isHeld()) {
            Logger3.verbose(TAG, "Acquire Wake Lock");
            wakeLock.acquire();
        }
        if (!ActivityUtils.isTablet()) {
            screenLockManager = new ProximityUtils(this);
            screenLockManager.setScreenLocker(lockerOverlay);
            lockScreen(4);
        }
    }

    /**
     * Releases the wake lock only while held, then destroys the proximity locker; both fields end
     * up null.
     */
    private void releaseWakeLockAndLocker() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                Logger3.verbose(TAG, "Release Wake Lock");
                wakeLock.release();
                wakeLock = null;
            }
        }
        if (screenLockManager != null) {
            screenLockManager.destroy();
            screenLockManager = null;
        }
    }

    /**
     * Runs after a call ends: broadcasts when the transferred call is gone, closes a control-error
     * dialog whose call no longer exists, and broadcasts the end of a flip still in progress.
     */
    private void cleanupCallState() {
        // callerId2 is 0 when no transfer is pending, so nothing is checked then.
        if (callerId2 > 0) {
            // Find the call that is still tracked, if any
            TelephonyCall trackedCall = null;
            for (TelephonyCall c : PhoneManager.calls()) {
                if (c.getId() == callerId2) {
                    trackedCall = c;
                }
            }

            if (trackedCall == null) {
                Intent intent = new Intent("com.ixlevan.android.intent.action.ACTION_CURRENT_CALL_FINISHED");
                intent.putExtra("com.ixlevan.android.intent.extra.CALL_CALLER_ID", callerId2);
                IxleVanApp.getAppContext().sendBroadcast(intent);
                callerId2 = 0;
            }
        }
        if (transferCallId != -1 && PhoneManager.getTelephonyCallById(transferCallId) == null
                && activeDialog != null) {
            if (activeDialog.isShowing()) {
                activeDialog.dismiss();
            }
            activeDialog = null;
            transferCallId = -1;
        }

        if (flipInProgress) {
            Intent intent = new Intent("com.ixlevan.android.intent.action.ACTION_CURRENT_FLIP_FINISHED");
            IxleVanApp.getAppContext().sendBroadcast(intent);
        }
    }


    /**
     * Despite its name, just sets the duration text's visibility to the View constant given (0
     * visible, 4 invisible, 8 gone).
     */
    private void onSelectionCountChanged(final int selectedCount) {
        durationText.setVisibility(selectedCount);
    }

    /**
     * Lays out the screen for the keypad state: the keypad hides the button grid and hold banner
     * and shows the hide-keypad button; with two or more active calls the info area shrinks to the
     * multi-call height.
     */
    private void updateCallControls()
    {
        // Multi-call layout needs at least two active calls and allCallsHeld false.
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
            callInfoParams.height = avatarHeight;

            if (!ActivityUtils.isTablet())
            {
                callInfoParams.setMargins(0, getResources().getDimensionPixelOffset(R.dimen.active_call_avatar_margin_top), 0, 0);
            }
            callInfoView.setLayoutParams(callInfoParams);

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
     * Builds the layout for an orientation and attaches every listener anew; called from onCreate,
     * onRestart and onConfigurationChanged, while state fields keep their values across rebuilds.
     */
    private void initScreen(int index)
    {
        callInfoIndex = index;
        setContentView(R.layout.voip_call_status_screen_view);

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

        if (toName != null)
            setContactName(toName);

        durationText = (TextView) findViewById(R.id.voip_call_info_call_duration);
        // When the duration text gains accessibility focus, its description is set to an
        // accessible form of the shown duration.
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

        // The hide-keypad button, visible while the keypad is open; tapping it toggles the keypad
        // and forgets which call it was opened for.
        addCallButton = (ActiveCallKeyPadView) findViewById(R.id.voip_call_hide_dialerpad);
        addCallButton.setVisibility(View.GONE);
        com.appdynamics.eumagent.runtime.g.a(addCallButton, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                holdStartTime = -1;
                setKeyPadSelected(!dialpadButton.isSelected());
                reportCallControl("Hide Keypad");
                lockScreen(4);
            }
        });

        initCallButtons();
        // Starts disabled; updateControls enables it only while the call is talking.
        holdButton.setEnabled(false);
        com.appdynamics.eumagent.runtime.g.a(holdButton, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Logger3.info("[RC]VoipCallStatusActivity", "Hold button pressed");
                // Hold taps are ignored without network or a ready SIP stack, while a tone plays,
                // or within 500 ms of the last tap.
                if(!NetworkChangeReceiver.isNetworkReady() || !RcRegistrationManager.isSIPStackReady()){
                    Logger3.info("[RC]VoipCallStatusActivity", "Ignore the Hold button action. The network or the sip stack is not ready");
                    return;
                }

                if (holdBlockedByTone()){
                    return;
                }
                // ignore repeated clicks within 500 ms
                long currentHoldClickTime = System.currentTimeMillis();
                if (Math.abs(currentHoldClickTime - lastHoldClickTime) < 500)
                {
                    lastHoldClickTime = currentHoldClickTime;
                    Logger3.info("[RC]VoipCallStatusActivity", "Hold button pressed. Return due click interval: " + Math.abs(currentHoldClickTime - lastHoldClickTime));
                    return;
                }
                lastHoldClickTime = currentHoldClickTime;
                firstFlag = false;
                boolean isHold = currentCall.getMedia().isHold();
                // Unhold: shows the saved quality level and raises firstFlag for 4 s so quality
                // messages do not overwrite it, and restarts the media manager's long double-check
                // timer.
                if(isHold){
                    firstFlag = true;
                    updateSignalQuality(lastEvent);
                    if(flagResetHandler != null)
                    {
                        flagResetHandler.removeMessages(110);
                        Message msg = flagResetHandler.obtainMessage();
                        msg.what = 110;
                        msg.arg1 = MSG_RESET_FIRST_FLAG;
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
                    if(mediaManager != null)
                    mediaManager.startDoubleCheckCallTimerLong();
                }else{
                    // Hold: stops the double-check timer and saves the current quality level in
                    // lastEvent for the later unhold.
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
                    lastEvent = activeCallCount;
                    holdButton.setContentDescription(getString(R.string.voip_call_button_text_hold), true);
                    holdButton.setSelected(true);
                }

                announceButtonState(holdButton, getString(R.string.voip_call_button_text_hold), !isHold);
                // Statistics are gathered before the hold request and the RTCP XR report is sent
                // after it.
                if (!isHold){
                    currentCall.updateMediaStatistics();
                    currentCall.getRTCPStatistics();
                }
                // Both the call's own hold flag and the media hold change; unhold reactivates the
                // call, hold deactivates it.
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
                lockScreen(4);
                lockScreen(4);
            }
        });

        dialpadButton.setEnabled(false);
        dialpadButton.setSelected(keypadVisible);
        com.appdynamics.eumagent.runtime.g.a(dialpadButton, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if ((currentCall.state() == CallState.FINISHED) || (currentCall.state() == CallState.TERMINATED))
                {
                    return;
                }

                // Remembers which call the keypad was opened for; resetCallUi closes it if another
                // call becomes current.
                holdStartTime = currentCall.getId();
                setKeyPadSelected(!dialpadButton.isSelected());

                reportCallControl("Show Keypad");
                lockScreen(4);
            }
        });

        dialpad = (CallDialpad) findViewById(R.id.voip_call_status_screen_dialpad_container);
        activeCallLayout = findViewById(R.id.rl_active_call);


        updateCallControls();

        // Starts disabled; updateSpeakerButton enables it once an audio state has arrived.
        speakerButton.setEnabled(false);

        com.appdynamics.eumagent.runtime.g.a(speakerButton, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// Raises audioSourceOpened for 4 s, during which quality messages are ignored.
            	audioSourceOpened = true;
                reportCallControl("Audio Source");
                if(flagResetHandler != null)
                {
                    flagResetHandler.removeMessages(120);
                    Message msg = flagResetHandler.obtainMessage();
                    msg.what = 120;
                    msg.arg1 = MSG_RESET_AUDIO_SOURCE_FLAG;
                    flagResetHandler.sendMessageDelayed(msg, 4000);
                }
                // On phones with both speaker and Bluetooth available (route 2) a chooser dialog
                // opens; otherwise the route is toggled on a background thread.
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
                    Thread thread = new Thread(new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                // Routes 0 and 1 toggle the speaker; routes 2 (tablets reach this)
                                // and 3 toggle Bluetooth.
                                if(audioRouteIndex == 0 || audioRouteIndex == 1)
                                {
                                    boolean isSpeakerOn = false;
                                    if(null != mediaManager)
                                        mediaManager.toggleSpeaker();
                                       else if(null ==mediaManager)
                                         {
                                           mediaManager  = app.getMediaManager();

                                           if(mediaManager != null)
                                           mediaManager.toggleSpeaker();
                                         }

                                    // Reads audioState as last received; the state after the
                                    // toggle arrives afterwards through message 1010.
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
                                // Posts the audio state after the toggle as message 1010 so the
                                // button redraws on the handler's thread.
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
                lockScreen(4);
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
                    if(!NetworkChangeReceiver.isNetworkReady() || !RcRegistrationManager.isSIPStackReady()){
                        Logger3.info("[RC]VoipCallStatusActivity", "Ignore the SwitchToCarrier button action. The network or the sip stack is not ready");
                        return;
                    }
                    if (holdBlockedByTone()){
                        return;
                    }

                    reportCallControl("Switch to Carrier");
                    // Opens the switch-to-carrier confirmation, which transfers the call to this
                    // device's own number.
                    createPstnSwitchDialog(VoipCallStatusActivity.this).show();
                }
            });
        }

        // Feature flag from NetworkUtils; when off, the advanced buttons get no listeners and keep
        // the states initCallButtons gave them.
        advancedFeaturesEnabled = NetworkUtils.isFeatureEnabled(this);
        if(advancedFeaturesEnabled){
        // Advanced call features: record, park, transfer and flip
        recordButton.setEnabled(false);
		com.appdynamics.eumagent.runtime.g.a(recordButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(!NetworkChangeReceiver.isNetworkReady() || !RcRegistrationManager.isSIPStackReady()){
                    Logger3.info("[RC]VoipCallStatusActivity", "Ignore the Record button action. The network or the sip stack is not ready");
                    return;
                }
				if (holdBlockedByTone()){
					return;
				}
				// Without local encrypted sync, error dialog 1002 for record shows instead.
				if (!EncryptedSyncChecker.isEncryptedSyncLocal(VoipCallStatusActivity.this)) {
					showDialog(1002);
				} else {
					// The first recording tap ever also shows a one-time explanation dialog, then
					// carries on.
					if(RcmProviderHelper.isFirstRecordingPending(VoipCallStatusActivity.this)) {
						RcmProviderHelper.setFirstTapRecording(VoipCallStatusActivity.this);
						showFirstRecordDialog();
					}

					// The UI switches before the server answers: starting shows Stop and a 5 s
					// start guard (callMuted), stopping shows Record and an 8 s stop guard
					// (callStates); a tap while the opposite request is pending shows an error.
					if (!currentCall.getMedia().isRecording()) {
						if(isLoading)
						{
							Logger3.info("[RC]VoipCallStatusActivity", "recordbtn onClick：recording stop in progress, show cannot start");
							showErrorDialog(VoipCallStatusActivity.this, R.string.recording_cannot_start_title, R.string.recording_cannot_start_message);
							return;
						}
						Logger3.info("[RC]VoipCallStatusActivity", "recordbtn onClick：start recording");
						recordPending = true;
						recordButton.setText(R.string.voip_call_button_text_stop);
						recordButton.setSelected(true);
						reportCallControl("UnRecord");
						setEndRecordingState(currentCall.getId(),true);
						setStartRecordingState(currentCall.getId(), false);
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
						setStartRecordingState(currentCall.getId(), true);
						setEndRecordingState(currentCall.getId(), false);
						sendDelayedMessage(3, 8000L, currentCall.getId());

						setButtonDrawable(recordButton, R.drawable.active_call_record);
						sendUiMessage(1000, 0, 0);
					}
					// The result callback reverts the local recording flag on failure and hands
					// the outcome to ActiveCallHandler, which redraws the record button and shows
					// any error named.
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
									if (activeCallHandler == null)
										activeCallHandler = new ActiveCallHandler();
									Message msg = new Message();
									Bundle data = new Bundle();
									data.putString("sip_command_type", "recording");

									if ("startcallrecord".equals(command))
									{
										recordPending = false;
										switch (status)
										{
											// Start counts -200 and 0 as success; -7 gets the
											// on-hold message, anything else the cannot-start
											// message.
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

					// Sends start when media is not recording and stop when it is; the local flag
					// changes only in the callbacks.
					currentCall.record(!currentCall.getMedia().isRecording(), asyncCommandResult);
				}
            }
        });
        // Park needs remote encrypted sync (error dialog 1001 otherwise), a live call and no
        // recording guard period.
        parkButton.setEnabled(false);
		com.appdynamics.eumagent.runtime.g.a(parkButton, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(!NetworkChangeReceiver.isNetworkReady() || !RcRegistrationManager.isSIPStackReady()){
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
								// Within 5 s after a recording start or 8 s after a stop, park is
								// refused with a message naming which one.
								if (getStartRecordingState(outgoingCallId) || getEndRecordingState(outgoingCallId)) {
									AlertDialog.Builder builder = new AlertDialog.Builder(VoipCallStatusActivity.this, R.style.RCAccessibilitySupportDialog);
									builder.setIcon(R.drawable.symbol_exclamation)
											.setTitle(getString(R.string.call_park_in_recording_voice_title))
											.setMessage(getStartRecordingState(outgoingCallId) ?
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
								// With more than one park location the user picks one (request
								// 104); otherwise the call goes straight to the public location.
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
		// Flip runs the same network, tone and recording checks as park, then opens the flip
		// target list (request 1) and ignores incoming calls until it returns.
		com.appdynamics.eumagent.runtime.g.a(flipButton, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(!NetworkChangeReceiver.isNetworkReady() || !RcRegistrationManager.isSIPStackReady()){
                            Logger3.info("[RC]VoipCallStatusActivity", "Ignore the Flip button action. The network or the sip stack is not ready");
                            return;
                        }

						if (holdBlockedByTone()){
							return;
						}

						long outgoingCallId = currentCall.getId();
						if (getStartRecordingState(outgoingCallId) || getEndRecordingState(outgoingCallId)) {
							AlertDialog.Builder builder = new AlertDialog.Builder(VoipCallStatusActivity.this, R.style.RCAccessibilitySupportDialog);
							builder.setIcon(R.drawable.symbol_exclamation)
									.setTitle(getString(R.string.call_flip_in_recording_voice_title))
									.setMessage(getStartRecordingState(outgoingCallId) ?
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
		completeCallButton = (ActiveCallKeyPadView) findViewById(R.id.btn_call_completecall);
        com.appdynamics.eumagent.runtime.g.a(completeCallButton, completeCallClickListener);
		completeCallButton.setContentDescription(getString(R.string.accessibility_complete_call));

        endCallButton = (ActiveCallKeyPadView) findViewById(R.id.btn_call_endcall);
        com.appdynamics.eumagent.runtime.g.a(endCallButton, endCallClickListener);
        endCallButton.setEnabled(false);
        qualityImage = (ImageView)findViewById(R.id.quality_image_view);
        avatarImage = (ImageView)findViewById(R.id.hd_image_view);

        //handle locker overlay
        if (!ActivityUtils.isTablet())
        {
            // Phones only: the lock overlay is transparent or solid according to the setting, and
            // is handed to the locker again after a rebuild.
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
                screenLockManager.setScreenLocker(lockerOverlay);
            }
        }
    }

    //For Park To Location
    private void park(final boolean isPark)
    {
        // true parks at the public location and shows its number; false parks at the location
        // chosen by callIdentifier. Status 0 is success, -3 and -5 not supported, -7 on hold, -100
        // all slots full, -1 another not-supported text, anything else a generic failure.
        AsyncCommandResult result = new AsyncCommandResult() {
            @Override
            public void onCallControlResult(String type, final int status, String message,
                                            final String parkNumber, final String extraInfo, final String moreInfo) {
                super.onCallControlResult(type, status, message, parkNumber, extraInfo, moreInfo);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activeCallHandler == null) {
                            activeCallHandler = new ActiveCallHandler();
                        }
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        switch (status) {
                            case 0:
                                // With paging enabled, the success dialog also offers to page a
                                // group.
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
            ParkLocation parkLocation = ParkLocationStore.getInstance().getLocation(callIdentifier);
            String script = String.format(getString(R.string.park_to_info),
                    parkLocation.getName());
            currentCall.parkToParkLocation(script, result);
        }
    }

    /**
     * Replaces any pending message with the same code, so a newer guard period restarts the timer;
     * param is boxed as obj for CallStatusHandler.
     */
    private void sendDelayedMessage(final int what, final long delay,
                                    final long param) {
        Message msg = activityHandler.obtainMessage(what, param);
        activityHandler.removeMessages(what);
        activityHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Ids 1001 to 1004 give the call-control error dialog for park, record, flip or transfer.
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

    /**
     * Kept in activeDialog so cleanupCallState can close it when its call ends; OK clears the
     * field.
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

    /**
     * Shows the device number in local format when it parses, else as given; Switch transfers the
     * call there, Cancel and back only close.
     */
    private Dialog createPstnSwitchDialog(Context context) {
        String deviceNumber = DeviceUtils.getDeviceNumber(context);

        PhoneParser phoneParser = PhoneParserProvider.createParser(deviceNumber);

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

        // Keeps the call id so dismissStaleDialog can close this dialog if the current call
        // changes before an answer.
        if (currentCall != null) {
            callStartTime = currentCall.getId();
        }

        return carrierDialog;
    }

    /**
     * Transfers a live call to this device's own number when VoipCallChecker accepts it, and
     * schedules TransferTimeoutTask after 2 s; returns whether the transfer was sent.
     */
    private boolean transferToCarrier() {
        if (!isActivityFinishing()
                && currentCall.state() != CallState.FINISHED
                && currentCall.state() != CallState.TERMINATED) {
            String deviceNumber = DeviceUtils.getDeviceNumber(this);
            if (VoipCallChecker.isValidTransferNumber(this, deviceNumber, true)) {
                currentCall.transfer(deviceNumber);
                Handler handler = new Handler();
                handler.postDelayed(new TransferTimeoutTask(currentCall.getId()), 2000);
                return true;
            }
        }
        return false;
    }

    /**
     * Label used in analytics and passed to the transfer and flip screens; null without a current
     * call.
     */
    private String getCallTypeLabel() {
        if (currentCall == null) {
            return null;
        } else {
            return currentCall.callInfo().isIncoming() ? "Incoming Call"
                    : "Outgoing call";
        }
    }

    /**
     * Changes the button and relayouts only when the state actually differs.
     */
    private void setKeyPadSelected(boolean state) {
        if (keypadVisible != state) {
            keypadVisible = state;
            dialpadButton.setSelected(keypadVisible);
            updateCallControls();
        }
    }

    /**
     * Missing ids read as false.
     */
    private boolean getStartRecordingState(long callId) {
        boolean recordingState = false;
        if (callStates.indexOfKey(callId) >= 0) {
            recordingState = callStates.get(callId);
        }
        Logger3.verbose("[RC]VoipCallStatusActivity", "getStartRecordingState() callId :" + callId
                + "::start recording state:" + recordingState);
        return recordingState;
    }

    private void setStartRecordingState(long callId, boolean recordingState) {
        boolean oldRecordingState = false;
        if (callStates.indexOfKey(callId) >= 0) {
            oldRecordingState = callStates.get(callId);
        }
        Logger3.verbose("[RC]VoipCallStatusActivity", "setStartRecordingState() callId :" + callId
                + "::start recording old state:" + oldRecordingState
                + "::start recording new state:" + recordingState);

        callStates.put(callId, recordingState);
    }

    private boolean getEndRecordingState(long callId) {
        boolean recordingState = false;
        if (callMuted.indexOfKey(callId) >= 0) {
            recordingState = callMuted.get(callId);
        }
        Logger3.verbose("[RC]VoipCallStatusActivity", "getEndRecordingState() callId :" + callId
                + "::end recording state:" + recordingState);
        return recordingState;
    }

    private void setEndRecordingState(long callId, boolean recordingState) {
        boolean oldRecordingstate = false;
        if (callMuted.indexOfKey(callId) >= 0) {
            oldRecordingstate = callMuted.get(callId);
        }
        Logger3.verbose("[RC]VoipCallStatusActivity", "setEndRecordingState() callId :" + callId
                + "::end recording old state:" + oldRecordingstate
                + "::end recording new state:" + recordingState);
        callMuted.put(callId, recordingState);
    }

    /**
     * Rebuilds the layout when the orientation changed while the screen was stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        Logger3.verbose("[RC]VoipCallStatusActivity", "onRestart(): starting...");
        int newOrientation = DeviceUtils.getOrientation(this);

        if (newOrientation != callInfoIndex) {
            ReleaseLogger.verbose("[RC]VoipCallStatusActivity", "onRestart(): orientation changed: "
                    + newOrientation);
            initScreen(newOrientation);
        }
        Logger3.verbose("[RC]VoipCallStatusActivity", "onRestart(): finished");
    }

    /**
     * Rebuilds only for a real orientation change; on tablets it also redraws the quality icon of
     * a talking, unheld call and applies the configuration to the UiTransformer.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int newOrientation;

        if (newConfig.orientation != Configuration.ORIENTATION_UNDEFINED) {
            newOrientation = newConfig.orientation;
        } else {
            newOrientation = DeviceUtils.getScreenOrientation(this);
        }

        if (newOrientation != callInfoIndex) {
            ReleaseLogger
                    .verbose("[RC]VoipCallStatusActivity", "configurationChanged(): orientation changed; rebuild");
            initScreen(newOrientation);
            updateControls((SipOperationResult) null, false);

            if (screenLockManager != null) {
                screenLockManager.onOrientationChanged();
            }
        } else {
            ReleaseLogger.verbose("[RC]VoipCallStatusActivity", "configurationChanged(): orientation not changed");
        }

        if (ActivityUtils.isTablet()) {
            if (currentCall != null && qualityImage != null
                    && currentCall.state() == CallState.TALK
                    && !currentCall.getMedia().isHold()) {
                int qualityTier = currentCall.getVoiceQualityLevel();
                // A level outside 1 to 3, or one updateSignalQuality could not draw, falls back to
                // the perfect icon; for example level 0 shows it too.
                if (qualityTier < 1 || qualityTier > 3
                        || !updateSignalQuality(qualityTier)) {
                    qualityImage.setVisibility(View.VISIBLE);
                    qualityImage.setImageResource(R.drawable.icon_in_call_quality_perfect);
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

    /**
     * The search key is consumed on this screen; other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed;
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

    /**
     * Every call-control tap is logged with the call direction and the operation name.
     */
    private void reportCallControl(String Operation) {
        HashMap<String, String> infoCallControl = new HashMap<>();
        infoCallControl.put("Call Type", getCallTypeLabel());
        infoCallControl.put("Operation", Operation);
        FlurryEvents.logEventWithProperties("Call Control", infoCallControl);
    }

    /**
     * Logs the network in use at the switch: the mobile network name, or WiFi otherwise.
     */
    private void reportSwitchToCarrier() {
        HashMap<String, String> infoSwitchCarrier = new HashMap<>();

        if (NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.MOBILE) {
            infoSwitchCarrier.put("Network Type",
                    NetworkUtils.getMobileNetworkName(this));
        } else {
            infoSwitchCarrier.put("Network Type", "WiFi");
        }

        FlurryEvents.logEventWithProperties("Switch to Carrier",
                infoSwitchCarrier);
    }

    /**
     * A Bluetooth route also logs the connected Bluetooth devices.
     */
    private void reportAudioSource(String option) {
        if("Bluetooth".equals(option)) {
            FlurryEvents.logBluetoothDevices("Active Call");
        }
        HashMap<String, String> infoAudioSource = new HashMap<>();
        infoAudioSource.put("Call Type", getCallTypeLabel());
        infoAudioSource.put("Option", option);
        FlurryEvents.logEventWithProperties("Call Control Audio Source",
                infoAudioSource);
    }

    /**
     * Logged when a call connects: codec, media encryption, echo cancellation type and, if a
     * quality check ran, its rating, network, loss/RTT and bandwidth/jitter.
     */
    private void reportCallStart(TelephonyCall call) {
        HashMap<String, String> infoCallStart = new HashMap<>();
        String codecName = call.getCodecName();
        infoCallStart.put("Codec", codecName);
        String mediaSecureMode = "Plain";
        if (call.isSecured()) {
            mediaSecureMode = "Secure";
        }
        infoCallStart.put("Media Secure Mode", mediaSecureMode);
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

    /**
     * Only calls whose getCallDuration is at least 1 are reported.
     */
    private void reportCallEnd(TelephonyCall call) {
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
            // Maximum delay is getMaxJB times 1000 plus getJBDiscardRate, with one decimal; for
            // example 0.12 and 0.5 give 120.5.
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

    /**
     * Groups the engine's echo cancellation modes into AEC, AECM, Built-in or Unknown for
     * reporting.
     */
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

    /**
     * Compares arrival times of the SIP invite and the push message: with both set the label names
     * the earlier one (sip 1200 and gcm 1000 give GCM); a zero time means only the other arrived.
     */
    private String getNotificationType(TelephonyCall call) {
        String type;
        long sip = call.callInfo().getSipArrivalTime();
        long gcm = call.callInfo().getGCMArrivalTime();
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

    /**
     * Absolute gap between the two arrival times, or NULL if either is zero; 1200 and 1000 give
     * 200.
     */
    private String getGcmSipDelay(TelephonyCall call) {
        String delay;
        long sip = call.callInfo().getSipArrivalTime();
        long gcm = call.callInfo().getGCMArrivalTime();
        if (sip == 0 || gcm == 0) {
            delay = "NULL";
        } else {
            delay = String.format("%d",Math.abs(sip - gcm));
        }
        return delay;
    }

    /**
     * Reported only for incoming calls whose state is TERMINATED.
     */
    private void reportGcmSipNotification(TelephonyCall call) {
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

    /**
     * Moves the task to the back only while PhoneNumberUtils2 reports a call still going; a
     * refusal is only logged.
     */
    private void moveToBackground() {
        if (PhoneNumberUtils2.isInCall(this)) {
            if (!VoipCallStatusActivity.this.moveTaskToBack(true)) {
                Logger3.error("[RC]VoipCallStatusActivity",
                        "onBackPressed :moveTaskToBack() false");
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
            case 5:
                String flipNum = preferences.getCallFlipNumber();
                String flipName = preferences.getCallFlipName();
                // Case 5 also stores the text in flipToastText for the complete-call toast.
                flipText = String.format(getString(R.string.voip_call_flip_toast), flipName + " " + flipNum);
                flipToastText = flipText;
                break;

            case 6:
                // Case 6 returns just the rest-flip number and leaves flipToastText unchanged.
                flipText = preferences.getRestFlipNumber();
                break;

            default:
                break;
        }

        return flipText;
    }

    /**
     * Takes results from the transfer picker (101), flip list (1), held-call list (103) and park
     * location screen (104).
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Logger3.verbose("[RC]VoipCallStatusActivity", "onActivityResult(requestCode=" + requestCode + ", resultCode=" + resultCode + ",...)");
        super.onActivityResult(requestCode, resultCode, data);
        // dispatch results of the transfer, call flip, call picker and park location screens
        if (requestCode == 101) {
            if (resultCode == 102) { // finish transfer an active call

                String phoneNumber = data.getStringExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_NUMBER");
                String phoneName = data.getStringExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_NAME");

                // With no number nothing is transferred, but the transfer state below is still
                // reset.
                if (!TextUtils.isEmpty(phoneNumber)) {
                    final Handler transferTimeout = new Handler();
                    try {
                        // The transfer request goes out now; a controls refresh follows after 1 s,
                        // and TransferTimeoutTask hangs up the call after 2 s unless an error
                        // message named it.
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
                        // The toast, report and timeout are in finally, so they happen even if
                        // transfer threw.
                        Toast.makeText(VoipCallStatusActivity.this, String.format(getResources()
                            .getText(R.string.voip_call_transfer_toast).toString(), phoneName), Toast.LENGTH_SHORT)
                            .show();
                        reportCallEvent("Transfer Completed");
                        // Keeps the transfer button disabled for this call until the timeout task
                        // removes the id.
                        pendingTransferIds.add(callerId2);
                        transferTimeout.postDelayed(new TransferTimeoutTask(callerId2), 2000);
                    }

                }

            }
            // Every picker result, including a cancel, ends the transfer state and lets incoming
            // calls ring again.
            callerId2 = 0;
            setIgnoreIncomingCall(false);
            return;
        }
        // Flip list result: complete call replaces end call, and the toast text is built from the
        // label and number.
        if (requestCode == 1) {


            if (data != null) {
                sendUiMessage(1000, 0, 0L);
                flipInProgress = false;
                endCallButton.setVisibility(View.GONE);
                completeCallButton.setVisibility(View.VISIBLE);

                String originFlipToast = getString(R.string.voip_call_flip_toast);
                String flipNumber = data.getStringExtra("REST_FLIP_NUMBER");
                String flipLabel = data.getStringExtra("REST_LABEL");
                String flipToast = String.format(originFlipToast, flipLabel + " " + data.getStringExtra("REST_NUMBER"));
                flipToastText = flipToast;
                // Only an all-digit flip number is used; a held call is unheld first and the flip
                // sent 500 ms after a 200 answer, or 1500 ms on devices that DeviceUtils singles
                // out.
                if (!TextUtils.isEmpty(flipNumber) && TextUtils.isDigitsOnly(flipNumber)) {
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
                                                    runOnUiThread(new Runnable() {
                                                        public void run() {

                                                            boolean buttonPressed = false;
                                                            if (activeCallHandler == null)
                                                                activeCallHandler = new ActiveCallHandler();
                                                            final Message message = new Message();
                                                            final Bundle data = new Bundle();
                                                            data.putString("sip_command_type", "flip");
                                                            data.putBoolean("button_pressed_status", buttonPressed);
                                                            // Result 0 keeps the flip UI; -5 reports flip not
                                                            // supported and any other code a generic failure,
                                                            // and both make ActiveCallHandler undo the flip UI.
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
                    // Both stay disabled until ActiveCallHandler re-enables them after a failure
                    // or updateControls runs again.
                    transferButton.setEnabled(false);
                    flipButton.setEnabled(false);
                }
            }
        } else if (requestCode == 103) {
            // Held-call list result: the chosen call, found by id, is ended or switched to, then
            // the screen refreshes.
            if (resultCode == RESULT_OK && data != null) {
                long callId = data.getLongExtra("id", -1);
                if (callId >= 0) {
                    List<TelephonyCall> calls = PhoneManager.activeCalls();
                    if (calls != null) {
                        for (TelephonyCall call : calls) {
                            if (call.getId() == callId) {
                                if (data.getBooleanExtra("end", false)) {
                                    call.hangUp();
                                } else {
                                    activateCallDelayed(call);
                                }
                                break;
                            }
                        }
                        updateControls((SipOperationResult) null, false);
                        onDataChanged().refresh();
                        return;
                    }
                }
            }
        } else if (requestCode == 104) {
            // PARK_EXT_ID 'public' parks at the public location, any other id at that location.
            if (resultCode == RESULT_OK && data != null) {
                callIdentifier = data.getStringExtra("PARK_EXT_ID");
                park("public".equals(callIdentifier));
            }
        }
    }

    /**
     * Not cancelable; OK passes false, which finishes only when a park of the last call set
     * callEnded.
     */
    private void showParkFailedDialog() {
        if (confirmDialog == null || !confirmDialog.isShowing()) {
            confirmDialog = new AlertDialog.Builder(this, R.style.RCAccessibilitySupportDialog).setCancelable(false)
                .setIcon(R.drawable.symbol_exclamation).setTitle(R.string.park_call_failed_title)
                .setMessage(R.string.park_call_failed_message)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onParkDialogResult(false);
                    }
                }).show();
        }
    }

    /**
     * Park success without paging; OK passes on whether the park was public.
     */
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
     * Park success with paging: Yes also opens the paging group list, No just closes; both pass on
     * whether the park was public.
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
     * A public park ends the call through the end-call listener with autoDismissOnPark, giving an
     * immediate finish; a located park finishes only if it was the last call.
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

    /**
     * Sets the activity result and finishes after delay ms through message 2, or now for a delay
     * of 0; the whole step is skipped while a blocking VoIP prompt is up.
     */
    private void finishWithDelay(int resultCode, long delay) {
        Logger3.verbose("[RC]VoipCallStatusActivity", "finish(resultCode = " + resultCode + ", delay = " + delay + "ms)...");
        if (isCallInProgress) {
            Logger3.warn("[RC]VoipCallStatusActivity", "finish: mIsFinishOnVoipUnavailable is true, suspend the finish process");
        } else {
            finishRequested = true;
            setResult(resultCode);
            if (delay > 0) {
                activityHandler.sendEmptyMessageDelayed(MSG_FINISH_ACTIVITY, delay);
            } else {
                CallLogPollPolicy.getInstance(this).handleEvent(this, 2);
                finish();
            }
        }
    }


    /**
     * Refreshes flip targets when forwarding is on, rereads the audio state, refreshes controls
     * and layout, and sets incoming-call ignoring from the call's flipped mark.
     */
    @Override
    protected void onResume() {
        Logger3.info("[RC]VoipCallStatusActivity", "onResume() is starting... ");
        super.onResume();

        if (autoDial) {
            if (RcmProviderHelper.isCallForwardingEnabled(this, UserSettings.getInstance().getCurrentMailboxId())) {
                Logger3.info("[RC]VoipCallStatusActivity", "onResume() updateCallFlipList... ");
                RestCallFlip.updateCallFlipList(this, UserSettings.getInstance().getCurrentMailboxId(), true);
            }
        }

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

        if (currentCall != null) {
            if (currentCall.callInfo().isFlipped()) {
                setIgnoreIncomingCall(true);
            } else {
                setIgnoreIncomingCall(false);
            }
        }


        // A pending restart flag on the application becomes a one-time import error dialog, then
        // the flag is cleared.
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
        // Any flip in progress ends when the screen resumes.
        flipInProgress = false;
        dismissStaleDialog();
        activityHandler.sendEmptyMessage(5);

        if (currentCall.state() == CallState.TERMINATED || currentCall.state() == CallState.FINISHED) {

            qualityImage.setVisibility(View.INVISIBLE);
            durationText.setVisibility(View.INVISIBLE);

        }


        Logger3.info("[RC]VoipCallStatusActivity", "onResume() finished ");
    }

    // releases a dialog left over from another call
    private void dismissStaleDialog() {
        // The carrier dialog belongs to the call whose id is in callStartTime; a different current
        // call closes it and resets both timing fields.
        if (carrierDialog != null) {
            long currentCallId = currentCall.getId();
            if (callStartTime != currentCallId) {
                carrierDialog.dismiss();
                carrierDialog = null;
                callStartTime = -1;
                callStartTime2 = 0;
            }
        }
    }

    /**
     * Skips if a prompt is already up; otherwise, when VoIP is restricted, queues prompt 0 and
     * ends the active calls.
     */
    private void checkCountryBlock() {
        Logger3.info("[RC]VoipCallStatusActivity", "checkVoipCountryBlock start");
        if (isCallInProgress) {
            Logger3.warn("[RC]VoipCallStatusActivity", "checkVoipCountryBlock: a voip prompt is already shown");
            return;
        }

        if (NetworkUtils.isVoipRestricted()) {
            hangUpActiveCalls();
        }
    }

    /**
     * Skips if a prompt is already up; otherwise, when VoIP is restricted, queues prompt 1 and
     * ends every call.
     */
    private void checkVoipUnavailable() {
        Logger3.info("[RC]VoipCallStatusActivity", "checkVoipUnavailable start");
        if (isCallInProgress) {
            Logger3.warn("[RC]VoipCallStatusActivity", "checkVoipUnavailable: already in voip unavailable state");
            return;
        }

        if (NetworkUtils.isVoipRestricted()) {
            hangUpAllCalls();
        }
    }

    /**
     * Queues the WWAN prompt unless one is already up; no restriction check is made.
     */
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
    	if (firstFocusDone || !hasFocus)
    		return;
    	Logger3.info("[RC]VoipCallStatusActivity", "onWindowFocusChanged(true): FIRST START");
        this.firstFocusDone = true;
    }

    protected void onPause() {
        super.onPause();
        Logger3.verbose("[RC]VoipCallStatusActivity", "onPause is starting... ");
    }

    /**
     * Tears down: restores incoming-call ringing unless flipped, unsubscribes the current call,
     * clears every handler's queue, releases the wake lock, broadcasts the remaining call counts
     * and restarts quality detection once no call is left.
     */
    public void onDestroy() {
        super.onDestroy();
        Logger3.verbose("[RC]VoipCallStatusActivity", "onDestroy is starting...");
        if (currentCall != null) {
            // A flipped call keeps incoming calls ignored after the screen is gone.
            if (!currentCall.callInfo().isFlipped()) {
                setIgnoreIncomingCall(false);
                Logger3.verbose("[RC]VoipCallStatusActivity", "onDestroy sendIgnoreInCallBroadcast false...");
            }
            // Only the current call is unsubscribed; other calls keep their callbacks.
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

        // Same counting as startCall; INITIAL calls without a to number are also hung up here.
        for (TelephonyCall call : PhoneManager.calls()) {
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
            if (call.state() == CallState.INITIAL && (call.callInfo().to() == null || call.callInfo().to().isEmpty())) {
            	call.hangUp();
            }
        }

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
        	try {
        		unregisterReceiver(profileImageReceiver);
        	} catch(Exception e) {
        		Logger3.error("[RC]VoipCallStatusActivity", "onDestroy: " + e);
        	}
        }

        if (activeCount == 0 && callsOnHold == 0) {
            Logger3.verbose("[RC]VoipCallStatusActivity", "There is no active/hold call. Start network quality detection ...");
            NetworkQualityDetectionHelper.startNetworkQualityDetection(true);
        }
    }

    /**
     * Central refresh: sets every button from the current call, the ending flag, audio state,
     * cellular call state and flip, transfer and recording status, then redraws name, status and
     * tone state; ending disables everything.
     */
    private void updateControls(SipOperationResult lastOperationResult, boolean ending) {
        // No call: every control is disabled and the dialpad cleared.
        if (currentCall == null) {
            endCallButton.setEnabled(false);
            endCallButton.setContentDescription(getString(R.string.accessibility_end_call));
            if(muteButton != null)
                muteButton.setEnabled(false);
            holdButton.setEnabled(false);
            speakerButton.setEnabled(false);
            dialpadButton.setEnabled(false);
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
            // Duration is elapsed seconds since the call started; a call started 125 000 ms ago
            // shows 02:05.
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
                dialpadButton.setEnabled(false);

                endCallButton.setEnabled(false);
                endCallButton.setContentDescription(getString(R.string.accessibility_end_call));
                durationLabel.setEnabled(false);
                callerNumberView.setEnabled(false);
                backgroundImage.setVisibility(View.VISIBLE);
            } else {
                // playback is true for any call that has not ended.
                boolean playback = (currentCall.state() != CallState.TERMINATED && currentCall.state() != CallState.FINISHED);

                Logger3.verbose("[RC]VoipCallStatusActivity", "updateControls: audio: isPlayback:" + playback +"; mAudioState(!=null).isSpeakerEnabled:" +
                        (audioState!=null && audioState.isSpeakerEnabled() && audioState.isBluetooth() && audioState.isBluetoothEnabled()));
                updateSpeakerButton(playback);

                if (currentCall.state() == CallState.FINISHED || currentCall.state() == CallState.TERMINATED) {
                    boolean endCallAccess = !currentCall.callInfo().isIncoming()
                            && (currentCall.state() != CallState.FINISHED && currentCall.state() != CallState.TERMINATED);
                    endCallButton.setEnabled(endCallAccess);

                    holdButton.setEnabled(false);
                    dialpadButton.setEnabled(false);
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

                    dialpadButton.setEnabled(true);
                    if(muteButton!=null)
                        muteButton.setEnabled(playback);
                    holdButton.setEnabled(currentCall.state() == CallState.TALK);

                    if (!playback) {
                        if(muteButton!=null)
                            muteButton.setEnabled(true);
                    }

                    int callState;
                    // Without a TelephonyManager the cellular call state counts as idle.
                    if (telephonyManager == null) {
                        callState = TelephonyManager.CALL_STATE_IDLE;
                    } else {
                        callState = telephonyManager.getCallState();
                    }

                    // A ringing or off-hook cellular call disables hold and speaker.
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
                        // The carrier switch needs a talking, unheld call, the keypad-extra
                        // feature and a to number for which hasStarVietnamPrefix is false.
                        boolean enable =  playback && !currentCall.getMedia().isHold() && currentCall.state() == CallState.TALK;
                        keyPadExtra.setEnabled(enable && (FeatureUtils.isKeypadExtraEnabled(this))
                                                                && !PhoneFormatter.hasStarVietnamPrefix(currentCall.callInfo().to()));
                    }
  
                    // Record, park and transfer need a talking call; flip also needs it to be the
                    // only active call. Hold, a pending transfer or a flipped call disable them
                    // again below.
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

                        int activeCalls = PhoneManager.activeCalls().size();
                        if (activeCalls > 1) {
                            flipButton.setEnabled(false);
                        } else if (activeCalls == 1) {
                            flipButton.setEnabled(currentCall.state() == CallState.TALK);
                        }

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

                        // A flipped call keeps only unhold possible (hold enabled only if held,
                        // and not during a cellular call), and complete call replaces end call.
                        if (isFlipped) {
                            parkButton.setEnabled(false);
                            recordButton.setEnabled(false);
                            transferButton.setEnabled(false);
                            flipButton.setEnabled(false);
                            if (keyPadExtra != null) {
                                keyPadExtra.setEnabled(false);
                            }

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

                            // The ignore-incoming-call broadcast goes out once per screen for a
                            // flipped call.
                            if(!flipHandled) {
                                flipHandled = true;
                                setIgnoreIncomingCall(true);
                            }
                        }

                    }
                }

                // Mute text, description, selection and icon all follow the media mute flag.
                if(muteButton!=null) {
                    muteButton.setText(currentCall.getMedia().isMute() ? R.string.voip_call_button_text_unmute : R.string.voip_call_button_text_mute);
                    muteButton.setContentDescription(getString(R.string.voip_call_button_text_mute), currentCall.getMedia().isMute());
                    muteButton.setSelected(currentCall.getMedia().isMute());
                    setButtonDrawable(muteButton, currentCall.getMedia().isMute() ? R.drawable.active_call_unmute : R.drawable.active_call_mute);
                }
                Logger3.info("[RC]VoipCallStatusActivity", "updateControls: mBtnCompleteCall enabled: " + completeCallButton.isEnabled());
            }
        }
        // Runs in every case, including no call, to redraw the status line, name and tone state.
        updateCallInfo(currentCall, lastOperationResult);
        updateKeypadForTone();
    }

    /**
     * Sets the quality icon from the call's voice level, only while talking.
     */
    private void updateCallQuality() {
        if (currentCall.state() == CallState.TALK) {
            updateSignalQuality(currentCall.getVoiceQualityLevel());
            // When the VBR UI log setting is on, the VBR status is shown in the number line.
            if(MediaSettings.getVBRUILog() && callerNumberView != null && currentCall != null){
                // With the VBR UI log setting on, the name line shows the VBR status instead.
                callerNumberView.setText(currentCall.getVBRStatus());
            }
        }
    }


    /**
     * Without a call, shows ended or failure text from the result and an empty avatar; with one,
     * shows the state text, then resolves name and avatar now and again once the contact binds.
     */
    private void updateCallInfo(TelephonyCall newCall,
                                        SipOperationResult lastOperationResult) {

        if (newCall == null) {
            Logger3.warn("[RC]VoipCallStatusActivity", "updateControls callInfo = null");
            if (getIntent().getIntExtra("com.ixlevan.android.intent.extra.VOIP_CALL_TYPE", -1) == 1) {
                if (!ringOutRequested) {
                    ringOutRequested = true;
                }
            }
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
            
            // With at most one active call the chronometer is hidden.
            if (PhoneManager.activeCalls().size() <= 1) {
                if (statusText.getVisibility() == View.VISIBLE) {
                	updateSignalQuality(-1);
                }
                callTimer.setVisibility(View.GONE);
            }

            if (contactInfoMap.get(currentCall.getId()) == null) {
                contactInfoMap.put(currentCall.getId(), new CallNameResolver());
            }

            final SipMessageInput input = SipMessageParser.parseSipMessage
                    (currentCall.getPrcHeader());
            Logger.d(String.format("contactInfoMap for currentTelephonyCall  #%d  exists: %b", currentCall.getId(), contactInfoMap.get(currentCall.getId()) == null));
            updateContactInfoView(input);
            updateAvatar();

            // When bindContact finishes, name and avatar are redrawn with the same parsed header.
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
     * Chooses the big name line and small number line: a returning parked call shows 'Return
     * parked', unknown incoming, park or switch-over callers show anonymous, otherwise a contact
     * name wins, then the display name, then the formatted number.
     */
    private void updateContactInfoView(SipMessageInput input) {

        if (contactInfoMap.get(currentCall.getId()) == null) {
            contactInfoMap.put(currentCall.getId(), new CallNameResolver());
        }

        String displayName = contactInfoMap.get(currentCall.getId()).getDisplayName(currentCall.callInfo(),
                    input, toNumber, toName);

        String fromNumber;
        if(currentCall.callInfo().isIncoming())
            fromNumber = currentCall.callInfo().from();
        else
            fromNumber = CallNameResolver.resolveParkedNumber(
                    currentCall.callInfo().to());

        String callDisplayName = contactInfoMap.get(currentCall.getId()).getContactName();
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
                || isParkNumber(currentCall.callInfo().to())
                || currentCall.isCallSwitchOver()
                )
                && currentCall.callInfo().isUnknown(fromNumber)) {
            // unknown caller is shown as anonymous
            setContactName(getString(R.string.call_name_anonymous));
            durationLabel.setVisibility(View.GONE);
        } else {
            if (callDisplayName != null && !currentCall.callInfo().isQueueCall()) {
                if (TextUtils.isEmpty(fromNumber)) {
                    fromNumber = PhoneParserProvider.formatLocalCanonical(toNumber);
                }
            } else {
                if (fromNumber != null &&
                        displayName != null && fromNumber.equals(displayName)) {
                    // empty name - number only
                    displayName = null;
                }
                // Incoming numbers are always formatted; outgoing ones containing ',' or '#' stay
                // as dialed.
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

                // With no display name but a number, callDisplayName becomes null and the number
                // shows as the name.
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
            // Outgoing: the number line shows the dialed number only when a name is on the big
            // line and the number is neither empty nor Anonymous.
            if (!currentCall.callInfo().isIncoming()) {

                if (callDisplayName != null) {
                    String unparkedNumber = CallNameResolver.resolveParkedNumber(currentCall.callInfo().to());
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
                // Incoming: the number line shows the caller's number, in local format when it
                // parses, unless it is empty or a queue call.
                if (callDisplayName != null) {
                    String incomingNum = currentCall.callInfo().from();
                    if (TextUtils.isEmpty(incomingNum)
                            || CallNameResolver.isQueueNumberCall(currentCall.callInfo())) {
                        durationLabel.setVisibility(View.GONE);
                    } else {
                        PhoneParser parser = PhoneParserProvider.createParser(incomingNum);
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
     * On phones, names over 15 characters use the smaller long-name size; with the VBR log on a
     * fixed 16 sp is used; digits are spaced out for screen readers.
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
        callerNumberView.setContentDescription(PhoneNumberUtils2.spaceOutDigits(name));
    }

    /**
     * Picks the audio button's text, icons, enabled state and audioRouteIndex from audioState;
     * devices without an earpiece use the first group of cases, devices with one the second.
     */
    private void updateSpeakerButton(boolean enabled) {
        boolean z = true;
        boolean mediaReady = enabled && audioState != null;
        // Enabled only for a call not ended with a known state that offers the speaker; the
        // branches below may override this.
        speakerButton.setEnabled(mediaReady && audioState.isSpeakerEnabled());

        if (enabled && audioState != null) {
            if (!RCMediaManager.hasEarpiece()) {
                // No earpiece, speaker and Bluetooth both available: route 2, with the Bluetooth
                // icon while Bluetooth is in use.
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
                int iconRes = R.drawable.active_call_speaker_default;
                if (audioState.isBluetooth()) {
                    speakerButton.setBackground(R.drawable.active_call_bluetooth_bg);
                    iconRes = R.drawable.active_call_bluetooth;
                } else if (audioState.isSpeaker()) {
                    speakerButton.setBackground(R.drawable.active_call_speaker_bg);
                    iconRes = R.drawable.active_call_speaker;
                } else {
                    speakerButton.setBackground(R.drawable.active_call_speaker_default_bg);
                }
                setButtonDrawable(speakerButton, iconRes);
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
                int iconRes;
                if (audioState.isBluetooth()) {
                    iconRes = R.drawable.active_call_bluetooth;
                } else {
                    iconRes = R.drawable.active_call_headset;
                }
                setButtonDrawable(speakerButton, iconRes);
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

        // Selected exactly when the speaker is in use.
        if (audioState == null || !audioState.isSpeaker()) {
            z = false;
        }
        speakerButton.setSelected(z);
    }

    /**
     * Returns null while talking, 'ended' or a failure text once ended, and 'connecting'
     * otherwise; it also sets the timer, status, duration and secure views' visibility.
     */
    private String getCallStatusText(CallState state, SipOperationResult callInfo) {
        String info;
        switch (state) {
            case TALK:
                callTimer.setVisibility(View.GONE);
                statusText.setVisibility(View.GONE);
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

                // A failed result gets failure text except for states 4 and 2, which keep the
                // plain ended text.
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

    /**
     * Busy text only for error code 14 with a SIP 486 or 600 sub-code; any other failure reads as
     * a network failure.
     */
    private String getFailureText(SipOperationResult sipCallInfo, String ended) {
        String failureText = ended;
        if (sipCallInfo != null && !sipCallInfo.isSuccess()) {
            int errorCode = sipCallInfo.getErrorCode();
            int state = sipCallInfo.getErrorSubCode();
            if (errorCode != 14 || (state != SipErrorCodes.StatusCode.PJSIP_SC_BUSY_HERE.getCode()
                    && state != SipErrorCodes.StatusCode.PJSIP_SC_BUSY_EVERYWHERE.getCode())) {
                failureText = getString(R.string.voip_call_network_failure);
            } else {
                failureText = getString(R.string.voip_call_line_busy);
            }
        }

        return failureText;
    }

    /**
     * One tick per second: updates the duration, animates the quality icon and re-posts message
     * 1102 while the handler exists.
     */
    private void updateCallTimer() {
        if (currentCall == null || currentCall.state() != CallState.TALK) {
            onSelectionCountChanged(8);
            setSecureIndicatorVisibility(8);
            updateSignalQuality(-1);
        } else {
            long callStartTimeMills = currentCall.getCallStartTime();
            if (callStartTimeMills > 0) {
                durationText.setText(DateUtils.formatElapsedTime((SystemClock.elapsedRealtime() - callStartTimeMills) / 1000));
                durationText.setGravity(5);
                if (callTimer.getVisibility() != View.VISIBLE) {
                    onSelectionCountChanged(0);
                    setSecureIndicatorVisibility(0);
                }
            }

            // Ticks 1 to 3 show level 3; from tick 4 the counter stays at 3 and the real level is
            // redrawn when the toggle is true, on ticks 5, 7, 9 and so on.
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

        // The loop continues even when no call is talking; onStop, handleCompletion and onDestroy
        // remove it.
        if (activityHandler2 != null) {
            Message msg = activityHandler2.obtainMessage(1102, 1102, 0);
            activityHandler2.sendMessageDelayed(msg, 1000);
        }

    }

    /**
     * True while the call plays a tone; call controls are refused then and the buttons are redrawn
     * as disabled.
     */
    private boolean holdBlockedByTone() {
        if (!currentCall.isPlayingTone()) {
            return false;
        }
        Logger3.info("[RC]VoipCallStatusActivity", "Call cannot be held while playing tone");
        updateKeypadForTone();
        return true;
    }

    /**
     * While an unheld call plays a tone, saves the call buttons' enabled states once, disables
     * them and shows 'reconnecting'; when the tone stops, restores them and hides the status.
     */
    private void updateKeypadForTone() {
        boolean featureEnabled = NetworkUtils.isFeatureEnabled(this);
        if (currentCall != null && currentCall.getMedia() != null && !currentCall.getMedia().isHold()) {
            if (currentCall.isPlayingTone()) {
                if (!callEnding) {
                    buttonStates[0] = flipButton.isEnabled();
                    buttonStates[1] = holdButton.isEnabled();
                    buttonStates[2] = parkButton.isEnabled();
                    buttonStates[3] = recordButton.isEnabled();
                    buttonStates[4] = transferButton.isEnabled();
                    if (featureEnabled) {
                        // keyPadExtra is saved and restored only when the feature flag is on.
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

    /**
     * Route label for analytics: Bluetooth, then headset, then speaker; otherwise Speaker without
     * earpiece and Earpiece with one.
     */
    private String getAudioRouteName(AudioState audiostate) {
        String name;
        if (!RCMediaManager.hasEarpiece()) {
            name = "Speaker";
        } else {
            name = "Earpiece";
        }

        if (audiostate.isBluetooth()) {
            name = "Bluetooth";
        } else if (audiostate.isHeadset()) {
            name = "HeadSet";
        } else if (audiostate.isSpeaker()) {
            name = "Speaker";
        }

        return name;
    }

    /**
     * On resume: closes a stale carrier dialog, closes the keypad opened for another call,
     * refreshes banner and layout, and forces the top quality level for 4 s through callEnded2.
     */
    private void resetCallUi() {
        dismissStaleDialog();
        if (currentCall != null && holdStartTime != currentCall.getId()) {
            keypadVisible = false;
            dialpadButton.setSelected(false);
        }
        onDataChanged().refresh();
        updateCallControls();
        callEnded2 = true;
        if (flagResetHandler != null) {
            flagResetHandler.removeMessages(140);
            Message msg = flagResetHandler.obtainMessage();
            msg.what = 140;
            msg.arg1 = MSG_RESET_CALL_ENDED_FLAG;
            flagResetHandler.sendMessageDelayed(msg, 4000);
        }
    }

    /**
     * arg1 above 0 asks to end the screen when no active call remains.
     */
    private void handleSyncCallState(Message msg) {
        boolean isDestroyIfNoActiveCalls = false;
        if (msg.arg1 > 0) {
            isDestroyIfNoActiveCalls = true;
        }

        Logger3.verbose("[RC]VoipCallStatusActivity",
                " UIMessageHandler sf_synchronize_call_state isDestroyIfNoActiveCalls:" + isDestroyIfNoActiveCalls);
        int size = PhoneManager.activeCalls().size();
        if (isDestroyIfNoActiveCalls && size == 0) {
            Logger3.warn("[RC]VoipCallStatusActivity", " UIMessageHandler sf_synchronize_call_state syncCallInfo No active calls");
            sendCallInfo(new SipOperationResult(true, true, 3, 0, 0, null, true));
        }
    }

    /**
     * Quality level from message 1011 (arg1): callEnded2 forces level 3; the other short-lived
     * flags skip the update; a held call hides the icon and restores lastEvent.
     */
    private void handleCallStateChange(Message msg) {
        if (callEnded2) {
            updateSignalQuality(3);
        } else if (!firstFlag && !audioSourceOpened && !callActivated) {
            if (!PhoneManager.activeCalls().isEmpty()) {
                if (currentCall.getMedia().isHold()) {
                    activeCallCount = lastEvent;
                    updateSignalQuality(-1);
                    callStartTime2 = 0;
                } else {
                    activeCallCount = msg.arg1;
                    if (currentCall.state() == CallState.TALK) {
                        updateSignalQuality(activeCallCount);
                    }
                    // With the feature flag on, a level of 1 or below starts one timed check
                    // (callStartTime2 records when), and a better level cancels it.
                    if (NetworkUtils.isFeatureEnabled(this)) {
                        if (activeCallCount <= 1) {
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

    /**
     * arg1 names the failed operation: 1 transfer, 2 record, 3 stop record, 4 hold, 5 unhold, 6
     * flip; obj, if present, is the call id kept in transferCallId. A refresh follows in every
     * case.
     */
    private void handleControlError(Message msg) {
        if (msg.obj != null) {
            transferCallId = ((Long) msg.obj).longValue();
        }

        if (msg.arg1 == 4) {
            Logger3.error("[RC]VoipCallStatusActivity", " UIMessageHandler: HOLD failed");
            Dialog dialog = createAlertDialog(this, R.string.call_control_call_hold_error_title,
                    R.string.call_control_call_hold_error_messages);
            dialog.show();
        } else if (msg.arg1 == 5) {
            Logger3.error("[RC]VoipCallStatusActivity", " UIMessageHandler: UNHOLD failed");
            Dialog dialog = createAlertDialog(this, R.string.call_control_call_unhold_error_title,
                    R.string.call_control_call_unhold_error_messages);
            dialog.show();
        } else if (msg.arg1 == 2) {
            Logger3.error("[RC]VoipCallStatusActivity", " UIMessageHandler: RECORD failed");
            Dialog dialog = createAlertDialog(this, R.string.call_control_call_recording_error_title,
                    R.string.call_control_call_recording_error_messages);
            dialog.show();
        } else if (msg.arg1 == 3) {
            Logger3.error("[RC]VoipCallStatusActivity", " UIMessageHandler: UNRECORD failed");
            Dialog dialog = createAlertDialog(this, R.string.call_control_stop_recording_error_title,
                    R.string.call_control_stop_recording_error_messages);
            dialog.show();
        } else if (msg.arg1 == 1) {
            Logger3.error("[RC]VoipCallStatusActivity", " UIMessageHandler: TRANSFER failed");
            Dialog dialog = createAlertDialog(this, R.string.call_control_call_transfer_error_title,
                    R.string.call_control_call_transfer_error_messages);
            dialog.show();
        } else if (msg.arg1 == 6) {
            Logger3.error("[RC]VoipCallStatusActivity", " UIMessageHandler: FLIP failed");
            Dialog dialog = createAlertDialog(this, R.string.call_control_call_flip_error_title,
                    R.string.call_control_call_flip_error_messages);
            dialog.show();
        }
        sendUiMessage(1000, 0, 0);
    }

    /**
     * The first audio state is reported once a call label and prior state exist; later ones only
     * when the route label changes. The new state is stored and controls redrawn.
     */
    private void handleAudioUpdate(Message msg) {
        AudioState status = (AudioState) msg.obj;
        Logger3.verbose("[RC]VoipCallStatusActivity", " UIMessageHandler sf_update_audio : " + status);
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
        audioState = status;
        updateControls((SipOperationResult) null, false);
    }

    /**
     * value is boxed as a Long in obj; nothing is sent before onCreate builds the handler or after
     * onDestroy.
     */
    private void sendUiMessage(int messageType, int arg1, long value) {
        if (activityHandler2 != null) {
            Message msg;
            try {
                msg = Message.obtain(activityHandler2, messageType);
                msg.arg1 = arg1;
                msg.obj = value;
                msg.sendToTarget();
            } catch (Exception e) {
                Logger3.error("[RC]VoipCallStatusActivity", "SendMessage " + e);
            }
        }
    }

    /**
     * arg1 carries the result's error code (0 for null) and obj the result for handleCompletion.
     */
    private void sendCallInfo(SipOperationResult result) {
        if (activityHandler2 != null) {
            Message message;
            try {
                message = Message.obtain(activityHandler2, 1001);
                message.arg1 = result != null ? result.getErrorCode() : 0;
                message.obj = result;
                message.sendToTarget();
            } catch (Exception e) {
                Logger3.verbose("[RC]VoipCallStatusActivity", "sendMessage " + e);
            }
        }
    }

    /**
     * Posts a controls refresh plus a screen lock for setup and talk states, or an unlock once the
     * call ended; with no active call only the refresh.
     */
    private void updateCurrentCallState() {
        dismissStaleDialog();
        if (PhoneManager.activeCalls().size() > 1 && !allCallsHeld) {
            onDataChanged().refresh();
        }

        if (PhoneManager.activeCalls().isEmpty()) {
            Logger3.warn("[RC]VoipCallStatusActivity",
                    " updateUICurrentCallState: wrong call id Send sf_update_controls & sf_synchronize_call_state ");
            sendUiMessage(1000, 0, 0);
        } else {
            if (SharedState.debugEnabled) {
                Logger3.warn("[RC]VoipCallStatusActivity",
                        " updateUICurrentCallState callId:" + currentCall.getId() + " State:" + currentCall.state());
            }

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

    /**
     * Every caller here passes reason 4; the locker handles it.
     */
    private void lockScreen(int reason) {
        Logger2.info("[RC]VoipCallStatusActivity", "lockScreen() : " + reason);
        if (screenLockManager != null) {
            screenLockManager.lockScreen(reason);
        }
    }

    private void unlockScreen(int reason) {
        Logger3.verbose("[RC]VoipCallStatusActivity", "unlockScreen() : " + reason);
        if (screenLockManager != null) {
            screenLockManager.unlockScreen(reason);
        }
    }

    /**
     * Broadcasts whether incoming calls should be ignored; set while transferring or flipping and
     * cleared afterwards.
     */
    private void setIgnoreIncomingCall(boolean ignoreIncomingCall) {
        Intent intent = new Intent(WtlInstance.ACTION_SET_IGNORE_INCOMING_CALL_STATE);
        intent.putExtra(WtlInstance.EXTRA_IGNORE_INCOMING_CALL_STATE, ignoreIncomingCall);
        sendBroadcast(intent);
    }

	/**
	 * Levels 0 to 3 pick an icon and description, -1 hides it, other values make it invisible;
	 * returns false only when the view is missing or centered, visible duration text hides the
	 * icon.
	 */
	private boolean updateSignalQuality(int signalQuality) {
		if (qualityImage != null) {
			if (durationText.getGravity() == Gravity.CENTER && durationText.getVisibility() == View.VISIBLE) {
				qualityImage.setVisibility(View.INVISIBLE);
			}
			else {
				switch (signalQuality) {
					case -1:
						qualityImage.setVisibility(View.GONE);
						break;
					case 0:
						qualityImage.setVisibility(View.VISIBLE);
						qualityImage.setImageResource(R.drawable.icon_in_call_quality_unusable);
						qualityImage.setContentDescription(getResources().getString(R.string.accessibility_signal_strength, 0));
						break;
					case 1:
						qualityImage.setVisibility(View.VISIBLE);
						qualityImage.setImageResource(R.drawable.icon_in_call_quality_poor);
						qualityImage.setContentDescription(getResources().getString(R.string.accessibility_signal_strength, 1));
						break;
					case 2:
						qualityImage.setVisibility(View.VISIBLE);
						qualityImage.setImageResource(R.drawable.icon_in_call_quality_average);
						qualityImage.setContentDescription(getResources().getString(R.string.accessibility_signal_strength, 2));
						break;
					case 3:
						qualityImage.setVisibility(View.VISIBLE);
						qualityImage.setImageResource(R.drawable.icon_in_call_quality_perfect);
						qualityImage.setContentDescription(getResources().getString(R.string.accessibility_signal_strength, 3));
						break;
					default:
						qualityImage.setVisibility(View.INVISIBLE);
						break;
				}

				setQualityPerfectVisibility(signalQuality, currentCall.getVoiceQualityIndicator());
				return true;
			}
		}

		return false;
	}

	/**
	 * The extra marker shows only for level 3 with a valid voice quality indicator and a visible
	 * quality icon.
	 */
	private void setQualityPerfectVisibility(int signalQuality, boolean voiceQualityIndicatorValid) {
		if ((3 == signalQuality && voiceQualityIndicatorValid) &&
				qualityImage.getVisibility() == View.VISIBLE) {
			avatarImage.setVisibility(View.VISIBLE);
		} else {
			avatarImage.setVisibility(View.INVISIBLE);
		}
	}

	private void showFirstRecordDialog() {
		// The message includes the web settings URL for this environment.
		String message = getResources().getString(R.string.first_record_dialog_message, EnvConfig.getWebSettingsBaseEnhanceUrl(this));
		AppAlertDialog.createKeyBlockingBuilder(this)
				.setTitle(R.string.first_record_dialog_title)
				.setIcon(R.drawable.symbol_exclamation)
				.setMessage(message)
				.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Finds the grid buttons; the switch button doubles as keyPadExtra and starts enabled only
	 * with network and a to number for which hasStarVietnamPrefix is false.
	 */
	private void initCallButtons() {
		buttonContainer = (ViewGroup) findViewById(R.id.voip_9_buttons_group);
		muteButton = (ActiveCallKeyPadView) buttonContainer.findViewById(R.id.btn_mute);
		dialpadButton = (ActiveCallKeyPadView) buttonContainer.findViewById(R.id.btn_dialpad);
		speakerButton = (ActiveCallKeyPadView) buttonContainer.findViewById(R.id.btn_speaker);
		holdButton = (ActiveCallKeyPadView) buttonContainer.findViewById(R.id.btn_hold);
		recordButton = (ActiveCallKeyPadView) buttonContainer.findViewById(R.id.btn_record);
		switchCallButton = (ActiveCallKeyPadView) buttonContainer.findViewById(R.id.btn_switch);
		keyPadExtra = switchCallButton;
		flipButton = (ActiveCallKeyPadView) buttonContainer.findViewById(R.id.btn_flip);
		transferButton = (ActiveCallKeyPadView) buttonContainer.findViewById(R.id.btn_transfer);
		parkButton = (ActiveCallKeyPadView) buttonContainer.findViewById(R.id.btn_park);

		boolean networkAvailable = NetworkUtils.isNetworkAvailable(this);

		if (!autoDial) {
			recordButton.setEnabled(false);
			flipButton.setEnabled(false);
			transferButton.setEnabled(false);
			parkButton.setEnabled(false);
		}
		switchCallButton.setEnabled(networkAvailable && !PhoneFormatter.hasStarVietnamPrefix(toNumber));
	}


	private void setButtonDrawable(ActiveCallKeyPadView button, int resId) {
		button.setDrawable(resId);
	}

	/**
	 * Changes the secure icon only when the account uses SECURE media; otherwise it keeps its
	 * layout visibility.
	 */
	private void setSecureIndicatorVisibility(int visibility) {
		if (AccountManagment.getAccount(IxleVanApp.getAppContext()) != null && AccountAuthority.MediaMode.SECURE
				.equals(AccountManagment.getAccount(IxleVanApp.getAppContext()).getMediaMode())) {
			secureIndicator.setVisibility(visibility);
		}
	}

	private void showErrorDialog(Context context, int title, int message) {
		AppAlertDialog.createKeyBlockingBuilder(context).setTitle(title)
				.setIcon(R.drawable.symbol_exclamation).setMessage(message)
				.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						errorDialogShown = false;
					}
				})
				.create().show();
		errorDialogShown = true;
	}

	/**
	 * Avatar order: device contact photo when a contact id is bound, else the extension profile
	 * image (queued for download first if needed, redrawn by ProfileImageReceiver), else the empty
	 * avatar; nothing without storage permission.
	 */
	private void updateAvatar() {
		if (contactInfoMap == null || currentCall == null) {
			return;
		}

		CallNameResolver nameResolver = contactInfoMap.get(currentCall.getId());
		if (avatarView == null || nameResolver == null || !ProfileImageOperator.hasStoragePermission(this)) {
			return;
		}

		if (nameResolver.getContactId() >= 0) {
			avatarView.setImageResource(R.drawable.ico_empty_avatar_middle);
			if (audioRouteController != null) {
				audioRouteController.loadPhoto(nameResolver.getContactId(), avatarView, avatarHeight, avatarHeight);
			}
		}
		else if (nameResolver.getProfileImage() != null && !TextUtils.isEmpty(nameResolver.getProfileImage().getEtag())) {
			if (ProfileImageOperator.isDownloadNeeded(nameResolver.getProfileImage().getEtag(), nameResolver.getExtMailboxId(),
					RestRequestDownloadExtensionProfileImage.PicSize.LARGE, nameResolver.getProfileImage().getUri())) {
				avatarView.setImageResource(R.drawable.ico_empty_avatar_middle);
				ProfileImageSyncService.enqueue(this, new ProfileImageInfo(nameResolver.getProfileImage(),
						RestRequestDownloadExtensionProfileImage.PicSize.LARGE, nameResolver.getExtMailboxId()));
			}
			else {
				ProfileImageOperator.displayImage(avatarView, nameResolver.getProfileImage(), nameResolver.getExtMailboxId(),
						avatarHeight, avatarHeight);
			}
		}
		else {
			avatarView.setImageResource(R.drawable.ico_empty_avatar_middle);
		}
	}

	/**
	 * Switches the screen to another call after 350 ms: deactivates the old one, holds every other
	 * live call, unholds this one, updates number and name, restarts the chronometer and makes it
	 * PhoneManager's active call.
	 */
	private void activateCallDelayed(final TelephonyCall calling) {
		Runnable activateRunnable = new Runnable() {
			@Override
			public void run() {

				if (isActivityFinishing() || calling == null) {
					return;
				}
				// callActivated makes quality updates wait 4 s.
				callActivated = true;
				if (flagResetHandler != null) {
					flagResetHandler.removeMessages(130);
					Message flagResetMsg = flagResetHandler.obtainMessage();
					flagResetMsg.what = 130;
					flagResetMsg.arg1 = MSG_RESET_CALL_ACTIVATED_FLAG;
					flagResetHandler.sendMessageDelayed(flagResetMsg, 4000L);
				}

				// On tablets an open keypad is closed by clicking its button.
				if (ActivityUtils.isTablet()) {
					if (keypadVisible) {
						dialpadButton.performClick();
					}
				}
				currentCall.deactiveCall();

				setCurrentCall(calling);
				calling.activeCall();

				for (TelephonyCall call : PhoneManager.calls()) {
					if (call.getId() != currentCall.getId() && (call.state() != CallState.TERMINATED && call.state() != CallState.FINISHED)) {
						boolean holdBeforeAction = call.getMedia().isHold();
						if (!call.getMedia().isHold()) {
							call.updateMediaStatistics();
							call.getRTCPStatistics();
						}
						call.getMedia().setHold(true, new AsyncCommandResult());
						if (!holdBeforeAction) {
							call.sendRTCPXRStatistics();
						}
					}
				}
				currentCall.setHold(false);
				currentCall.getMedia().setHold(false, new AsyncCommandResult());

				if (currentCall.callInfo().isIncoming()) {
					toNumber = currentCall.callInfo().from();
					toName = currentCall.callInfo().name();
					if (toName == null) {
						toName = toNumber;
					}
				}
				else {
					toNumber = CallNameResolver.resolveParkedNumber(currentCall.callInfo().to());
					toName = currentCall.callInfo().name();
					if (toName == null) {
						toName = toNumber;
					}
				}

				onDataChanged().refresh();
				VoipCallStatusActivity.this.lockScreen(4);
				callTimer.setBase(currentCall.getCallStartTime());
				callTimer.setGravity(Gravity.RIGHT);
				callTimer.start();
				PhoneManager.setActiveCall(currentCall);
				updateControls(null, false);
			}
		};
		activityHandler2.removeCallbacks(activateRunnable);

		activityHandler2.postDelayed(activateRunnable, 350);
	}

	/**
	 * Not cancelable; the three choices are RingOut plus VoIP hang-up, continue with VoIP, or hang
	 * up, and each clears alertDialog and networkQualityTask.
	 */
	private AlertDialog createThreeButtonNetworkDialog() {
		AlertDialog.Builder builder = AppAlertDialog.createKeyBlockingBuilder(this);


		final AlertDialog dialog;
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view =
				layoutInflater.inflate(R.layout.vertical_three_buttons_dialog_layout, null);

		builder.setTitle(R.string.network_quality_warning_dialog_title)
				.setIcon(R.drawable.symbol_exclamation);
		builder.setView(view);
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);

		TextView dialogMessage = (TextView) view.findViewById(R.id.vertical_dialog_message);
		TextView button1 = (TextView) view.findViewById(R.id.vertical_dialog_button_1);
		TextView button2 = (TextView) view.findViewById(R.id.vertical_dialog_button_2);
		TextView button3 = (TextView) view.findViewById(R.id.vertical_dialog_button_3);

		dialogMessage.setText(R.string.network_quality_warning_dialog_with_ringout_content);
		button1.setText(R.string.network_quality_warning_dialog_use_ringout);
		com.appdynamics.eumagent.runtime.g.a(button1, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reportBadNetworkPopup(true, "Yes, Use RingOut");
				launchRingOutCall();
				hangUpCall();
				dialog.dismiss();
				alertDialog = null;
				networkQualityTask = null;
			}
		});

		button2.setText(R.string.network_quality_warning_dialog_use_voip);
		com.appdynamics.eumagent.runtime.g.a(button2, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reportBadNetworkPopup(true, "Continue with VoIP");
				startCall(currentCall);
				dialog.dismiss();
				alertDialog = null;
				networkQualityTask = null;
			}
		});

		button3.setText(R.string.network_quality_warning_dialog_cancel);
		com.appdynamics.eumagent.runtime.g.a(button3, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reportBadNetworkPopup(true, "Cancel");
				hangUpCall();
				dialog.dismiss();
				alertDialog = null;
				networkQualityTask = null;
			}
		});

		return dialog;
	}

	/**
	 * Not cancelable; the choices are continue with VoIP or hang up, and each clears alertDialog
	 * and networkQualityTask.
	 */
	private AlertDialog createTwoButtonNetworkDialog() {
		AlertDialog.Builder builder = AppAlertDialog.createKeyBlockingBuilder(this);

		final AlertDialog dialog;
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view =
				layoutInflater.inflate(R.layout.vertical_two_buttons_dialog_layout, null);

		builder.setTitle(R.string.network_quality_warning_dialog_title)
				.setIcon(R.drawable.symbol_exclamation);
		builder.setView(view);
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);

		TextView dialogMessage = (TextView) view.findViewById(R.id.vertical_dialog_message);
		TextView button1 = (TextView) view.findViewById(R.id.vertical_dialog_button_1);
		TextView button2 = (TextView) view.findViewById(R.id.vertical_dialog_button_2);

		dialogMessage.setText(R.string.network_quality_warning_dialog_without_ringout_content);
		button1.setText(R.string.network_quality_warning_dialog_use_voip);
		com.appdynamics.eumagent.runtime.g.a(button1, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reportBadNetworkPopup(false, "No, Use VoIP");
				startCall(currentCall);
				dialog.dismiss();
				alertDialog = null;
				networkQualityTask = null;
			}
		});

		button2.setText(R.string.network_quality_warning_dialog_cancel);
		com.appdynamics.eumagent.runtime.g.a(button2, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reportBadNetworkPopup(false, "Cancel");
				hangUpCall();
				dialog.dismiss();
				alertDialog = null;
				networkQualityTask = null;
			}
		});

		return dialog;
	}

	private boolean isSimReady() {
		int simState = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimState();
		return simState == TelephonyManager.SIM_STATE_READY;
	}

	/**
	 * Logs which warning was shown and the option picked.
	 */
	private void reportBadNetworkPopup(boolean ringOutCapable, String option) {
		HashMap<String, String> map = new HashMap<>();
		if (ringOutCapable) {
			map.put("Type", "RingOut capable");
		} else {
			map.put("Type", "Not RingOut capable");
		}
		map.put("Option", option);
		Logger3.info("[RC]VoipCallStatusActivity", "Report bad network popup to Flurry: " + map.toString());
		FlurryEvents.logEvent("Bad Network Pop up", map);
	}

	/**
	 * End-call path for the warning dialogs: closes the keypad, hangs up, sends a completion if no
	 * active call was counted, then redraws from the call state.
	 */
	private void hangUpCall() {
		if (keypadVisible) {
			keypadVisible = false;
			dialpadButton.setSelected(false);
			updateCallControls();
		}
		speakerButton.setEnabled(false);
		int count = PhoneManager.activeCalls().size();
		callEnding = false;
		currentCall.hangUp();
		if (count == 0) {
			sendCallInfo(new SipOperationResult(true, true, 1, 0, 0, null, false));
		}
		lockScreen(4);
		updateCurrentCallState();
	}

	private boolean isRingOutCapable() {
		// Requires the one-leg RingOut mode (0), which calls out from this phone.
		return RcmProviderHelper.getRingoutMode(this) == 0;
	}

	private void showSwitchCallSuccessToast() {
		Toast.makeText(this, R.string.switch_call_success, Toast.LENGTH_LONG).show();
	}

	/**
	 * Screen readers hear the label followed by selected or unselected.
	 */
	private void announceButtonState(View view, String text, boolean selected) {
		if (selected) {
			view.announceForAccessibility(text + "," + getString(R.string.accessibility_call_button_selected));
		} else {
			view.announceForAccessibility(text + "," + getString(R.string.accessibility_call_button_unselected));
		}
	}
}
