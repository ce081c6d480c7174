/*
 * Fetches the current Firebase instance ID token in a background job, passes it to MixpanelHelper,
 * and compares it with the token saved in GeneralSettings. The comparison decides which GcmService
 * command is queued: one for a first token, one for a changed token, or one for an unchanged
 * token. The saved token is overwritten only in the first two cases. Any exception from the work
 * is logged at debug level and then swallowed.
 */
package com.ixlevan.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.SafeJobIntentService;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ixlevan.android.GeneralErrorActivity;
import com.ixlevan.android.MixpanelHelper;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.utils.reporting.AppdynamicsReporter;

public class RegistrationIntentService extends SafeJobIntentService {

    public static void startRegistration(Context context) {
        // Job id 1001 keeps this work separate from GcmService's job id.
        enqueueWork(context, RegistrationIntentService.class, 1001, new Intent());
    }

    @Override
    protected void onHandleWork(Intent intent) {
        try {
            GcmLog.logDebug("[GCM]RegIntentService", "onHandleWork()");
            String token = FirebaseInstanceId.getInstance().getToken();
            GcmLog.logDebug("[GCM]RegIntentService", "GCM get token token=" + token);

            MixpanelHelper.getInstance().setPushToken(token);
            String firebaseToken;
            try {
                // If the saved token cannot be read, the general error screen is shown and the job
                // stops before anything is saved or queued.
                firebaseToken = GeneralSettings.getInstance().getGcmToken();
            } catch (Exception ex) {
                GeneralErrorActivity.launch(this.getApplicationContext());
                AppdynamicsReporter.logMessage(ex.getMessage());
                return;
            }

            // Example: an empty saved token and a new token "x" store "x" and queue "fetch new
            // subscription id"; a saved "y" instead gives "renew subscription id".
            if (TextUtils.isEmpty(firebaseToken)) {
                GeneralSettings.getInstance().setGcmToken(token);
                GcmLog.logDebug("[GCM]RegIntentService", "GCM get new token token=" + token);
                GcmService.enqueueCommand(this, "fetch new subscription id");
            } else if (!firebaseToken.equals(token)) {
                GeneralSettings.getInstance().setGcmToken(token);
                GcmLog.logDebug("[GCM]RegIntentService", "GCM get new token token=" + token);
                GcmService.enqueueCommand(this, "renew subscription id");

            } else {
                GcmLog.logDebug("[GCM]RegIntentService", "GCM token is the same as previous");
                GcmService.enqueueCommand(this, "fetch token same as before");
            }
        } catch (Exception e) {
            Log.d("[GCM]RegIntentService", "Failed to complete token refresh", e);
        }
    }
}
