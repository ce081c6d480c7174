/*
 * Connects the WTL telephony library to the app by installing its callbacks, and builds a per-call
 * callback that dials a stored conference host code. registerCallbacks installs the hooks for log
 * forwarding, incoming calls, registration results, SID extraction from SIP headers, exception
 * reporting, peer SIP messages, call statistics and audio start and stop. The Handler passed to it
 * is kept by several hooks, which post incoming-call UI work and peer-requested hang-ups onto its
 * thread. State is shared through static app objects: PhoneManager's call list,
 * NetworkChangeReceiver.networkAvailable, and the conference flags in InMemoryPreferences, which
 * createDtmfCallback reads and clears when a call is confirmed.
 */
package com.ixlevan.android.wtl.support;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.conference.ConferenceRecord;
import com.lorsatec.android.sip.service.IncomingCallNotifier;
import com.lorsatec.android.sip.service.SipCredentials;
import com.lorsatec.android.utils.AnalyticsTracker;
import com.lorsatec.android.utils.media.RCMediaManager;
import com.lorsatec.api.xml.XmlElementHandler;
import com.lorsatec.parsers.sipmessage.SipMessage;
import com.lorsatec.parsers.sipmessage.SipMessageBodyInput;
import com.lorsatec.parsers.sipmessage.SipMessageInput;
import com.lorsatec.parsers.sipmessage.SipMessageOutputSimple;
import com.ixlevan.android.RcmStatusNotification;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.communicate.thirdpartyapp.BadgeInfo;
import com.ixlevan.android.conference2.ConferenceDataStore;
import com.ixlevan.android.encryption.InMemoryPreferences;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.notifications.IncomingCallHeadsUpNotification;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.service.clientInfo.NetworkQualityDetectionHelper;
import com.ixlevan.android.utils.NotificationUtils;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.android.utils.reporting.AppdynamicsReporter;
import com.ixlevan.android.utils.ui.TextFormatUtils;
import com.ixlevan.android.voip.SipCredentialsSource;
import com.ixlevan.android.voip.VoipInCall;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.AccountAuthority;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.RegistrationManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.client.TelephonyCallback;
import com.ixlevan.wtl.client.media.MediaManagerCallback;
import com.ixlevan.wtl.service.command.AsyncCommandResult;
import com.ixlevan.wtl.utils.AccountManagment;
import com.ixlevan.wtl.utils.InternetConnection;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Holds only static methods and keeps no fields; all state it touches lives in PhoneManager, app
 * singletons and preferences.
 */
public class WtlCallbackHelper {
    /**
     * Registers every hook with Logger and PhoneManager. The handler is captured by the
     * incoming-call, peer-message and hang-up code, so its thread is where the call activity,
     * notifications, ringtone and hang-up run.
     */
    public static void registerCallbacks(final Handler handler) {
        Logger.setLogMessageListener(new Logger.OnNewLogMessageListener() {
            @Override
            public void onNewLog(int logLevel, String tag, String message) {
                // Maps WTL numeric levels to Logger3: 1 debug, 2 info, 3 verbose, 4 warn, 5 error.
                // Any other value, including 0 or a negative number, is logged as verbose.
                switch (logLevel) {
                    case 1:
                        Logger3.debug(tag, message);
                        break;
                    case 2:
                        Logger3.info(tag, message);
                        break;
                    case 3:
                        Logger3.verbose(tag, message);
                        break;
                    case 4:
                        Logger3.warn(tag, message);
                        break;
                    case 5:
                        Logger3.error(tag, message);
                        break;
                    default:
                        Logger3.verbose(tag, message);
                        break;
                }
            }
        });

        // Wait for incoming call from WTL and process it
        PhoneManager.registrationManager().addIncomingCallCallbacks(new RegistrationManager.IncomingCallCallback() {
            @Override
            public void onMessage(TelephonyCall call) {
                // Credentials are rebuilt from the app context on each message; only their server
                // value is used, as an argument when building the reply.
                final SipCredentials info = new SipCredentialsSource(IxleVanApp.getAppContext());
                final SipMessageOutputSimple messageToSend;
                // will send the "ClientReceiveConfirm" message to indicate that the call has be reached to the client.
                if (call.getPrcHeader() != null) {
                    SipMessageInput messageLeft = SipMessageParser.parseSipMessage(call
                            .getPrcHeader());
                    if (messageLeft != null && messageLeft.getHdr() != null) {
                        // The parsed incoming header and the server value are passed with command
                        // code 17. If the builder returns null, nothing is sent.
                        messageToSend = (SipMessageOutputSimple) SipMessage.prepareControlCallCommand(
                                17, info.getServer(),
                                messageLeft);
                        if (messageToSend != null) {
                            Logger3.warn("[RC]WtlCallbackHelper", "onCall RC CallId #" + call.getId() + " Send SIP Message ClientReceiveConfirm"
                            );
                            // The peer user part is cut out of the To address. For example,
                            // "sip:100@srv" has "sip:" at 0 and "@" at 7, so substring(4, 7) gives
                            // "100". "sip:100" with no "@" gives everything after "sip:". An
                            // address with no "sip:" sends nothing.
                            String to = SipMessage.prepareToAddress(messageLeft.getHdr().getFrom());

                            if (to.contains("sip:") && to.contains("@")) {
                                to = to.substring(to.indexOf("sip:") + "sip:".length(), to.indexOf("@"));
                                call.sendSipMessage(to, messageToSend.toString(), new AsyncCommandResult());

                            } else if (to.contains("sip:")) {
                                to = to.substring(to.indexOf("sip:") + "sip:".length());
                                call.sendSipMessage(to, messageToSend.toString(), new AsyncCommandResult());
                            }
                        }
                    }
                }
            }

            @Override
            public void onCall(final TelephonyCall call) {
                // This arrives on the library's thread. All handling is deferred to the handler,
                // so the steps below run later and in the handler's thread.
                Logger.v("RcAndroid get new incoming call: onCall() invoked with call #" + call.getId());

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Counts calls that are already live, so the ringtone can tell whether it
                        // is ringing over another call.
                        int filterCount = 0;

                        Context context = IxleVanApp.getAppContext();
                        // When join-now is enabled and the stored call flag marks the call as
                        // muted, the call is removed and the method returns. No subscription, UI
                        // or ringtone is started for it.
                        if (BadgeInfo.isJoinNowEnabled(context)) {
                            short flag = BadgeInfo.getCallFlag(context);
                            boolean mute = BadgeInfo.isFlagEnabled(flag);
                            Logger3.verbose("[RC]WtlCallbackHelper", "check whether rc incoming call muted = " + mute);

                            if (mute) {
                                PhoneManager.removeCall(call);
                                return;
                            }
                        }

                        // The activity intent is built up front but is only started on the path
                        // where no overlay permission is needed. It carries the call id so the
                        // screen can look the call up.
                        Intent intent = new Intent(IxleVanApp.getAppContext(), VoipInCall.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                                | Intent.FLAG_FROM_BACKGROUND);

                        Logger3.warn("[RC]WtlCallbackHelper", "Start Incoming Call Activity call Id: " + call.getId());
                        intent.putExtra(WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO, call.getId());

                        // count calls that are already active
                        for (TelephonyCall callCheck : PhoneManager.calls()) {
                            // Calls in any state other than FINISHED, TERMINATED or INITIAL are
                            // counted. A non-zero count is passed to startRingtone as its first
                            // argument.
                            if (callCheck.state() != CallState.FINISHED && callCheck.state() != CallState.TERMINATED && callCheck.state() != CallState.INITIAL) {

                                // For example, one IN_PROGRESS call and one FINISHED call give
                                // filterCount 1, so startRingtone later gets true.
                                filterCount++;
                            }
                        }

                        // Subscribes before any UI is shown, so a call ended by the far side stops
                        // its ringtone. Of this callback's methods, only onFinished does anything.
                        call.subscribe(new TelephonyCallback() {
                            @Override
                            public void onConfirmed() {

                            }

                            @Override
                            public void onMediaRouted() {

                            }

                            @Override
                            public void onFinished(int statusCode, boolean isCancelled) {
                                IncomingCallNotifier.getInstance().stopRingtone(call);
                                // The heads-up notification is cancelled only on
                                // overlay-permission devices, and only when the status
                                // notification no longer finds any incoming call, so another
                                // ringing call keeps it.
                                if (NotificationUtils.needsOverlayPermission()
                                        && RcmStatusNotification.getInstance().findIncomingCall() == null) {
                                    IncomingCallHeadsUpNotification.getInstance().cancelNotification();
                                }
                            }

                            @Override
                            public void onParkLocationResult(int status) {

                            }

                            @Override
                            public void onCallControlStatus(String phone, int code, String status) {

                            }
                        });


                        // On devices that need overlay permission, only the heads-up notification
                        // is shown and no activity is started. Otherwise the full-screen activity
                        // is launched, and on SDK levels above 28 a status notification is posted
                        // and shown first.
                        if (NotificationUtils.needsOverlayPermission()) {
                            IncomingCallHeadsUpNotification.getInstance().showIncomingCallNotification(call);
                        }
                        else {
                            if (Build.VERSION.SDK_INT > 28) {
                                RcmStatusNotification.getInstance().notifyIncomingCall(call, 1);
                                RcmStatusNotification.getInstance().show();
                            }
                            IxleVanApp.getAppContext().startActivity(intent);
                        }

                        // Runs last on both paths. Its first argument is true when at least one
                        // other live call was counted.
                        IncomingCallNotifier.getInstance().startRingtone(filterCount > 0, call);
                    }
                });
            }
        });

        // will update registration state
        PhoneManager.registrationManager().setRegistrationCallback(new RegistrationManager.RegistrationCallback() {
            @Override
            public void onRegistrationSuccess(int i, boolean isNetworkSwitch) {
                // Only a positive first argument counts as success. Zero or a negative value
                // leaves the VoIP state and broadcasts untouched.
                if (i > 0) {
                    // Network quality is checked after a network switch or when the receiver's
                    // static flag is set. The flag is reset afterwards, so a later re-registration
                    // without a network change skips detection.
                    if (isNetworkSwitch || NetworkChangeReceiver.networkAvailable) {
                        Logger3.info("[RC]WtlCallbackHelper", "Registration successfully or network is switched. Start network quality detection ...");
                        // Detect network quality after re-registration
                        NetworkQualityDetectionHelper.startDetectionIfAllowed();
                        NetworkChangeReceiver.networkAvailable = false;
                    }

                    // Clears the provider's VoIP-unavailable marker before telling listeners that
                    // registration succeeded.
                    RcmProviderHelper.setVoipUnavailable(IxleVanApp.getAppContext(), false);

                    sendRegistrationBroadcast(true);
                }
            }

            @Override
            public void onRegistrationFailed(int statusCode, String reason) {
                // A failure while WTL is uninitialized, shutting down or offline changes nothing.
                // This keeps a loss of connectivity from marking VoIP unavailable.
                if (WtlInstance.isInitialized() && !WtlInstance.isDisposingState() && InternetConnection.isConnected()) {
                    AccountAuthority account = AccountManagment.getAccount(IxleVanApp.getAppContext());

                    // Without a stored account, the failure is ignored.
                    if (account == null) {
                        return;
                    }

                    // Only the listed status codes mark VoIP unavailable and broadcast false. Any
                    // other code, for example 401, is only logged, and the previous state stays.
                    if (statusCode == 503 || statusCode == 504 || statusCode == 408 || statusCode == 404 ||
                            statusCode == 403 || statusCode == 420 || statusCode == 500 || statusCode == 501 ||
                            statusCode == 502 || statusCode == 600 || statusCode == 487 || statusCode == 603) {
                        Logger3.error("[RC]WtlCallbackHelper", "onRegistrationFailed, sendBroadcast.");
                        RcmProviderHelper.setVoipUnavailable(IxleVanApp.getAppContext(), true);
                        sendRegistrationBroadcast(false);
                    } else {
                        Logger3.warn("[RC]WtlCallbackHelper", "onRegistrationFailed with reason: " + reason + ", but do nothing.");
                    }
                }
            }

            // Broadcasts the registration outcome as a boolean extra under a fixed action string.
            // Both success and listed failures go through here.
            private void sendRegistrationBroadcast(boolean isRegistered) {
                Intent intent = new Intent(
                        "com.ixlevan.android.intent.action.ACTION_SIP_REGISTER");
                intent.putExtra(
                        "com.ixlevan.android.intent.action.EXTRA_SIP_REGISTER_RESULT", isRegistered);
                IxleVanApp.getAppContext().sendBroadcast(intent);
            }
        });

        PhoneManager.setSipHeaderCallback(new PhoneManager.OnSipHeaderCallback() {
            @Override
            public String getIncomingCallSid(String sidHeader) {

                // Returns the SID from the parsed header section. It returns null when parsing
                // fails or the header section is missing.
                SipMessageInput messageLeft = SipMessageParser.parseSipMessage(sidHeader);

                if (messageLeft != null && messageLeft.getHdr() != null) {

                    return messageLeft.getHdr().getSID();
                }


                return null;
            }
        });

        PhoneManager.setExceptionCallback(new PhoneManager.OnInternalException() {
            @Override
            public void logInternalException(Exception e) {
                // Logs the exception text and then forwards the exception to the AppDynamics
                // reporter.
                Logger3.info("[RC]WtlCallbackHelper", String.format("Log exception: %s to crittercism", e.toString()));

                AppdynamicsReporter.reportException(e);
            }
        });

        // Wait for new message and process it
        PhoneManager.addNewMessageCallbacks(new PhoneManager.OnNewMessageCallback() {
            // Returns the prefix of messageRaw up to and including stopTag. For example,
            // "<Msg>a</Msg>tail" finds the tag at 6 and returns substring(0, 12), "<Msg>a</Msg>".
            // It returns null when the tag is absent or at index 0, because the test is strictly
            // greater than 0.
            protected String extractUntil(String messageRaw, String stopTag) {
                int endIndex;
                if ((endIndex = messageRaw.indexOf(stopTag)) > 0) {
                    return messageRaw.substring(0, endIndex + stopTag.length());
                }

                return null;
            }

            // Returns null for null text, or when parsing throws one of the three caught
            // exceptions. Other runtime exceptions propagate to the caller. The text is encoded
            // with the platform default charset.
            protected SipMessageInput parseMessage(String text) {
                ByteArrayInputStream stringIs = null;

                SipMessageInput replyFromPeer = null;
                if (text != null)
                {
                    stringIs = new ByteArrayInputStream(text.getBytes());
                    replyFromPeer = new SipMessageInput((XmlElementHandler) null);

                    try {
                        replyFromPeer.parseResponse(stringIs);
                    } catch (ParserConfigurationException | SAXException | IOException e) {
                        replyFromPeer = null;
                    }
                }
                return replyFromPeer;
            }

            @Override
            public void onMessage(String messageId, String from, final String messageRaw) {

                Logger.d("start onMessage() callback");

                SipMessageInput replyFromPeer = null;

                // A null or empty message leaves replyFromPeer null, so nothing below runs.
                if (!TextUtils.isEmpty(messageRaw)) {
                    String text = extractUntil(messageRaw, "</Msg>");
                    try {
                        replyFromPeer = parseMessage(text);
                    } catch (Exception e) {
                        Logger3.error("[RC]WtlCallbackHelper", "error parseRCMessage(" + text + ")", e);
                    }
                }

                if (replyFromPeer != null) {
                    // -1 and the empty SID mean no matching call was found. An empty callSid also
                    // blocks the hang-up branch further down.
                    long callId = -1;
                    String callSid = "";
                    SipCredentialsSource info = new SipCredentialsSource(IxleVanApp.getAppContext());
                    SipMessageBodyInput msgBody = replyFromPeer.getBody();

                    // Only the AlreadyProcessed and SessionClose commands are handled. Every other
                    // command is dropped.
                    switch (replyFromPeer.getCommand()) {
                        case SipMessage.sf_CMD_AlreadyProcessed:
                        case SipMessage.sf_CMD_SessionClose:
                            // if control by other device, ignore this disconnect.
                            if (msgBody != null && msgBody.getControlClientId() != null && msgBody.getControlClientId().equals(
                                    info.getServer())) {
                                Logger.w("[RC]WtlCallbackHelper", "ignore disconnect message, control by other device");
                            } else {

                                try {
                                    // A call is only searched for when messageId is empty. With a
                                    // non-empty id, callId stays -1 and callSid stays empty.
                                    if (TextUtils.isEmpty(messageId)) {
                                        for (TelephonyCall call : PhoneManager.calls()) {
                                            String currentSipHeader = call.getPrcHeader();

                                            if (currentSipHeader != null) {
                                                SipMessageInput tempMessage = parseMessage(currentSipHeader);

                                                // match description to call
                                                if (tempMessage != null && tempMessage.getHdr() != null && tempMessage.getHdr().getFrom().equals(replyFromPeer.getHdr().getFrom()) && tempMessage.getHdr().getSID().equals(replyFromPeer.getHdr().getSID())) {
                                                    callId = call.getId();
                                                    callSid = replyFromPeer.getHdr().getSID();
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    Logger3.error("[RC]WtlCallbackHelper", "error parseRCMessage", e);
                                }

                                // The lookup uses -1 when no call matched.
                                TelephonyCall currentCallFromPeerMessage = PhoneManager.getTelephonyCallById(
                                        callId);

                                AccountAuthority account = AccountManagment.getAccount(IxleVanApp.getAppContext());

                                if (currentCallFromPeerMessage != null) {

                                    // First case: an incoming call that is still INITIAL and not
                                    // yet processed. It is removed, the incoming-call notification
                                    // is told to stop, and a dismiss broadcast carries its id.
                                    if (currentCallFromPeerMessage.callInfo().isIncoming() && currentCallFromPeerMessage.state() == CallState.INITIAL && !currentCallFromPeerMessage.callInfo().isProcessed()) {
                                        if (SipMessage.sf_CMD_AlreadyProcessed == replyFromPeer.getCommand() || SipMessage.sf_CMD_SessionClose == replyFromPeer.getCommand()) {

                                            PhoneManager.removeCall(currentCallFromPeerMessage);
                                            IxleVanApp.getAppContext().sendBroadcast(
                                                    new Intent(
                                                            WtlInstance.ACTION_VOIP_STOP_NOTIFY_INCOMING_CALL));

                                            sendDismissBroadcast(callId);
                                        }
                                    } else if (!callSid.isEmpty() && currentCallFromPeerMessage.callInfo().isIncoming() && currentCallFromPeerMessage.isCallFromGCM() && (currentCallFromPeerMessage.state() == CallState.IN_PROGRESS || currentCallFromPeerMessage.state() == CallState.MEDIA_ROUTED) && SipMessage.sf_CMD_AlreadyProcessed == replyFromPeer.getCommand() && replyFromPeer.getBody() != null && replyFromPeer.getBody().getClient() != null
                                            && replyFromPeer.getBody().getClient().equals(account.getAuthorizationId()
                                    )) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Logger3.warn("[RC]WtlCallbackHelper", String.format("According to SIP Message. End the call which has been cancelled cln: %s", account.getAuthorizationId()
                                                ));
                                                currentCallFromPeerMessage.hangUp();
                                            }
                                        });

                                        AnalyticsTracker.trackCallAnsweredButDropped(callSid);
                                    }
                                }
                            }
                            break;
                    }
                }
            }

            // Sends the dismiss action with the call id, so the incoming-call UI for that id can
            // close.
            private void sendDismissBroadcast(long callId) {
                Intent dismissIntent = new Intent(
                        WtlInstance.ACTION_VOIP_DISMISS_INCOMING_CALL);
                dismissIntent.putExtra(
                        WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO, callId);
                IxleVanApp.getAppContext().sendBroadcast(dismissIntent);
            }
        });

        // Each statistic is logged with its duration and passed unchanged to AnalyticsTracker.
        PhoneManager.addNewCallStatisticListener(new PhoneManager.CallStatisticListener() {
            @Override
            public void onDnsResolutionFinished(long l, double v) {
                Logger.v(String.format("DNS resolution finished. Duration %.6f", v));
                AnalyticsTracker.trackDnsResolution(l, v);
            }

            @Override
            public void onSipRegistrationFinished(long l, double v) {
                Logger.v(String.format("SIP registration finished. Duration %.6f", v));
                AnalyticsTracker.trackSipRegistration(l, v);
            }

            @Override
            public void onCallAccepted(String s, long l, double v, String s1, boolean b) {
                Logger.v(String.format("Call accepted. Type: %s Host: %s Duration %.6f Is VoIP push: %b", s, s1, v, b));
                AnalyticsTracker.trackCallEstablishment(s, l, v, s1, b);
            }

            @Override
            public void onDifferentHostInContact(String s, String s1, String s2, String s3, String s4, String s5) {
                // The log lists the arguments in a different order from their parameter order,
                // with s4 printed as the call. The tracker receives them in parameter order.
                Logger.v(String.format("Different Host in Contact. Call: %s Host: %s Host in Contact: %s User: %s To: %s Time: %s", s4, s, s1, s2, s3, s5));
                AnalyticsTracker.trackDifferentHostInContact(s, s1, s2, s3, s4, s5);
            }

            @Override
            public void onGCMMessageReceived(String s, String s1, String s2, String s3, String s4, double v) {
                // s2 is passed to the tracker but not logged. The tracker call always passes true
                // as its last argument.
                Logger.v(String.format("GCM processed. Action %s SID %s Start %s End %s Duration %.4f sec", s, s1, s3, s4, v));
                AnalyticsTracker.trackVoipPushDelay(s, s1, s2, s3, s4, v, true);
            }
        });

        // Forwards audio start and stop to the app's media manager. A null manager, for example
        // before it exists, makes both callbacks do nothing.
        PhoneManager.addMediaManagerCallbacks(new MediaManagerCallback() {
            @Override
            public void onAudioStart(boolean b) {
                RCMediaManager mediaManager = ((IxleVanApp) IxleVanApp.getAppContext()
                        .getApplicationContext()).getMediaManager();
                if (mediaManager != null) {
                    // Starts audio with mode value 3 and the flag from the library.
                    mediaManager.startAudio(3, b);
                }
            }

            @Override
            public void onAudioStop() {
                RCMediaManager mediaManager = ((IxleVanApp) IxleVanApp.getAppContext()
                        .getApplicationContext()).getMediaManager();
                if (mediaManager != null) {
                    mediaManager.stopAudio();
                }
            }
        });
    }

    /**
     * Builds a callback for one outgoing call; of its methods, only onConfirmed acts. When the
     * call is confirmed, it reads the pending conference settings, clears them, and if the dialled
     * number matches the conference number, it sends the host code followed by "#" as DTMF after a
     * delay.
     */
    public static TelephonyCallback createDtmfCallback(final Handler handler, final TelephonyCall call) {
        return new TelephonyCallback() {
            @Override
            public void onConfirmed() {
                ConferenceRecord record = null;
                String number = null;
                String hostCode = null;

                Context context = IxleVanApp.getAppContext();
                InMemoryPreferences preferences = new InMemoryPreferences(context);
                boolean originalConferenceFlag = preferences.isConference();
                int conferenceFrom = preferences.getConferenceFromFlag();

                // The flag and source are reset before they are used, whatever happens next. So
                // only the first confirmation after they were set can act on them.
                preferences.setConferenceKey(false);
                preferences.setConferenceFromFlag(0);

                if (originalConferenceFlag) {
                    // Source 1 takes the number and code saved in preferences. Any other source
                    // reads the stored conference record for the current mailbox, using the
                    // default dial-in number when the record offers a number chooser, and the
                    // record's raw number otherwise.
                    if (conferenceFrom == 1) {
                        number = preferences.getConferenceNumber();
                        hostCode = preferences.getConferenceCode();
                    } else {
                        record = ConferenceDataStore.getConferenceRecord(context, UserSettings.getInstanceFor(context).getCurrentMailboxId(), false);
                        if (record != null) {
                            if (record.mIsShowChooseDialInNumberIcon) {
                                number = ConferenceDataStore.getDefaultPhoneNumber(context, UserSettings.getInstanceFor(
                                        context).getCurrentMailboxId(), false);
                            } else {
                                number = record.getRawNumber();
                            }
                            hostCode = record.hostCode;
                        }
                    }

                    // With no number, for example when there is no stored record, no DTMF is
                    // scheduled.
                    if (number != null) {
                        Logger3.error("[RC]WtlCallbackHelper", " rcCallInfo.getPartyNumber()=" + call.callInfo().to());
                        Logger3.error("[RC]WtlCallbackHelper", " record.getRawNumber()=" + TextFormatUtils.maskDigits(
                                number));

                        // Matching uses a substring test, so a destination like "12345@host"
                        // matches the number "12345".
                        if (call.callInfo().to().contains(number)) {
                            preferences.setConference(false);

                            // Two brands wait 5 seconds and send without checking the call state.
                            // All other brands wait 3 seconds and skip sending when the call has
                            // already finished or terminated.
                            if (UserInfoUtils.isBrand3710(context) || UserInfoUtils.isBrand2010(context)) {
                                // Copied into a final local so the delayed Runnable can capture
                                // it.
                                final String finalCode = hostCode;
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        call.getMedia().sendDtmf(finalCode + "#");
                                    }
                                }, 5000); // wait 5 seconds
                            } else {
                                final String finalCode = hostCode;
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (call.state() != CallState.FINISHED && call.state()
                                                != CallState.TERMINATED) {
                                            call.getMedia().sendDtmf(finalCode + "#");
                                        }
                                    }
                                }, 3000); // wait 3 seconds
                            }
                        }
                    }
                }

                // Runs on every confirmation, whether or not DTMF was scheduled.
                call.subscribeGlobal(null);
            }

            @Override
            public void onMediaRouted() {

            }

            @Override
            public void onFinished(int i, boolean b) {
            }

            @Override
            public void onParkLocationResult(int status) {

            }

            @Override
            public void onCallControlStatus(String phone, int code, String status) {

            }
        };
    }
}
