package com.ixlevan.android.voip;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.lorsatec.android.activity.ActivityCallback;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.sip.result.SipOperationResult;
import com.lorsatec.parsers.sipmessage.SipMessageInput;
import com.ixlevan.android.R;
import com.ixlevan.android.phone.PhoneFormatter;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.service.clientInfo.NetworkQualityDetectionHelper;
import com.ixlevan.android.utils.CallLogPollPolicy;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.ActiveCallKeyPadView;
import com.ixlevan.android.wtl.support.CallNameResolver;
import com.ixlevan.android.wtl.support.SipMessageParser;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.internal.NetworkQualityReport;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * This screen shows the current VoIP call and any calls on hold. UI changes arrive as handler
 * messages.
 */
public class VoipCallStatusActivity extends SwipeBackActivity implements ActivityCallback {
    private static final String TAG = "[RC]VoipCallStatusActivity";

    /**
     * These are what-codes handled by CallStatusHandler. Codes 3 and 4 carry a call id in obj.
     */
    public static final int sf_finish_activity = 2;
    public static final int sf_start_recording = 3;
    public static final int sf_stop_recording = 4;

    private ImageView callBackground;
    private TextView callInfoText;

    private View callInfoView;

    private Chronometer callTimer;

    private ActiveCallKeyPadView transferButton;
    private ActiveCallKeyPadView addCallButton;

    private int callInfoIndex;
    private int avatarHeight;
    private boolean callEnded;
    private TelephonyCall currentCall;
    private HashSet<Long> pendingTransferIds;
    private long transferCallId;


    private Handler activityHandler3;
    private boolean pendingRefresh = false;
    private CallInfoTask activeCallTracker = null;
    private ActivityHandler activityHandler2;
    private NetworkQualityTask networkQualityTask;
    private LongSparseArray<CallNameResolver> contactInfoMap;
    private com.ixlevan.android.voip.ProximityUtils screenLockManager;


    private boolean firstFlag;
    private boolean audioSourceOpened;
    private boolean callActivated;
    private boolean callEnded2;
    String toNumber;
    String parkLocation;
    RingOutAgent.SwitchCallParam switchCallParam;

    public static boolean inCallScreenVisible;

    /**
     * The activity is held through a SoftReference so a queued message does not keep it reachable.
     * Once the reference is cleared, messages are dropped.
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
                    // For 1001, obj is cast unchecked, so senders must put a SipOperationResult
                    // there. A null result is ignored.
                    SipOperationResult result = (SipOperationResult) message.obj;
                    Logger3.verbose(TAG, " UIMessageHandler sf_completion info : " + result);
                    if (result != null) {
                        activity.handleCompletion(result);
                    }
                } else if (message.what == 1002) {
                    Logger3.verbose(TAG, " UIMessageHandler sf_update_call_state");
                    activity.updateCurrentCallState();
                } else if (message.what == 1102) {
                    Logger3.verbose(TAG, " UIMessageHandler sf_update_duration");
                    activity.updateCallTimer();
                    activity.updateKeypadForTone();
                } else if (message.what == 1105) {
                    Logger3.info(TAG, " UIMessageHandler sf_lock_screen");
                    activity.lockScreen2(4);
                } else if (message.what == 1106) {
                    Logger3.info(TAG, " UIMessageHandler sf_unlock_screen");
                    activity.unlockScreen2(4);
                } else if (message.what == 1010) {
                    // An audio update without an obj is ignored.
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
     * This tracks the active calls other than currentCall and drives the on-hold banner and the
     * call timer. Its methods synchronize on the tracker, so refresh and the view updates see one
     * consistent list.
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
         * The active list is copied, so removing currentCall changes only this tracker's list.
         * remove matches by equals.
         */
        public synchronized void refresh() {
            this.onHoldCalls = new ArrayList<TelephonyCall>(PhoneManager.activeCalls());
            this.onHoldCalls.remove(currentCall);
            this.updateOnHoldView();
        }

        private synchronized void updateOnHoldView() {
            String displayName = null;
            // The banner shows only while at least one other call exists. Otherwise it is hidden
            // and its click listener is cleared.
            if (this.onHoldCalls != null && !this.onHoldCalls.isEmpty()) {
                if (this.onHoldCalls.size() == 1) {
                    callInfoText.setVisibility(View.VISIBLE);
                    TelephonyCall call = this.onHoldCalls.get(0);
                    // The first time a call is seen, only a resolver is created, so displayName
                    // stays null and is resolved below. Later refreshes reuse the cached contact
                    // name.
                    if (contactInfoMap.get(call.getId()) == null) {
                        contactInfoMap.put(call.getId(), new CallNameResolver());
                    } else {
                        displayName = contactInfoMap.get(call.getId()).getContactName();
                    }

                    SipMessageInput sipMessageInput = SipMessageParser.parseSipMessage(call.getPrcHeader());
                    String from;
                    if (call.callInfo().isIncoming()) {
                        from = call.callInfo().from();
                    } else {
                        from = CallNameResolver.formatDisplayNumber(call.callInfo().to());
                    }

                    // An unknown caller always shows as anonymous, even when a contact name is
                    // cached.
                    if (call.callInfo().isUnknown(from)) {
                        displayName = VoipCallStatusActivity.this.getString(R.string.call_name_anonymous);
                    } else if (displayName == null) {
                        displayName = contactInfoMap.get(call.getId()).appendCallInfo(call.callInfo(), sipMessageInput, from, "");
                        if (TextUtils.isEmpty(displayName)) {
                            displayName = PhoneParserProvider.formatLocalCanonical(from);
                        }
                    }

                    // Long names are capped at 20 characters plus "...". For example, a
                    // 25-character name shows its first 20 characters and then "...", 23 in all.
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
                    // When other calls exist, the info area shrinks to the multi-call height. The
                    // top margin is set on phones only.
                    LinearLayout.LayoutParams callInfoViewLayoutParam = (LinearLayout.LayoutParams) VoipCallStatusActivity.this.callInfoView.getLayoutParams();
                    callInfoViewLayoutParam.height = VoipCallStatusActivity.this.getResources().getDimensionPixelOffset(R.dimen.active_call_multi_call_call_info_height);
                    if (!ActivityUtils.isTablet()) {
                        callInfoViewLayoutParam.setMargins(0, VoipCallStatusActivity.this.getResources().getDimensionPixelOffset(R.dimen.active_call_avatar_margin_top_multiple_call), 0, 0);
                    }

                    VoipCallStatusActivity.this.callInfoView.setLayoutParams(callInfoViewLayoutParam);
                }

                com.appdynamics.eumagent.runtime.g.a(callInfoText, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The list is built at tap time from the tracker's current onHoldCalls.
                        // Because refresh swaps in a new list, the tap sees the latest one.
                        ArrayList<VoipOnHoldCall> voipOnHoldCalls = new ArrayList<VoipOnHoldCall>();

                        for (TelephonyCall call : onHoldCalls) {
                            VoipOnHoldCall onHoldCall = new VoipOnHoldCall();
                            String number = call.callInfo().isIncoming() ? call.callInfo().from() : CallNameResolver.formatDisplayNumber(call.callInfo().to());

                            String name;
                            if (call.callInfo().isUnknown(number)) {
                                name = getApplicationContext().getString(R.string.call_name_anonymous);
                            } else {
                                name = PhoneParserProvider.formatLocalCanonical(number);
                            }

                            SipMessageInput sipMessageInput = SipMessageParser.parseSipMessage(call.getPrcHeader());
                            String contactName = contactInfoMap.get(call.getId()).getContactName();

                            if (contactName == null) {
                                contactName = contactInfoMap.get(call.getId()).appendCallInfo(call.callInfo(), sipMessageInput, number, "");
                            }

                            // The resolver's name replaces the formatted number only if it is a
                            // real name: not null, not the number itself, and not an unknown
                            // marker.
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

                        // With more than one call on hold, the list screen opens (the tablet
                        // layout on tablets) and replies under request code 103. With exactly one,
                        // that call is switched to directly.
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
         * While the call is being set up the timer shows "connecting". In TALK it runs from the
         * call start, and it stops once the call has ended. A held call in TALK leaves the timer
         * as it is.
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
                            // Chronometer counts against elapsedRealtime, so getCallStartTime must
                            // use that same clock or the shown duration is off.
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
     * This clears one of four flags, chosen by arg1 from 11 to 14. The what-code is not read, and
     * any other arg1 does nothing.
     */
    private static class FlagResetHandler extends Handler {
        private final SoftReference<VoipCallStatusActivity> activityReference;

        public FlagResetHandler(VoipCallStatusActivity activity) {
            this.activityReference = new SoftReference<VoipCallStatusActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            VoipCallStatusActivity activity = this.activityReference.get();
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

    private static class CallStatusHandler extends Handler {
        private final SoftReference<VoipCallStatusActivity> activities;

        public CallStatusHandler(VoipCallStatusActivity activity) {
            this.activities = new SoftReference<VoipCallStatusActivity>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            VoipCallStatusActivity activity = activities.get();
            if (activity != null) {
                // The activity finishes at most once: this is skipped if it is already finishing
                // or if callEnded is set. Park location and switch parameters are cleared only on
                // this path.
                switch (message.what) {
                    case sf_finish_activity:
                        if (!activity.isFinishing()) {
                            CallLogPollPolicy.getInstance(activity).handleEvent(activity, 2);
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
                    case sf_start_recording:
                        // For what-codes 3 and 4, obj must be the Long id of the call.
                        activity.setStartRecordingState2((Long) message.obj, false);
                        break;
                    case sf_stop_recording:
                        activity.setEndRecordingState2((Long) message.obj, false);
                        break;
                    default:
                        break;
                }
            }

        }
    }

    /**
     * The avatar is reloaded only for the profile-image-updated action. Null intents and other
     * actions are ignored.
     */
    private class ProfileImageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (TextUtils.equals("com.ixlevan.android.intent.action.ACTION_PROFILE_EXTENSION_IMAGE_UPDATED", intent.getAction())) {
                    updateAvatar();
                }
            }
        }
    }

    /**
     * When detection is enabled, this waits one second and then reads the latest report. When it
     * is disabled or the wait is interrupted, the result is null, which takes the fallback path.
     */
    private class NetworkQualityTask extends AsyncTask<Void, Void, NetworkQualityReport> {
        @Override
        protected NetworkQualityReport doInBackground(Void... params) {
            NetworkQualityReport report = null;

            try {
                if (NetworkQualityDetectionHelper.isNetworkQualityDetectionEnabled()) {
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
            networkQualityTask = null;
        }

        @Override
        protected void onPostExecute(NetworkQualityReport result) {
            this.applyNetworkQualityReport(result);
        }

        protected void applyNetworkQualityReport(NetworkQualityReport report) {
            // A null networkQualityTask marks this check as abandoned, and the result is then
            // dropped. The good-rating path and the abandoned path both clear the field.
            if (activityHandler3 != null && currentCall != null && networkQualityTask != null) {
                if (report != null) {
                    Logger3.info(TAG, String.format("Get new network quality rating %d", report.getRating()));
                    currentCall.setNetworkQualityReport(report);
                } else {
                    Logger3.warn(TAG, "New Network quality is null");
                }

                // A rating above 1 is enough to start the VoIP call. For example, a rating of 2
                // starts it, while a rating of 1 or no report at all falls through to the choice
                // below.
                if (report != null && report.getRating() > 1) {
                    startCall(currentCall);
                    networkQualityTask = null;
                } else {
                    // The call counts as going to a park location when its to number is a park
                    // number. When there is no to number, it counts as one when a parkLocation was
                    // given.
                    boolean isParkLocation = false;
                    String to = currentCall.callInfo().to();
                    if (TextUtils.isEmpty(to)) {
                        isParkLocation = !TextUtils.isEmpty(parkLocation);
                    } else {
                        isParkLocation = isPrkNumber(to);
                    }

                    boolean isSwitch = switchCallParam != null;
                    // RingOut needs a ready SIM and RingOut support. It is ruled out for numbers
                    // with the star Vietnam prefix, park locations and call switches. The outcome
                    // goes to activityHandler3 as an empty message with what-code 4 or 3.
                    boolean useRingOut = isSimReady() && canUseRingOut() && !PhoneFormatter.hasStarVietnamPrefix(toNumber) && !isParkLocation && !isSwitch;
                    if (useRingOut) {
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
     * This runs when a transfer wait expires. It drops the pending id and hangs up the call unless
     * it is the one recorded in transferCallId. A call that is already gone is ignored.
     */
    private class TransferTimeoutTask implements Runnable {
        long callId;

        TransferTimeoutTask(long id) {
            this.callId = id;
        }

        @Override
        public void run() {
            pendingTransferIds.remove(callId);
            if (transferCallId != callId) {
                TelephonyCall call = PhoneManager.getTelephonyCallById(callId);
                if (call != null) {
                    // The count is read before hangUp, so a count of 1 means no call is left once
                    // this one is hung up. Only then is the end reported so the screen can finish.
                    int activeCallCount = PhoneManager.activeCalls().size();
                    call.hangUp();
                    if (activeCallCount == 1) {
                        Logger3.warn(TAG, "Transfer failed , End call and Finish activity. No more active calls.");
                        VoipCallStatusActivity.this.sendCallInfo(new SipOperationResult(true, true, 1, 0, 0, null, false));
                    }
                }
            }
        }
    }
}
