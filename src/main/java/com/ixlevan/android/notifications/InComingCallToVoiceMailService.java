/*
 * Handles an intent carrying an incoming call's id and sends that call to voicemail. The call is
 * looked up through PhoneManager. If its stored header parses, a SIP control command is built and
 * sent to the caller's user part; if it does not parse, the call is hung up instead. Either way
 * the ringtone stops and the call is removed. Notification 1432 is then cancelled, and the
 * heads-up notification is cancelled after the rejection runs.
 */
package com.ixlevan.android.notifications;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.sip.service.IncomingCallNotifier;
import com.lorsatec.android.sip.service.SipCredentials;
import com.lorsatec.parsers.sipmessage.SipMessage;
import com.lorsatec.parsers.sipmessage.SipMessageInput;
import com.lorsatec.parsers.sipmessage.SipMessageOutputSimple;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.voip.SipCredentialsSource;
import com.ixlevan.android.wtl.support.SipMessageParser;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.service.command.AsyncCommandResult;

public class InComingCallToVoiceMailService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does no work and goes straight to the superclass result.
        if (intent != null) {
            // getLongExtra returns the default 0 when the extra is missing, and
            // rejectCallToVoiceMail treats 0 as no call.
            long id = intent.getLongExtra(WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO, 0);
            rejectCallToVoiceMail(id);
            IncomingCallHeadsUpNotification.getInstance().cancelNotification();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void rejectCallToVoiceMail(long id) {
        Logger3.warn("[RC]InComingCallToVoiceMailService", "reject listener(): started");
        // Returning here also skips cancelling notification 1432 at the end of this method.
        if (id == 0) {
            Logger3.error("[RC]InComingCallToVoiceMailService", "sendVoiceMailOfCall id = 0");
            return;
        }
        TelephonyCall telephonyCall = PhoneManager.getTelephonyCallById(id);

        // An unknown id leaves the call alone but still cancels notification 1432 below.
        if (telephonyCall != null) {
            SipCredentials credentials = new SipCredentialsSource(IxleVanApp.getAppContext());
            SipMessageInput sipmes = SipMessageParser.parseSipMessage(telephonyCall.getPrcHeader());
            // The header must parse and have a header section. Otherwise the else branch falls
            // back to a plain hang-up.
            if (sipmes != null && sipmes.getHdr() != null) {
                final int cmdId = 11;
                SipMessageOutputSimple outSipMessage = (SipMessageOutputSimple) SipMessage.prepareControlCallCommand(cmdId, credentials.getServer(), sipmes);

                if (outSipMessage != null) {
                    final String toAddr = SipMessage.prepareToAddress(sipmes.getHdr().getFrom());
                    // The user part is cut between "sip:" and "@". For example, "<sip:101@host>"
                    // gives indexOf("sip:")+4 as the start and the "@" position as the end, which
                    // yields "101". If either marker is missing, nothing is sent, but the ringtone
                    // still stops and the call is removed.
                    if (toAddr.contains("sip:") && toAddr.contains("@")) {
                        telephonyCall.sendSipMessage(toAddr.substring(toAddr.indexOf("sip:") + "sip:".length(), toAddr.indexOf("@")), outSipMessage.toString(), new AsyncCommandResult());
                    }
                }
            } else {
                try {
                    // Failures are logged rather than thrown so that the ringtone stop and the
                    // call removal below still run.
                    telephonyCall.hangUp();
                } catch (Exception e) {
                    Logger3.errorWithStack("[RC]InComingCallToVoiceMailService", "RejectListener call_hangup Failed", e);
                }
            }

            // Runs for every found call, whichever branch ran above.
            IncomingCallNotifier.getInstance().stopRingtone(telephonyCall);
            PhoneManager.removeCall(telephonyCall);
        }
        NotificationManager notificationManager = (NotificationManager) IxleVanApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification with the id ActiveCallForegroundService uses for its foreground
        // notification.
        notificationManager.cancel(1432);
    }
}
