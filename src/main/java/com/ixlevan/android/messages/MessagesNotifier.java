/*
 * Turns a message-store sync into notifications in steps whose order matters: getNewUnreadMessages
 * must run while the new messages are not yet stored and before saveLatestMessageTime raises the
 * saved time, and updateNotification must run after they are stored, since it reads their fields
 * from the database and skips ids it cannot find. The saved creation time in private shared
 * preferences is the only state carried between syncs. Cancelling uses the same tag and ids as
 * posting, so texts are cancelled by conversation id.
 */
package com.ixlevan.android.messages;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.common.RestUtils;
import com.lorsatec.android.restapi.messaging.parsers.MessageInfo;
import com.ixlevan.android.R;
import com.ixlevan.android.utils.NotificationUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Posts and cancels the notifications of new incoming messages found by a message-store sync.
 * Texts are posted per conversation (id = conversation id), voicemails and faxes per message
 * (id = message id); a tap goes through MessagesNotification.
 */
public class MessagesNotifier {
    private static final String TAG = "[RC]MessagesNotifier";
    private static final String NOTIFICATION_TAG = "com.ixlevan.android.messages";
    /**
     * Largest creation time seen so far, in milliseconds; 0 means none has been saved.
     */
    private static final String KEY_LATEST_TIME = "latest_message_time";
    /**
     * updateNotification reads the result by position: 0 is the type, 1 and 2 the sender name and
     * phone, 3 the subject, 4 the conversation id, 5 the attachment ids.
     */
    private static final String[] FIELDS = {"MsgType", "FromName", "FromPhone", "REST_subject",
            "REST_conversationId", "REST_attachment_ids"};

    private MessagesNotifier() {
    }

    /**
     * Inbound, unread, alive messages of a sync response that are newer than the saved latest
     * message time and not yet stored. Before any time is saved (the first sync) nothing is new.
     */
    public static ArrayList<Long> getNewUnreadMessages(Context context, List<MessageInfo> messages, int listType) {
        ArrayList<Long> ids = new ArrayList<Long>();
        long latest = getPrefs(context).getLong(KEY_LATEST_TIME, 0);
        // With no saved time the result is empty, so the first sync posts nothing.
        if (messages == null || latest == 0) {
            return ids;
        }
        for (MessageInfo m : messages) {
            if (m.id == null || "Outbound".equalsIgnoreCase(m.direction) || "Read".equalsIgnoreCase(m.readStatus)
                    || "Deleted".equalsIgnoreCase(m.availability) || "Purged".equalsIgnoreCase(m.availability)
                    || creationTime(m) <= latest) {
                continue;
            }
            // An id already in the database was seen before, so only messages not yet stored are
            // returned.
            if (MessageUtils.readMessageField(context, m.id, "MsgID") == null) {
                ids.add(m.id);
            }
        }
        return ids;
    }

    public static void saveLatestMessageTime(Context context, List<MessageInfo> messages) {
        if (messages == null) {
            return;
        }
        SharedPreferences prefs = getPrefs(context);
        long latest = prefs.getLong(KEY_LATEST_TIME, 0);
        long max = latest;
        for (MessageInfo m : messages) {
            max = Math.max(max, creationTime(m));
        }
        // Only ever raises the saved time; an empty list or one with older messages leaves it
        // unchanged.
        if (max > latest) {
            prefs.edit().putLong(KEY_LATEST_TIME, max).apply();
        }
    }

    /**
     * Posts one notification for each stored message of the list. Messages no longer in the
     * database are skipped.
     */
    public static void updateNotification(Context context, ArrayList<Long> messageIds, int listType) {
        for (Long msgId : messageIds) {
            String[] f = MessageUtils.readMessageFields(context, msgId, FIELDS);
            if (f == null) {
                continue;
            }
            int type = parseInt(f[0]);
            // The sender name is shown, falling back to the phone when the name is empty.
            String from = !TextUtils.isEmpty(f[1]) ? f[1] : f[2];
            // Attachment ids are comma separated: "a,b,c" counts as 3 and an empty field as 0.
            int attachmentCount = TextUtils.isEmpty(f[5]) ? 0 : f[5].split(",").length;
            Intent intent = new Intent(context, MessagesNotification.class);
            intent.putExtra("NOTIFICATION_MSG_TYPE", type);
            intent.putExtra("NOTIFICATION_ACTION", true);
            String text;
            String channel;
            long notificationId;
            if (type == MessageInfo.MessageType.SMS.getValue() || type == MessageInfo.MessageType.PAGER.getValue()) {
                long conversationId = parseLong(f[4]);
                // Texts use the conversation id, so a newer text in the same conversation replaces
                // the earlier notification instead of adding one.
                notificationId = conversationId;
                text = !TextUtils.isEmpty(f[3]) ? f[3] : context.getString(R.string.messages_notification_new_text);
                channel = NotificationUtils.getMessageTextChannelId(context);
                intent.putExtra("com.ixlevan.android.messages.SMS_CONVERSATION_ID", conversationId);
                intent.putExtra("from_notification", true);
                intent.putExtra("NOTIFICATION_CANCEL_ID", conversationId);
                intent.putExtra("NOTIFICATION_MMS_ATTACHMENT_COUNT", attachmentCount);
            } else if (type == MessageInfo.MessageType.VOICE.getValue() || type == MessageInfo.MessageType.FAX.getValue()) {
                boolean voice = type == MessageInfo.MessageType.VOICE.getValue();
                // Voicemails and faxes use the message id, so each gets its own notification.
                notificationId = msgId;
                text = context.getString(voice ? R.string.messages_notification_new_voicemail
                        : R.string.messages_notification_new_fax);
                channel = voice ? NotificationUtils.getVoicemailChannelId(context)
                        : NotificationUtils.getMessageFaxChannelId(context);
                intent.putExtra("com.ixlevan.android.intent.extra.MESSAGE_ID", msgId.longValue());
                if (voice) {
                    intent.putExtra("NOTIFICATION_VOICEMAIL_PLAY", true);
                }
            } else {
                // Any other message type gets no notification.
                continue;
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The id doubles as request code, and FLAG_UPDATE_CURRENT makes a later intent with
            // the same code replace the earlier one's extras; the int cast keeps only the id's low
            // 32 bits.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) notificationId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new NotificationCompat.Builder(context, channel)
                    .setSmallIcon(R.drawable.ic_stat_notify_message)
                    .setContentTitle(from)
                    .setContentText(text)
                    .setContentIntent(pendingIntent)
                    .setGroup("com.ixlevan.androidNOTIFICATION_GROUP")
                    .setAutoCancel(true)
                    .build();
            Logger3.info(TAG, "notify message " + msgId + " type " + type);
            NotificationUtils.getNotificationManager(context).notify(NOTIFICATION_TAG, (int) notificationId, notification);
        }
        // The group summary is refreshed once after the loop, even when nothing was posted.
        NotificationUtils.updateGroupSummary(context);
    }

    public static void cancelTextNotification(Context context, long conversationId) {
        // Takes the conversation id, the id texts are posted under.
        NotificationUtils.getNotificationManager(context).cancel(NOTIFICATION_TAG, (int) conversationId);
        NotificationUtils.clearGroupSummaryIfEmpty(context);
    }

    public static void cancelAllNotifications(Context context) {
        // Listing active notifications needs API 23; on older versions nothing is cancelled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager manager = NotificationUtils.getNotificationManager(context);
            for (StatusBarNotification sbn : manager.getActiveNotifications()) {
                if (NOTIFICATION_TAG.equals(sbn.getTag())) {
                    manager.cancel(NOTIFICATION_TAG, sbn.getId());
                }
            }
            NotificationUtils.clearGroupSummaryIfEmpty(context);
        }
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("com.ixlevan.android.messages", Context.MODE_PRIVATE);
    }

    private static long creationTime(MessageInfo m) {
        return TextUtils.isEmpty(m.creationTime) ? 0 : RestUtils.iso8601TimeToMilliseconds(m.creationTime);
    }

    /**
     * A null or non-numeric field yields 0 instead of an exception.
     */
    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
