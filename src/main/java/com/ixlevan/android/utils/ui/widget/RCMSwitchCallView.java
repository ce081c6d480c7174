/*
 * Shows a banner that offers to move the user's one active call onto this device, and runs the
 * dialogs that carry out that move. Two broadcast receivers keep the `activeCalls` list current.
 * One replaces the list from call switch data, dropping calls that are not connected, held or
 * outbound-ringing, calls already reported ended, and out-of-sequence updates. The other removes
 * calls when they end, or remembers the end if it arrives first. After each change
 * `updateVisibility` recomputes the banner state and tells the listener. A tap picks a dialog path
 * from the VoIP and emergency-terms settings, and every path ends in `showContinueSwitchDialog`,
 * which re-checks the list before switching.
 */
package com.ixlevan.android.utils.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.presence.PresenceAPI;
import com.lorsatec.android.utils.media.RCMediaManager;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.contacts.ContactMatcher;
import com.ixlevan.android.contacts.ContactProxyProvider;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.model.parklocation.BasicPresenceInfo;
import com.ixlevan.android.model.parklocation.BasicPresenceInfo.ActiveCall;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.settings.RingOutMode;
import com.ixlevan.android.settings.TermsWebViewDialog;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.PhoneNumberUtils2;
import com.ixlevan.android.utils.RCMBanner;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.phoneparser.PhoneParser;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.PhoneManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class RCMSwitchCallView extends LinearLayout implements View.OnClickListener, RCMBanner.Banner {

    /**
     * Tag used for every log line written by this view and its receivers.
     */
    private static final String TAG = "[RC]RCMSwitchCallView";

    private Context context;
    /**
     * Last visibility computed by `updateVisibility` and returned by `getState`; it can differ
     * from the view's real visibility until the listener applies it.
     */
    private int bannerVisibility = View.GONE;

    private VoipCallChangeReceiver voipCallReceiver;
    private CallSwitchDataChangeReceiver callSwitchReceiver;

    private RCMBanner.VisibilityChangeListener visibilityListener;

    /**
     * Calls that can be switched, replaced whole by each call switch broadcast and shrunk by
     * call-end broadcasts; the banner shows only while it holds exactly one call.
     */
    private ArrayList<ActiveCall> activeCalls = new ArrayList<ActiveCall>();

    private final int sequenceCacheSize = 30;
    /**
     * Latest sequence number seen per session id, kept in insertion order so the oldest session
     * can be evicted first.
     */
    private LinkedHashMap<String,Integer> sequenceNumbers = new LinkedHashMap<String, Integer>(sequenceCacheSize);

    /**
     * Call-end events that arrived before their call appeared in switch data, keyed by call id
     * plus SIP tags and checked by `isEndedCall`.
     */
    private List<EndedCallInfo> endedCalls = new ArrayList<>();

    @SuppressWarnings("unused")
    public RCMSwitchCallView(Context context) {
        super(context);
        init(context);
    }

    @SuppressWarnings("unused")
    public RCMSwitchCallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        inflate(context, R.layout.banner_switch_call, this);
        g.a(this, this);
    }

    @Override
    protected void onAttachedToWindow() {
        // Receivers are created lazily and recreated after a detach nulls them, so each attach
        // registers fresh instances.
        super.onAttachedToWindow();
        if (callSwitchReceiver == null) {
            callSwitchReceiver = new CallSwitchDataChangeReceiver();
        }
        IntentFilter callSwitchFilter = new IntentFilter("com.ixlevan.android.intent.action.CALL_SWITCH_DATA_CHANGE");
        // Both receivers are registered on the view's context and must be unregistered in
        // `onDetachedFromWindow`, or that context keeps a reference to this view.
        registerAppReceiver(callSwitchReceiver, callSwitchFilter);

        if (voipCallReceiver == null) {
            voipCallReceiver = new VoipCallChangeReceiver();
        }
        IntentFilter callCountFilter = new IntentFilter(WtlInstance.ACTION_VOIP_CALLS_NUMBER_CHANGED);
        callCountFilter.addAction("action_call_end");
        registerAppReceiver(voipCallReceiver, callCountFilter);

        // Visibility is recomputed on attach because broadcasts sent while detached were missed.
        updateVisibility();

        // Asks for a presence refresh of the current mailbox and account user when the banner
        // appears.
        PresenceAPI.refreshSinglePresenceStatus(IxleVanApp.getAppContext(), UserSettings.getInstance().getCurrentMailboxId(), UserInfoUtils.getAccountUserId(IxleVanApp.getAppContext()));
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 a runtime receiver must say whether it is exported; these take only
        // broadcasts from this app, so they are registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistering a receiver that is not registered throws, so the exception is caught and
        // logged and detach still completes.
        try {
            if (callSwitchReceiver != null) {
                context.unregisterReceiver(callSwitchReceiver);
                callSwitchReceiver = null;
            }
            if (voipCallReceiver != null) {
                context.unregisterReceiver(voipCallReceiver);
                voipCallReceiver = null;
            }
        } catch (Exception e) {
            Logger3.error(TAG, "onDetachedFromWindow(): " + e.getMessage());
        }
    }

    @Override
    public int getBannerType() {
        // Banner type identifier reported to the banner framework.
        return 1;
    }

    @Override
    public int getState() {
        return bannerVisibility;
    }

    @Override
    public void setBannerVisibility(int visibility) {
        setVisibility(visibility);
    }

    @Override
    public void setVisibilityChangeListener(RCMBanner.VisibilityChangeListener listener) {
        this.visibilityListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Opens the dialog path first, then logs the tap event.
        handleSwitchClick();
        FlurryEvents.logEventWithDefaults("Tap Switch Banner");
    }

    @SuppressWarnings("UnusedReturnValue")
    private boolean handleSwitchClick() {
        // The three settings below decide the call mode, and the mode decides which dialog comes
        // first.
        boolean userVoipEnabled = RcmProviderHelper.isUserVoipEnabled(context);
        boolean isEmergencyTosAccepted = GeneralSettings.getInstance().isTos911Accepted(UserInfoUtils.getBrandId2(context));
        boolean isUserVoipOnlyWifi = RcmProviderHelper.isUser3g4gVoipEnabled(context);

        RingOutMode.CallMode callMode = RingOutMode.resolveCallMode(userVoipEnabled, isEmergencyTosAccepted, isUserVoipOnlyWifi);

        if (callMode == RingOutMode.CallMode.USE_RINGOUT) {
            // In ring-out mode with the emergency terms already accepted, only VoIP has to be
            // turned on. Otherwise the terms dialog comes first and VoIP turns on after it is
            // dismissed.
            if (isEmergencyTosAccepted) {
                showTurnOnVoipDialog();
            } else {
                showRingOutDialog();
            }
        } else if(callMode == RingOutMode.CallMode.USE_VOIP_ONLY_WIFI){
            // In wifi-only VoIP mode, any network type other than mobile lets the switch go ahead.
            // On mobile the user is asked to allow VoIP over cellular first.
            if(NetworkUtils.getNetworkType() != NetworkUtils.NetworkType.MOBILE) {
                showContinueSwitchDialog();
            } else {
                showWifiOnlyDialog();
            }
        } else {
            showContinueSwitchDialog();
        }

        return true;
    }

    private void showTurnOnVoipDialog() {
        AppAlertDialog.createKeyBlockingBuilder(context)
            .setTitle(R.string.switch_call_dialog_title_turn_on_voip)
            .setMessage(R.string.switch_call_dialog_content_turn_on_voip)
            .setPositiveButton(R.string.switch_call_dialog_button_turn_on, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switchToVoip(context, false);
                }
            }).setNegativeButton(R.string.cancel, null)
            .create().show();
    }

    private void showWifiOnlyDialog() {
        AppAlertDialog.createKeyBlockingBuilder(context)
            .setTitle(R.string.switch_call_dialog_title_turn_on_voip)
            .setMessage(R.string.switch_call_dialog_content_turn_on_voip_for_wifi_only)
            .setPositiveButton(R.string.switch_call_dialog_button_turn_on, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switchToVoip(context, true);
                }
            }).setNegativeButton(R.string.cancel, null)
            .create().show();
    }

    private void showRingOutDialog() {
        Dialog dialog = TermsWebViewDialog.createEmergencyDialog(context, true);
        // The emergency terms dialog reports no result here, so acceptance is read back from
        // settings when it closes. Dismissing without accepting does nothing.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // tos accepted
                if (GeneralSettings.getInstance().isTos911Accepted(UserInfoUtils.getBrandId2(context))) {
                    switchToVoip(context, false);
                }
            }
        });
        dialog.show();
    }

    private void switchToVoip(final Context context, final boolean wifiOnly) {
        // Provider flags are written off the main thread, and the follow-up dialog runs in
        // `onPostExecute` on the main thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Passing true for `wifiOnly` changes only the 3g4g VoIP flag. The full path turns
                // on user VoIP, VoIP over wifi, 3g4g VoIP and incoming VoIP calls, and sends the
                // flags-changed notice.
                if (wifiOnly) {
                    // only wifi
                    RcmProviderHelper.setUser3g4gVoipQuiet(context, true);
                } else {
                    RcmProviderHelper.setVoipSwitchedOnUserVoip(context, true);
                    RcmProviderHelper.setVoipSwitchedOnUserWifi(context, true);
                    RcmProviderHelper.setUser3g4gVoipQuiet(context, true);
                    RcmProviderHelper.notifyUserVoipFlagsChanged(context, true);
                    RcmProviderHelper.setVoipSwitchedOnUserIncomingCalls(context, true);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void notUsed) {
                // after confirm voip enable, then goto call switch dialog
                showContinueSwitchDialog();
            }
        }.execute();
    }

    private void showContinueSwitchDialog() {
        // The list may have changed while earlier dialogs were open, so exactly one call is
        // required again. Any other count triggers a visibility recompute in place of the dialog.
        if (activeCalls.size() != 1) {
            // getting invalid active calls, hide current banner
            updateVisibility();
        } else {
            final ActiveCall activeCallInfo = activeCalls.get(0);
            String number;
            // The remote party is the caller for an inbound call and the callee otherwise.
            if ("Inbound".equals(activeCallInfo.getDirection())) {
                number = activeCallInfo.getFrom();
            } else {
                number = activeCallInfo.getTo();
            }
            // True when the from and to names are equal; `resolveDisplayName` then prefers the
            // contact lookup result even if that is null.
            boolean hasName = TextUtils.equals(activeCallInfo.getFromName(), activeCallInfo.getToName());
            String name = "Inbound".equals(activeCallInfo.getDirection()) ? activeCallInfo.getFromName() : activeCallInfo.getToName();
            final String callDisplayName = resolveDisplayName(number, name, hasName);
            final String callNumber = number;
            String content;
            // A held call uses its own message text; every other status uses the plain
            // continue-switch text.
            if ("OnHold".equals(activeCallInfo.getTelephonyStatus())) {
                content = context.getString(R.string.switch_call_dialog_continue_switch_hold, callDisplayName);
            } else {
                content = context.getString(R.string.switch_call_dialog_continue_switch, callDisplayName);
            }
            AppAlertDialog.createKeyBlockingBuilder(context)
                .setTitle(R.string.switch_call_dialog_continue_switch_title)
                .setMessage(content)
                .setPositiveButton(R.string.switch_call_dialog_continue_switch_positive_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The call captured when the dialog opened is passed on, and `switchCall`
                        // checks that it is still tracked.
                        switchCall(callNumber, callDisplayName, activeCallInfo);
                        FlurryEvents.logEventWithNamedParam("Click Switch Popup", "Action", "Yes");
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FlurryEvents.logEventWithNamedParam("Click Switch Popup", "Action", "No");
                    }
                })
                .create().show();
        }
    }

    private String resolveDisplayName(String number, String name, boolean hasName) {
        String displayName = null;
        // An empty number or the literal "Anonymous" in any case maps straight to the anonymous
        // label, with no lookup.
        if(TextUtils.isEmpty(number) || "Anonymous".equalsIgnoreCase(number)) {
            // anonymous call
            displayName = IxleVanApp.getAppContext().getString(R.string.call_name_anonymous);
        } else {
            // Query contact name from local db
            ContactProxyProvider.ContactMatchData.MatchResult result = ContactMatcher.matchContact(context, number);
            // A contact name is used only when the number matches exactly one local contact, so an
            // ambiguous match gives none.
            if (result.contacts != null && result.contacts.size() == 1) {
                displayName = result.contacts.get(0).fullName;
            }

            // When `hasName` is true or a contact name was found, the contact result replaces the
            // call's own name. For example, from "Ann" and to "Ann" with no contact match gives a
            // null name, so the code falls through to number formatting.
            if (hasName || !TextUtils.isEmpty(displayName)) {
                name = displayName;
            }
            displayName = name;

            // With no name, the number is shown in this order of preference: the parser's local
            // canonical form, its raw digits if not blank, and finally the anonymous label.
            if (TextUtils.isEmpty(displayName)) {
                PhoneParser phoneParser = PhoneParserProvider.createParser(number);
                if (phoneParser != null && !phoneParser.isEmpty()) {
                    displayName = phoneParser.getLocalCanonical();
                } else if (phoneParser != null && phoneParser.getAsNumRaw() != null && phoneParser.getAsNumRaw().trim().length() > 0) {
                    displayName = phoneParser.getAsNumRaw();
                } else {
                    displayName = IxleVanApp.getAppContext().getString(R.string.call_name_anonymous);
                }
            }
        }
        return displayName;
    }

    private void switchCall(String callNumber, String callName, ActiveCall activeCallInfo) {
        // check callId, if callId not the same, then switchCall should fail
        boolean callIdNotExist = true;
        // The call id must still be in the current list, because it may have ended or been
        // replaced while the confirm dialog was open.
        if (activeCalls.size() != 0) {
            for (BasicPresenceInfo.ActiveCall activeCall: activeCalls) {
                if (TextUtils.equals(activeCall.getId(), activeCallInfo.getId())) {
                    callIdNotExist = false;
                }
            }
        }

        if (callIdNotExist) {
            // callId not exists in current active call list,  switchCall fail
            showSwitchFailedDialog();
        } else {
            // The context is cast to `Activity`, so this view must be inflated with an activity
            // context.
            RingOutAgent agent = new RingOutAgent((Activity)context);
            agent.setCallFrom("Switch");
            agent.switchCall(callNumber, callName, activeCallInfo);
        }
    }

    private void showSwitchFailedDialog() {
        AppAlertDialog.createKeyBlockingBuilder(context)
            .setTitle(R.string.switch_call_call_end_dialog_title)
            .setMessage(R.string.switch_call_call_end_dialog_content)
            .setPositiveButton(R.string.dialog_btn_ok, null)
            .create().show();
        FlurryEvents.logEventWithDefaults("Fail to Switch");
    }

    /**
     * Identity of an ended call: call id plus the two SIP dialog tags taken from the call-end
     * broadcast.
     */
    private static class EndedCallInfo {
        private String callId;
        private String fromTag;
        private String toTag;

        EndedCallInfo(String id, String from, String to) {
            this.callId = id;
            this.fromTag = from;
            this.toTag = to;
        }
    }

    private boolean isEndedCall(ActiveCall call) {
        for (EndedCallInfo callInfo : endedCalls) {
            // Tags are compared in both orientations, since the end event may report from and to
            // the other way round from the switch data.
            if (TextUtils.equals(callInfo.callId, call.getId())) {
                // call id matches
                // check toTag and fromTag matches
                if ((TextUtils.equals(callInfo.toTag, call.getSipData().getFromTag()) && TextUtils.equals(callInfo.fromTag, call.getSipData().getToTag()))
                    || (TextUtils.equals(callInfo.fromTag, call.getSipData().getFromTag()) && TextUtils.equals(callInfo.toTag, call.getSipData().getToTag()))) {
                    Logger3.error(TAG, "matched ended call");
                    return true;
                }

            }
        }
        return false;
    }

    private class VoipCallChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than call end, including the VoIP call count change, only
            // recomputes visibility.
            if (intent == null || !"action_call_end".equals(intent.getAction())) {
                updateVisibility();
            } else {
                Logger3.info(TAG, "Call end action received");
                String callId = intent.getStringExtra("parameter_call_id");
                String fromTag = intent.getStringExtra("parameter_from_tag");
                String toTag = intent.getStringExtra("parameter_to_tag");

                boolean existActiveCall = false;

                if (!activeCalls.isEmpty()) {
                    Logger3.info(TAG, "active call list is not empty, size :" + activeCalls.size());
                    for (int i = 0; i < activeCalls.size(); i++) {
                        ActiveCall activeCall = activeCalls.get(i);
                        // A tracked call is removed only if both the id and the tag pair match, in
                        // either orientation. The loop stops at the first removal, so index
                        // shifting after `remove` does not matter.
                        if (TextUtils.equals(callId, activeCall.getId())) {
                            // check if toTag / fromTag matches
                            if ((TextUtils.equals(toTag, activeCall.getSipData().getFromTag()) && TextUtils.equals(fromTag, activeCall.getSipData().getToTag()))
                                    || (TextUtils.equals(fromTag, activeCall.getSipData().getFromTag()) && TextUtils.equals(toTag, activeCall.getSipData().getToTag()))) {
                                Logger3.info(TAG, "active call matched, call id" + callId);
                                existActiveCall = true;
                                activeCalls.remove(i);
                                updateVisibility();
                                break;
                            }
                        }
                    }
                }

                // When no tracked call matched, the end event is stored so the next switch-data
                // broadcast filters that call out.
                if (!existActiveCall) {
                    // call end notification comes before active call switch notification
                    EndedCallInfo endedCallInfo = new EndedCallInfo(callId, fromTag, toTag);
                    endedCalls.add(endedCallInfo);
                } else {
                    // The media manager is asked to prepare its event only when a tracked call
                    // actually ended.
                    RCMediaManager mediaManager = ((IxleVanApp)IxleVanApp.getAppContext().getApplicationContext()).getMediaManager();
                    if (mediaManager != null) {
                        mediaManager.prepareSendCompareBTFlurryEvent();
                    }
                }

            }
        }
    }

    private class CallSwitchDataChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent data) {
            Logger3.error(TAG, "Receive notification");
            // get active call info from data
            ArrayList<ActiveCall> currentActiveCalls = data.getParcelableArrayListExtra("com.ixlevan.android.intent.extra.CALL_SWITCH_DATA_CHANGE");

            // build the new active call list
            ArrayList<ActiveCall> newActiveCalls = new ArrayList<ActiveCall>();

            if (currentActiveCalls != null && !currentActiveCalls.isEmpty()) {
                for (ActiveCall activeCall: currentActiveCalls) {
                    // Only connected calls, held calls and outbound calls still ringing can be
                    // switched. Inbound ringing calls are excluded.
                    boolean shouldIncludeCall = "CallConnected".equals(activeCall.getTelephonyStatus()) || "OnHold".equals(activeCall.getTelephonyStatus()) || ("Ringing".equals(activeCall.getTelephonyStatus()) && "Outbound".equals(activeCall.getDirection()));

                    // A call with no id or missing either SIP tag is dropped, because ended-call
                    // and sequence matching both depend on these values.
                    if (shouldIncludeCall && !TextUtils.isEmpty(activeCall.getId()) && activeCall.getSipData() != null && !TextUtils.isEmpty(activeCall.getSipData().getFromTag()) && !TextUtils.isEmpty(activeCall.getSipData().getToTag())) {
                        // check if call end notification is finished earlier

                        if (!isEndedCall(activeCall)) {
                            // Broadcasts without a sequence number skip ordering checks entirely.
                            if (data.hasExtra("com.ixlevan.android.intent.extra.CALL_SWITCH_DATA_CHANGE_SEQUENCE")) {
                                Logger3.error(TAG, "with seq no");
                                int sequenceNo = data.getIntExtra("com.ixlevan.android.intent.extra.CALL_SWITCH_DATA_CHANGE_SEQUENCE", 0);
                                int savedSequenceNo = 0;
                                if (sequenceNumbers.containsKey(activeCall.getSessionId()))
                                    savedSequenceNo = sequenceNumbers.get(activeCall.getSessionId());

                                Logger3.info(TAG, "session id: " + activeCall.getSessionId() + " sequence no: " + savedSequenceNo);
                                // An older sequence number for a known session aborts the whole
                                // broadcast and leaves `activeCalls` untouched. For example, with
                                // saved 5 for session S, 4 is skipped while 5 or 6 is accepted.
                                // Unknown sessions start from 0.
                                if (sequenceNo < savedSequenceNo) {
                                    Logger3.info(TAG, "sequence no before: " + savedSequenceNo + "now: " + sequenceNo);
                                    Logger3.error(TAG, "wrong sequence, skip");
                                    return;
                                }

                                sequenceNumbers.put(activeCall.getSessionId(), sequenceNo);

                                // After the put, reaching 30 entries evicts the earliest-inserted
                                // session, so at most 29 remain between broadcasts. Re-putting an
                                // existing key keeps its original position.
                                if (sequenceNumbers.size() >= sequenceCacheSize) {
                                        String firstKey = sequenceNumbers.keySet().iterator().next();
                                        sequenceNumbers.remove(firstKey);
                                }
                            }

                            newActiveCalls.add(activeCall);
                        }
                    }
                }
            }

            // reset active call list
            activeCalls.clear();
            activeCalls.addAll(newActiveCalls);

            Logger3.error(TAG, "active call info size:" + activeCalls.size());
            updateVisibility();
        }
    }

    // Recomputes the banner visibility and notifies the listener when it changes
    public void updateVisibility() {
        // Only the computed state is stored here. The view's own visibility changes when the
        // listener acts, for example through `setBannerVisibility`.
        bannerVisibility = isSwitchAvailable() ? View.VISIBLE : View.GONE;
        // The listener is called only when the computed state differs from what the view currently
        // shows.
        if (getVisibility() != bannerVisibility && visibilityListener != null) {
            visibilityListener.onVisibilityChanged(bannerVisibility);
        }
    }

    private boolean isSwitchAvailable() {
        // Switching is offered only when call switch is enabled for the current mailbox, no call
        // is active on the device, the VoIP phone manager has no calls, and exactly one switchable
        // call is tracked.
        return RcmProviderHelper.isCallSwitchEnabled(context, UserSettings.getInstance().getCurrentMailboxId())
                && !PhoneNumberUtils2.isCallActive(context)
                && PhoneManager.activeCalls().size() <= 0
                && activeCalls.size() == 1;
    }
}
