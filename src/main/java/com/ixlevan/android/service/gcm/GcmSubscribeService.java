/*
 * Keeps this device's push subscriptions in step with login state and the stored GCM token. It
 * drives two subscription managers, a high-priority one and a regular one, and paired calls always
 * reach the high-priority manager first. handleEvent maps command strings to actions: a token
 * fetch through RegistrationIntentService when Google Play services is available, a subscribe, a
 * renewal, a retry of pending unsubscriptions, or clearing cached data. Whether a subscription
 * exists is read from the token stored in GeneralSettings. Separate helpers check Play services,
 * log the result as analytics events, and show an update notification no more often than a stored
 * time and a day interval allow, or an update dialog.
 */
package com.ixlevan.android.service.gcm;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.gcm.GcmLog;
import com.ixlevan.android.gcm.RegistrationIntentService;
import com.ixlevan.android.service.BaseRestService;
import com.ixlevan.android.service.RestRequestFactory;
import com.ixlevan.android.service.ServiceFactory;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.NotificationUtils;

public class GcmSubscribeService extends BaseRestService {
    private static final String TAG = "[RC]GcmSubscribeService";

    private HighPriorityGcmSubscription gcmSubscribeManager;
    private RegularGcmSubscription retryManager;

    /**
     * Both managers are built from the same request factory that is passed to the base service.
     */
    public GcmSubscribeService(RestRequestFactory requestFactory) {
        super(requestFactory);
        gcmSubscribeManager = new HighPriorityGcmSubscription(requestFactory);
        retryManager = new RegularGcmSubscription(requestFactory);
    }

    /**
     * Returns the one instance, built by ServiceFactory under this class name on first use. The
     * cast throws if something else is registered there.
     */
    public static synchronized GcmSubscribeService getInstance() {
        if (instance == null) {
            instance = (GcmSubscribeService) ServiceFactory.getInstance().getService(
                    GcmSubscribeService.class.getName());
        }
        return instance;
    }

    /**
     * Set only by getInstance; checkGoogleService looks the service up in ServiceFactory itself
     * instead of reading this field.
     */
    private static GcmSubscribeService instance;

    /**
     * Commands are matched exactly, and an unknown command does nothing.
     */
    public void handleEvent(String cmd, Context context) {
        if ("polling".equals(cmd)) {
            // Refresh subscribe or fetch token and subscribe
            GcmLog.logDebug(TAG, "Polling cmd");
            // If this manager needs renewal and no token is stored, a token fetch starts and the
            // method returns, so the regular manager is not checked on this poll. Otherwise both
            // managers are checked in turn.
            if (gcmSubscribeManager.needsRenewal()) {
                // Pending unsubscriptions are retried before renewing or fetching.
                gcmSubscribeManager.retryPendingUnsubscribe();
                if (!hasSubscriptionId()) {
                    fetchGcmToken(context);
                    return;
                } else {
                    gcmSubscribeManager.renewSubscription();
                }
            }
            if (retryManager.needsRenewal()) {
                retryManager.retryPendingUnsubscribe();
                if (!hasSubscriptionId()) {
                    fetchGcmToken(context);
                } else {
                    retryManager.renewSubscription();
                }
            }
        } else if ("logout".equals(cmd)) {
            // User logged out, clear the cached subscription data
            GcmLog.logDebug(TAG, "clear the GCM info due to app logout.");
            clearGcmInfo();

        } else if ("login successfully".equals(cmd)) {
            GcmLog.logDebug(TAG, "GcmService callback : login successfully then we will fetch gcm token");
            fetchGcmToken(context);

        } else if ("fetch new subscription id".equals(cmd)) {
            GcmLog.logDebug(TAG, "GcmService callback : fetch new token, do subscribe directly");

            // Unlike the "fetch token same as before" case, both managers subscribe
            // unconditionally.
            subscribeNewToken();
        } else if ("fetch token same as before".equals(cmd)) {
            // Subscribe only where no subscription id is stored yet
            GcmLog.logDebug(TAG, "fetch token same as before subscribeId= null doSubscribeRequest ");
            subscribe();
        } else if ("login start".equals(cmd) || "sso_login start".equals(cmd)) {
            // On login start, retry the pending unsubscriptions of the previous account

            GcmLog.logDebug(TAG, "login start or sso login start will doUnSubScribeTaskWhenUnSubscribeInfoExsit");
            // The login-start commands and the other-account message share this path, which only
            // retries pending unsubscriptions on each manager.
            unsubscribeAll();
        } else if ("receive_other_account_message".equals(cmd)) {
            GcmLog.logDebug(TAG, " receive other account message will doUnSubScribeTaskWhenUnSubscribeInfoExsit");

            unsubscribeAll();
        } else if ("renew subscription id".equals(cmd)) {
            GcmLog.logDebug(TAG, " renew subscription id");
            renewSubscription();
        }
    }

    /**
     * Does nothing when Play services is unavailable. Registration itself runs in
     * RegistrationIntentService.
     */
    public void fetchGcmToken(Context context) {
        if (isGoogleServiceAvailable()) {
            RegistrationIntentService.startRegistration(context);
        }
    }

    public boolean hasSubscriptionId() {
        // A null or empty stored token both count as no subscription id.
        return !TextUtils.isEmpty(GeneralSettings.getInstance().getGcmToken());
    }

    public void subscribe() {
        gcmSubscribeManager.subscribeIfNoSubscribeId();
        retryManager.subscribeIfNoSubscribeId();
    }

    private void subscribeNewToken() {
        gcmSubscribeManager.subscribe();
        retryManager.subscribe();
    }

    private void renewSubscription() {
        gcmSubscribeManager.renewSubscription();
        retryManager.renewSubscription();
    }

    public void disableSubscriptions() {
        // Passes false to each manager's unsubscribe; the flag's effect lies in the managers.
        gcmSubscribeManager.unsubscribe(false);
        retryManager.unsubscribe(false);
    }

    public void clearGcmInfo() {
        gcmSubscribeManager.clearSubscribeData();
        retryManager.clearSubscribeData();
    }

    public void setSubscribeEnabled(boolean newSubscribeEnabled) {
        // Each manager decides for itself, through subscribeIfExpired, what the new enabled state
        // requires.
        gcmSubscribeManager.subscribeIfExpired(newSubscribeEnabled);
        retryManager.subscribeIfExpired(newSubscribeEnabled);
    }

    private void unsubscribeAll() {
        gcmSubscribeManager.retryPendingUnsubscribe();
        retryManager.retryPendingUnsubscribe();
    }

    private void showUpdateNotification(Activity context, int code) {
        Intent intent = new Intent(context, IxleVanMain.class);
        // CLEAR_TOP reuses an existing IxleVanMain instance in the task rather than stacking a new
        // one. The extras mark the launch source and carry the availability code.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("com.ixlevan.android.intent.action.INTENT_FROM_UPDATE_INCOMING_CALL_NOTIFICATION", true);
        intent.putExtra("com.ixlevan.android.intent.action.STATUS_CODE", code);
        // With request code 0 and FLAG_UPDATE_CURRENT, a matching existing PendingIntent is reused
        // and its extras are replaced by these.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Posted on the missed-call channel; there is no channel of its own.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,
                                                                                        NotificationUtils.getMissedCallChannelId(context))
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(context.getResources().getString(R.string.update_google_play_dialog_title))
                .setContentText(context.getResources().getString(R.string.update_google_play_dialog_content))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Fixed id 0, so a later update notification replaces the earlier one.
        notificationManager.notify(0, notificationBuilder.build());

    }

    private boolean shouldPromptUpdate() {
        long lastUpdateDialogTime = GeneralSettings.getInstance().getUpdateGoogleServiceDialogTime();
        long dialogInterval = GeneralSettings.getInstance().getUpdateGoogleServiceDialogInterval();

        // A stored time of 0 means no prompt has been recorded. The day length 86,400,000 is
        // computed as an int and then widened by the long interval. For example, an interval of 2
        // gives 172,800,000 ms, so a prompt is due once more than two days have passed.
        if (lastUpdateDialogTime == 0 ||
                (System.currentTimeMillis() - lastUpdateDialogTime) > 24 * 60 * 60 * 1000 * dialogInterval) {
            return true;
        }
        return false;
    }

    public void checkGoogleService(Activity context) {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        // Uses the application context, so the Activity argument serves only for the notification.
        int code = api.isGooglePlayServicesAvailable(IxleVanApp.getAppContext());

        GcmSubscribeService gcmSubscribeService = (GcmSubscribeService) ServiceFactory.getInstance().getService(
                GcmSubscribeService.class.getName());

        if (code == ConnectionResult.SUCCESS) {
            FlurryEvents.logEventWithNamedParam("Check Google Service", "Status", "Have Google Service");
        } else {
            // The error string is compared against the ConnectionResult constant names.
            String message = GoogleApiAvailability.getInstance().getErrorString(code);
            // SERVICE_VERSION_UPDATE_REQUIRED: Google Play services need an update
            if (TextUtils.equals(message, "SERVICE_VERSION_UPDATE_REQUIRED")) {
                GcmLog.logError(TAG, "in this device google service need update");
                FlurryEvents.logEventWithNamedParam("Check Google Service", "Status", "Have Google Service");
                // The time is stored only after the notification is posted, which restarts the
                // interval counted by shouldPromptUpdate.
                if (gcmSubscribeService.shouldPromptUpdate()) {
                    gcmSubscribeService.showUpdateNotification(context, code);
                    GeneralSettings.getInstance().setUpdateGoogleServiceDialogTime(System.currentTimeMillis());
                }
            } else if (TextUtils.equals(message, "SERVICE_MISSING")) {
                GcmLog.logError(TAG, " this device don't have google service");
                FlurryEvents.logEventWithNamedParam("Check Google Service", "Status", "Don't have Google Service");
            } else {
                FlurryEvents.logEventWithNamedParam("Check Google Service", "Status",
                                                    "Have Google Service");
            }
            // Logged for every code other than SUCCESS.
            GcmLog.logError(TAG, "this device don't support gcm resultCode=" + message);
        }
    }

    /**
     * "Later" only logs and dismisses. "Update" sends the Play services resolution PendingIntent
     * for the given code.
     */
    public void popUpUpdateGooglePlayDialog(final int code, final Context context) {
        AppAlertDialog.createKeyBlockingBuilder(context).setTitle(R.string.update_google_play_dialog_title)
                .setMessage(R.string.update_google_play_dialog_content)
                .setNegativeButton(R.string.update_google_play_dialog_button_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FlurryEvents.logEventWithNamedParam("Update Your Google Play Service", "Option", "Later");
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.update_google_play_dialog_button_update,
                                     new DialogInterface.OnClickListener() {
                                         @Override
                                         public void onClick(DialogInterface dialog, int which) {
                                             // Any exception from sending is caught and logged, so
                                             // a failed launch leaves the dialog flow quiet.
                                             try {
                                                 FlurryEvents.logEventWithNamedParam("Update Your Google Play Service", "Option", "Update");
                                                 GooglePlayServicesUtil.getErrorPendingIntent(code, context, 0).send();
                                             } catch (Exception ex) {
                                                 GcmLog.logError(TAG, "popUpUpdateGooglePlayDialog error=" + ex);
                                             }
                                         }
                                     }).create().show();
    }


    public static boolean isGoogleServiceAvailable() {
        boolean isGcmServiceAvailable = true;
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        // Stays -1 when the check throws, which the comparison below then treats as unavailable.
        int resultCode = -1;
        try {
            resultCode = api.isGooglePlayServicesAvailable(IxleVanApp.getAppContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (resultCode != ConnectionResult.SUCCESS) {
            isGcmServiceAvailable = false;
            GcmLog.logError(TAG, "this device don't support gcm resultCode=" + GoogleApiAvailability.getInstance().getErrorString(resultCode));
        }
        return isGcmServiceAvailable;
    }
}
