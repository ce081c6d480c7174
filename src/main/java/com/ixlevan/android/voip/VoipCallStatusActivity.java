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

public class VoipCallStatusActivity extends SwipeBackActivity implements ActivityCallback {
    /**
     * This is static, so one value is shared by every instance of this activity in the process.
     */
    public static boolean inCallScreenVisible;

    /**
     * These codes go in Message.what and are handled by CallStatusHandler.
     */
    private static final int MSG_FINISH_ACTIVITY = 2;
    private static final int MSG_SET_START_RECORDING = 3;
    private static final int MSG_SET_END_RECORDING = 4;

    /**
     * These codes go in Message.arg1 and are handled by FlagResetHandler. Their values are kept
     * apart from the what codes above, so a code cannot be read as the wrong kind.
     */
    private static final int MSG_RESET_FIRST_FLAG = 11;
    private static final int MSG_RESET_AUDIO_SOURCE_FLAG = 12;
    private static final int MSG_RESET_CALL_ACTIVATED_FLAG = 13;
    private static final int MSG_RESET_CALL_ENDED_FLAG = 14;

    private class ProfileImageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent, or any action other than the profile image update, is ignored, so the
            // avatar is refreshed only for that one action.
            if (intent != null &&
                    TextUtils.equals("com.ixlevan.android.intent.action.ACTION_PROFILE_EXTENSION_IMAGE_UPDATED",
                            intent.getAction())) {
                VoipCallStatusActivity.this.updateAvatar();
            }
        }
    }

    private static class CallStatusHandler extends Handler {
        private final SoftReference<VoipCallStatusActivity> activityRef;

        public CallStatusHandler(VoipCallStatusActivity activity) {
            this.activityRef = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The handler holds the activity only through a SoftReference, so a queued message
            // does not keep it strongly reachable. Once the reference is cleared, every message is
            // dropped.
            final VoipCallStatusActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case MSG_FINISH_ACTIVITY:
                    // A second finish request that arrives while the activity is already finishing
                    // is ignored, so the poll-policy event is sent at most once per finishing
                    // activity.
                    if (!activity.isFinishing()) {
                        CallLogPollPolicy.getInstance(activity)
                                .handleEvent(activity, 2);
                        // When callEnded is set, the activity is kept open even though the poll
                        // event has already been sent.
                        if (!activity.callEnded) {
                            // The activity finishes before the park and switch fields are cleared,
                            // so both happen in the same message.
                            activity.finish();
                            // The park location and switch-call parameters are cleared only on
                            // this finishing path. If the activity is kept open, they survive for
                            // later use.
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
                    // msg.obj must be a boxed Long call id. A null obj throws NullPointerException
                    // on unboxing, and any other type throws ClassCastException.
                    final long callIdStart = (Long) msg.obj;
                    // The recording state is applied for the call id carried in the message, not
                    // for the current call.
                    activity.setStartRecordingState2(callIdStart, false);
                    break;
                case MSG_SET_END_RECORDING:
                    final long callIdEnd = (Long) msg.obj;
                    activity.setEndRecordingState2(callIdEnd, false);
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
            // Any flag reset that arrives after the activity reference has been cleared is
            // dropped.
            final VoipCallStatusActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Unlike CallStatusHandler, this handler dispatches on arg1 rather than what. A sender
            // that sets only what ends in the default branch and changes nothing.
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

    private CallStatusHandler activityHandler;
    private PowerManager.WakeLock wakeLock;
    private IxleVanApp app;
    private final int audioRouteIndex;
    private boolean autoDial;
    private boolean autoDismissOnPark;
    private boolean initialized;
    private boolean finishRequested;
    private LongSparseArray<Boolean> callStates;
    private LongSparseArray<Boolean> callMuted;
    private HashSet<Long> pendingTransferIds;
    private LongSparseArray<CallNameResolver> callNameResolvers;

    private Dialog carrierDialog;
    // ui controls
    private Chronometer callTimer;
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
    private ActiveCallKeyPadView keyPadExtra;
    private ActiveCallKeyPadView flipButton;
    private ActiveCallKeyPadView recordButton;
    private ActiveCallKeyPadView completeCallButton;
    private ActiveCallKeyPadView parkButton;
    private ActiveCallKeyPadView holdButton;
    private ActiveCallKeyPadView holdButton2;
    private LinearLayout actionButtonsLayout;

    private CallDialpad dialpad;
    /* Avatar */
    private int avatarHeight;
    private ImageView backgroundImage;
    private ImageView avatarImage;
    private ImageView avatarImage2;
    private ImageView statusIcon;
    private SimpleDraweeView avatarView;

    private int callInfoIndex;

    /* activity handler */
    private ActivityHandler activityHandler2;
    private ActiveCallHandler activeCallHandler;
    private Handler activityHandler3;
    private FlagResetHandler flagResetHandler;

    /**
     * the call
     */
    private TelephonyCall currentCall;

    String parkLocation;
    private String callIdentifier;
    RingOutAgent.SwitchCallParam switchCallParam;
    private String toName;
    String toNumber;
    private String countryId;
    String dialedNumber;
    String dialedName;
    private String callerId;

    private CallPanel callPanel = null;
    private CallStateMonitor callStateMonitor;
    private AudioSourceDialog audioSourceDialog;
    private ContactPhotoLoader contactPhotoLoader;
    private UiTransformer uiTransformer;
    private ProfileImageReceiver profileImageReceiver;

    private AlertDialog promptDialog;
    private AlertDialog alertDialog;
    private Dialog activeDialog;

    private int callType;
    private final View.OnClickListener muteClickListener;
    private final View.OnClickListener transferClickListener;
    private final View.OnClickListener endCallClickListener;
    private final View.OnClickListener completeCallClickListener;
    private boolean callEnded;
    private int lastEvent;
    private AudioState audioState = null;
    private boolean audioRouteShown = false;

    private Dialog confirmDialog;

    private boolean firstFocusDone = false;
    private boolean incomingNetworkType;

    private int activeCallCount;

    private boolean screenActive = false;

    private PhoneStateChangedReceiver.OnPhoneStateListener phoneStateListener;

    private final DialogInterface.OnCancelListener cancelListener;
    private CallInfoTask activeCallTracker;
    private RCMediaManager mediaManager;
    private RCMediaManager.AudioRouteChangedCallback audioRouteCallback;
    private long callStartTime;
    private long transferCallId;
    private long lastClickTime;
    private long lastHoldClickTime;
    private long lastRecordClickTime;
    private long lastFlipClickTime;
    private TelephonyManager telephonyManager;

    private boolean blinkToggle;
    private int blinkCount;
    private boolean audioRouteLocked;
    private boolean firstFlag;
    private boolean audioSourceOpened;
    private boolean callActivated;
    private boolean callEnded2;
    private boolean isCallInProgress;
    private boolean keypadVisible = false;
    private boolean isCallback;
    private boolean callEnding;
    private boolean errorDialogShown;
    private boolean isLoading;

    private boolean flipInProgress;
    private boolean flipHandled;
    private boolean[] buttonStates;

}
