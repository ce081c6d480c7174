/*
 * Handles a tap on a missed-call notification. It logs which option was tapped, cancels the
 * notification when the intent is marked as coming from one, and sets the default call log filter
 * to personal when requested. It then broadcasts a click action, refreshes the notification group
 * summary, and passes the intent on to the LoginScreen launcher.
 */
package com.ixlevan.android.calllog;

import android.content.Intent;
import android.os.Bundle;

import com.lorsatec.android.activity.RCMActivity;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.LoginScreen;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.NotificationUtils;

public class CallLogNotificationActivity extends RCMActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        trackNotificationTap(intent);
        try {
            if (intent != null && intent.getBooleanExtra("from_notification", false)) {
                Logger3.verbose("[RC]CallLogNotificationActivity", "cancel call log notification");
                // The cancel id defaults to 0 when the extra is absent.
                MissedCallNotifier.getInstance().cancelNotification(this,
                        intent.getIntExtra("NOTIFICATION_CANCEL_ID", 0));
                // save call log filter as personal type if click from personal missed call push notification
                if (intent.getBooleanExtra("show_personal", false)) {
                    RcmProviderHelper.setDefaultCallLogType(this, 0);
                }
            }
        } catch (Exception e) {
            Logger3.error("[RC]CallLogNotificationActivity", "save call log filter as personal error:" + e.getMessage());
        }
        sendBroadcast(new Intent("CLICK_NOTIFICATION_ACTION"));
        NotificationUtils.updateGroupSummary(this);
        LoginScreen.Launcher.launch(this, intent);
    }

    /**
     * A personal tap with tap_view logs "View", and a non-personal tap logs "Call". A personal tap
     * without tap_view logs nothing.
     */
    private void trackNotificationTap(Intent intent){
        if (intent.getBooleanExtra("show_personal", false)) {
            if (intent.getBooleanExtra("tap_view", false)){
                FlurryEvents.logEventWithNamedParam("Tap Missed Call Notification",
                        "Option", "View");
            }

        } else {
            FlurryEvents.logEventWithNamedParam("Tap Missed Call Notification",
                    "Option", "Call");
        }
    }

}
