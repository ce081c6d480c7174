/*
 * Handles taps on message and voicemail notifications and then passes control on. It first records
 * analytics for the notification action and message type, cancels the tapped text notification
 * when the intent asks for it, broadcasts a click action and updates the notification group
 * summary. It then forwards the same intent to the login screen launcher, which decides what
 * screen to open. A null intent is only logged.
 */
package com.ixlevan.android.messages;

import android.content.Intent;
import android.os.Bundle;

import com.lorsatec.android.activity.RCMActivity;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.LoginScreen;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.NotificationUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * A delegation page to receive notification events, and launch
 * appropriate ui pages.
 */
public class MessagesNotification extends RCMActivity {

    private static final String TAG = "[RC]MessagesNotification";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent from = getIntent();
        if (from == null) {
            Logger3.error(TAG, "Receive a null intent");
        } else {
            handleNotificationIntent(from);
            // The notification id defaults to 0 when the cancel id extra is missing.
            if (from.getBooleanExtra("from_notification", false)) {
                Logger3.error(TAG, "cancel message");
                MessagesNotifier.cancelTextNotification(MessagesNotification.this, from.getLongExtra("NOTIFICATION_CANCEL_ID", 0));
            }
            sendBroadcast(new Intent("CLICK_NOTIFICATION_ACTION"));
            NotificationUtils.updateGroupSummary(this);
            // The unchanged notification intent is forwarded, so its extras reach whatever screen
            // the launcher opens.
            LoginScreen.Launcher.launch(this, from);
        }
    }

    /**
     * Only the first matching action extra is handled; only the text Reply and Call actions set
     * notificationType, and the voicemail branches only log their own events.
     */
    private void handleNotificationIntent(Intent from) {
        String notificationType = null;
        String messageType = null;
        if (from.hasExtra("NOTIFICATION_TEXT_REPLY_ACTION")) {
            FlurryEvents.logEventWithNamedParam("Send Text Message Notification Button", "Notification Button", "Reply");
            notificationType = "Reply";
        } else if (from.hasExtra("NOTIFICATION_TEXT_CALL_ACTION")) {
            FlurryEvents.logEventWithNamedParam("Send Text Message Notification Button", "Notification Button", "Call");
            notificationType = "Call";
        } else if (from.hasExtra("NOTIFICATION_VOICEMAIL_PLAY_ACTION")) {
            FlurryEvents.logEventWithNamedParam("PlayVoicemail", "Entries", "Play From Notification");
            FlurryEvents.logEventWithNamedParam("PlayVoicemail Notification Button", "Notification Button", "Play");
        } else if (from.hasExtra("NOTIFICATION_VOICEMAIL_PLAY")) {
            FlurryEvents.logEventWithNamedParam("PlayVoicemail", "Entries", "Play From Notification");
        } else if (from.hasExtra("NOTIFICATION_VOICEMAIL_CALL_ACTION")) {
            FlurryEvents.logEventWithNamedParam("PlayVoicemail Notification Button", "Notification Button", "Call");
        }
        int msgType = from.getIntExtra("NOTIFICATION_MSG_TYPE", 0);
        int attachmentCount = from.getIntExtra("NOTIFICATION_MMS_ATTACHMENT_COUNT", 0);
        // Type 10 is reported as MMS when it has attachments and SMS otherwise, type 20 as Pager;
        // other types skip the combined event. Example: a Reply with type 10 and 2 attachments
        // logs Action=Reply, Type=MMS.
        if (10 == msgType) {
            messageType = (attachmentCount > 0) ? "MMS" : "SMS";
        } else if (20 == msgType) {
            messageType = "Pager";
        }
        if (messageType != null && notificationType != null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("Action", notificationType);
            params.put("Type", messageType);
            FlurryEvents.logEventWithProperties("Send Message Notification Button", params);
        }
    }
}
