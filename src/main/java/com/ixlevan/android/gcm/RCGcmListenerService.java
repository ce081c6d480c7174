/*
 * Receives Firebase push messages and routes each one by its payload. Mixpanel payloads go to
 * Mixpanel's notification display. Any other payload needs an "event" string and a nonzero current
 * mailbox id, and is then dispatched by substring match on the event. Incoming-call pickups reach
 * PhoneManager after account, VoIP and network checks. Message-store and company-contact bodies go
 * to NotificationParser, and missed calls go to MissedCallNotifier. Presence changes are handled
 * at once in the foreground, or only flagged as pending in the background. New tokens are passed
 * to MixpanelHelper.
 */
package com.ixlevan.android.gcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mixpanel.android.mpmetrics.MixpanelFCMMessagingService;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.ApplicationStateMonitor;
import com.ixlevan.android.GeneralErrorActivity;
import com.ixlevan.android.MixpanelHelper;
import com.ixlevan.android.calllog.MissedCallNotifier;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.model.parklocation.PresenceInfoForNotification;
import com.ixlevan.android.notifications.NotificationParser;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.service.ServiceFactory;
import com.ixlevan.android.service.blf.BlfListService;
import com.ixlevan.android.utils.reporting.AppdynamicsReporter;
import com.ixlevan.android.voip.VoipAvailability;
import com.ixlevan.android.wtl.support.ConnectionInfoManager;
import com.ixlevan.wtl.client.PhoneManager;

import java.util.Map;

public class RCGcmListenerService extends FirebaseMessagingService {

    private boolean isWifiNetwork() {
        ConnectionInfoManager connectionInfoManager = new ConnectionInfoManager(this.getApplicationContext());
        // True only when ConnectionInfoManager reports network class 0; a new manager is built on
        // each call.
        return connectionInfoManager.getNetworkClass() == 0;
    }

    @Override
    public void onNewToken(String token) {
        // Lets the superclass handle the token first, then passes it to MixpanelHelper.
        super.onNewToken(token);
        MixpanelHelper.getInstance().setPushToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        Map data = message.getData();
        if (data == null) {
            GcmLog.logError("RCGcmListenerService", "data == null");
        } else if (data.containsKey("mp_message")) {
            GcmLog.logDebug("RCGcmListenerService", "receive mixPanel msg.");
            MixpanelFCMMessagingService.showPushNotification(this.getApplicationContext(), message.toIntent());
        } else {
            String event = (String) data.get("event");
            if (event == null) {
                GcmLog.logError("RCGcmListenerService", "event == null");
            } else {
                GcmLog.logDebug("RCGcmListenerService", "RCGcmListenerService Receive message = " + data.toString());

                long mailboxId;
                try {
                    // If the mailbox id cannot be read, the general error screen is shown, the
                    // message is reported and the push is dropped.
                    mailboxId = UserSettings.getInstance().getCurrentMailboxId();
                } catch (Exception ex) {
                    GeneralErrorActivity.launch(this);
                    AppdynamicsReporter.logMessage(ex.getMessage());
                    return;
                }

                String currentMailBoxIdString = String.valueOf(mailboxId);
                // A mailbox id of 0 drops the push before any event matching.
                if (mailboxId == 0) {
                    return;
                }

                // Events are matched by substring and only the first matching branch runs, so
                // branch order decides which handler gets an event.
                if (event.contains("incoming-call-pickup")) {
                    String receivedMailboxId = (String) data.get("extensionId");

                    GcmLog.logDebug("RCGcmListenerService", "RCGcmListenerService onMessageReceived from=" + from);

                    // A pickup for another extension, or one with no extensionId (null never
                    // equals the string), queues receive_other_account_message instead of handling
                    // the call.
                    if (!currentMailBoxIdString.equals(receivedMailboxId)) {
                        GcmService.enqueueCommand(this, "receive_other_account_message");
                        GcmLog.logError("RCGcmListenerService", "!currentMailBoxIdString.equals(receivedMailboxId)");
                    } else {
                        int voipStatus = VoipAvailability.getVoipStatus(this.getApplicationContext());
                        Logger3.verbose("RCGcmListenerService", "RCGcmListenerService voip status " + voipStatus);
                        // Only statuses 0 and 1 let the call go on; any other value ends handling
                        // here.
                        if (voipStatus != 0 && voipStatus != 1) {
                            GcmLog.logDebug("RCGcmListenerService", "RCGcmListenerService onMessageReceived, but voip cannot work!");
                        } else {
                            boolean is3g4gVoipOn = RcmProviderHelper.isUser3g4gVoipEnabled(this.getApplicationContext());
                            boolean isAllowIncomingCall = RcmProviderHelper.isUserIncomingCallsEnabled(this.getApplicationContext());
                            // The call passes if incoming calls are allowed, 3G/4G VoIP is on, or
                            // the network check holds; because of short-circuiting, isWifiNetwork
                            // runs only when both settings are off.
                            if (!(isAllowIncomingCall || is3g4gVoipOn || isWifiNetwork())) {
                                GcmLog.logDebug("RCGcmListenerService", "RCGcmListenerService onMessageReceive d VoIP call on mobile network is disabled");
                            } else {
                                PhoneManager.onGCMMessageHandler(this.getApplicationContext(), from, data);
                            }
                        }
                    }
                } else if (event.contains("message-store")) {
                    //details is the message body
                    String details = (String) data.get("body");
                    NotificationParser.handleMessageNotification(details, "GCM");
                } else if (event.contains("missed-calls")) {
                    MissedCallNotifier.getInstance().onCallLogReceive(this.getApplicationContext(), data);
                } else if (event.contains("presence/line") && !event.contains("/presence?detailedTelephonyState=true&sipData=true")) {
                    // In the foreground the list is refreshed now and the pending flag is cleared;
                    // in the background only the pending flag is set.
                    if (ApplicationStateMonitor.getInstance().isForeground()) {
                        GcmLog.logDebug("RCGcmListenerService", "RCGcmListenerService BLF list change");
                        ApplicationStateMonitor.getInstance().setBlfRefreshPending(false);
                        ((BlfListService) ServiceFactory.getInstance().getService(BlfListService.class.getName())).refresh(this.getApplicationContext());
                    } else {
                        GcmLog.logDebug("RCGcmListenerService", "Skip the BLF list presence change");
                        ApplicationStateMonitor.getInstance().setBlfRefreshPending(true);
                    }
                } else if (event.contains("/presence?detailedTelephonyState=true&sipData=true")) {
                    if (ApplicationStateMonitor.getInstance().isForeground()) {
                        GcmLog.logDebug("RCGcmListenerService", "RCGcmListenerService BLF list presence change");
                        // The body is parsed and dispatched only in the foreground; in the
                        // background the update is just recorded with
                        // setPresenceRefreshPending(true).
                        PresenceInfoForNotification info = NotificationParser.parsePresenceBody((String) data.get("body"));
                        ApplicationStateMonitor.getInstance().setPresenceRefreshPending(false);
                        NotificationParser.dispatchPresenceNotification(info);

                    } else {
                        GcmLog.logDebug("RCGcmListenerService", "Skip the BLF list presence change");
                        ApplicationStateMonitor.getInstance().setPresenceRefreshPending(true);
                    }
                } else if (event.contains("directory/contacts")) {
                    GcmLog.logDebug("RCGcmListenerService", "RCGcmListenerService Company contact list change");
                    String details = (String) data.get("body");

                    NotificationParser.handleCompanyContacts(details);
                }
            }
        }
    }

}
