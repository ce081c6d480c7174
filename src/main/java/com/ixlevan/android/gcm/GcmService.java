/*
 * Runs push-subscription commands as background jobs. enqueueCommand puts a command string into an
 * intent. When the job runs, the handler opens the provider database and then passes the string to
 * the GcmSubscribeService obtained from ServiceFactory. The nested receiver watches connectivity
 * broadcasts. When the network is connected again, it either re-enables an existing subscription
 * or fetches a new token.
 */
package com.ixlevan.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.SafeJobIntentService;
import android.text.TextUtils;

import com.ixlevan.android.provider.RCMProviderBase;
import com.ixlevan.android.service.ServiceFactory;
import com.ixlevan.android.service.gcm.GcmSubscribeService;
import com.ixlevan.android.utils.NetworkUtils;

public class GcmService extends SafeJobIntentService {

    public static void enqueueCommand(Context context, String strCmdTag) {
        GcmLog.logDebug("[RC]GcmService", "new command:" + strCmdTag);
        Intent intent = new Intent();
        intent.putExtra("GCM.CmdTag", strCmdTag);
        // Job id 1006 keys every command for this service class; JobIntentService needs the same
        // id on each enqueue for one class.
        enqueueWork(context, GcmService.class, 1006, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        handleCommand(intent);
    }

    private void handleCommand(Intent intent) {
        if (intent == null) {
            GcmLog.logError("[RC]GcmService", "intent == null");
        } else {
            // Opened for every non-null intent, even when the command turns out to be empty below.
            RCMProviderBase.openDatabase();
            String strCmdTag = intent.getStringExtra("GCM.CmdTag");
            // Rejects both a missing extra (null) and an empty string.
            if (TextUtils.isEmpty(strCmdTag)) {
                GcmLog.logError("[RC]GcmService", "onStart : command is empty");
            } else {
                GcmSubscribeService gcmSubscribeService = (GcmSubscribeService) ServiceFactory.getInstance().getService(GcmSubscribeService.class.getName());
                gcmSubscribeService.handleEvent(strCmdTag, this);
            }
        }
    }

    public static class GcmServiceReceiver extends BroadcastReceiver {
        // The first connectivity broadcast after registration is skipped
        private boolean connectivityChanged = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                GcmLog.logDebug("[RC]GcmService", "GcmServiceReceiver context == null || intent == null");
            } else {
                GcmSubscribeService gcmSubscribeService = (GcmSubscribeService) ServiceFactory.getInstance().getService(GcmSubscribeService.class.getName());
                GcmLog.logDebug("[RC]GcmService", "GcmServiceReceiver intent.action=" + intent.getAction());
                // Locks on the receiver instance so the connectivityChanged test and its update
                // happen as one step if broadcasts overlap.
                synchronized (this) {
                    if (android.net.ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                        if (NetworkUtils.isNetworkConnected()) {
                            // When connected, an existing subscription id only needs re-enabling;
                            // without one, a token fetch is started instead.
                            if (connectivityChanged) {
                                if (gcmSubscribeService.hasSubscriptionId()) {
                                    gcmSubscribeService.setSubscribeEnabled(true);
                                } else {
                                    gcmSubscribeService.fetchGcmToken(context);
                                }
                            }
                        }
                        // Set whether or not the network is connected, so a disconnected first
                        // broadcast also uses up the skip.
                        connectivityChanged = true;
                    }
                }
            }
        }
    }
}
