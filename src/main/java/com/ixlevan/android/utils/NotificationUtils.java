/*
 * Wraps the system NotificationManager to post and cancel notifications and to keep a group
 * summary notification in step with what is showing. On Android O and later it also creates
 * notification channels and their groups on first request. Each channel getter returns a fixed
 * channel ID after creating the channel, and its group if needed, where the device supports
 * channels, so callers can pass the result straight to a notification builder. The manager is
 * cached in a static field on first use and shared by every method. updateChannelNames re-applies
 * localized names from string resources to existing groups and channels.
 */
package com.ixlevan.android.utils;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.messages.MessagesNotification;
import com.ixlevan.wtl.INotificationChannelCreator;

import java.util.List;

public class NotificationUtils {
    /**
     * Cached from the first Context passed to getNotificationManager and reused for the life of
     * the process.
     */
    private static NotificationManager notificationManager;

    public static NotificationManager getNotificationManager(Context context) {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        return notificationManager;
    }

    /**
     * Posts through the cached manager and leaves the group summary as it is.
     */
    public static void notify(Context context, int id, Notification notification) {
        getNotificationManager(context).notify(id, notification);
    }

    @SuppressWarnings("all")
    @TargetApi(23)
    public static void updateGroupSummary(Context context) {
        // The summary logic runs only above API 23, so on older devices this method does nothing.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            int n = getActiveNotificationCount(context);
            // Posts the summary once more than three other notifications are showing and cancels
            // it when none remain. With one to three showing, an existing summary is left alone;
            // for example, four active notifications post it and zero cancel it.
            if (n > 3) {
                Intent intent = new Intent(context, MessagesNotification.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("NOTIFICATION_ACTION", true);
                intent.putExtra("TAB", IxleVanMain.MenuTab.Messages.ordinal());

                // Using the current time as the request code gives each summary its own
                // PendingIntent; the int cast truncates the millisecond value.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Built on whatever getDefaultChannelId returns, which on O and later is the first
                // channel the manager lists.
                Notification notification = new NotificationCompat.Builder(context, getDefaultChannelId(context))
                        .setSmallIcon(R.drawable.icon_notification_summary)
                        .setContentIntent(pendingIntent)
                        .setGroup("com.ixlevan.androidNOTIFICATION_GROUP")
                        .setAutoCancel(true)
                        .setColor(context.getResources().getColor(R.color.notification_bg, null))
                        .setGroupSummary(true)
                        .build();
                // ID 88 is the summary's fixed ID; cancelGroupSummary and
                // getActiveNotificationCount rely on the same value.
                getNotificationManager(context).notify(88, notification);
            } else if (n < 1) {
                cancelGroupSummary(context);
            }
        }
    }

    /**
     * Cancels the notification without updating the group summary.
     */
    @Deprecated
    public static void cancel(Context context, int id) {
        // Callers that need the summary kept in step must follow this with
        // clearGroupSummaryIfEmpty or updateGroupSummary.
        getNotificationManager(context).cancel(id);
    }

    @SuppressWarnings("all")
    public static void clearGroupSummaryIfEmpty(Context context) {
        // Uses the same API gate as updateGroupSummary but only ever cancels, never posts.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            int n = getActiveNotificationCount(context);
            if (n <= 0) {
                cancelGroupSummary(context);
            }
        }
    }

    /**
     * Cancels the summary by its fixed ID 88; if no summary is showing, nothing changes.
     */
    private static void cancelGroupSummary(Context context) {
        getNotificationManager(context).cancel(88);
    }

    /**
     * Counts active notifications, leaving out the group summary and the ongoing call.
     */
    @TargetApi(23)
    private static int getActiveNotificationCount(Context context) {
        StatusBarNotification[] actives = getNotificationManager(context).getActiveNotifications();
        // Starts from the full count and subtracts one for each notification with ID 88 or 1432;
        // with the summary plus two others active it returns 2.
        int n = actives.length;
        for (StatusBarNotification sbn : actives) {
            if (sbn.getId() == 88 || sbn.getId() == 1432) {
                n--;
            }
        }

        return n;
    }

    public static String getMissedCallChannelId(Context context) {

        // Before O there are no channels, so the ID is returned with no setup and
        // NotificationCompat ignores it on those devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ensureChannel(context, "com.ixlevan.android.notification.group.id.calls", context
                    .getString(R.string.notification_channel_group_calls),
                "com.ixlevan.android.notification.channel.calls.missed_call", context
                    .getString(R.string.notification_channel_missed_call), NotificationManager.IMPORTANCE_HIGH);

        }

        return "com.ixlevan.android.notification.channel.calls.missed_call";
    }

    public static String getOngoingCallChannelId(Context context) {
        // Low importance also turns the badge off in createChannel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ensureChannel(context, "com.ixlevan.android.notification.group.id.calls", context
                    .getString(R.string.notification_channel_group_calls),
                "com.ixlevan.android.notification.channel.id.calling", context
                    .getString(R.string.notification_channel_ongoing_call), NotificationManager.IMPORTANCE_LOW);

        }

        return "com.ixlevan.android.notification.channel.id.calling";
    }

    public static String getIncomingCallChannelId(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelGroupName = context.getString(R.string.notification_channel_group_incoming_calls);
            String channelName = context.getString(R.string.notification_channel_incoming_call);

            // Unlike the other getters, this one builds its channel here and not through
            // ensureChannel, so it skips the lights, vibration and Do Not Disturb settings that
            // createChannel applies.
            NotificationChannel channel = getNotificationManager(context)
                    .getNotificationChannel("com.ixlevan.android.notification.channel.id.incomingcall");
            if (channel == null) {
                Logger3.info("NotificationUtils", "channel not exists : " + channelName);

                ensureChannelGroup(context, "com.ixlevan.android.notification.group.id.incomingcall", channelGroupName);

                // The incoming call channel plays no sound of its own
                NotificationManager notificationManager = getNotificationManager(context);
                NotificationChannel newChannel = new NotificationChannel("com.ixlevan.android.notification.channel.id.incomingcall", channelName, NotificationManager.IMPORTANCE_HIGH);
                newChannel.setGroup("com.ixlevan.android.notification.group.id.incomingcall");
                newChannel.setSound(null, null);
                notificationManager.createNotificationChannel(newChannel);
            } else if (channel.getImportance() != NotificationManager.IMPORTANCE_HIGH) {
                channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            }
        }

        return "com.ixlevan.android.notification.channel.id.incomingcall";
    }

    public static String getMessageTextChannelId(Context context) {
        // The text, fax and voicemail channels share the messages group, so whichever of these
        // getters runs first creates the group.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ensureChannel(context, "com.ixlevan.android.notification.group.id.messages", context
                    .getString(R.string.notification_channel_group_messages),
                "com.ixlevan.android.notification.channel.messages.text", context
                    .getString(R.string.notification_channel_message_text), NotificationManager.IMPORTANCE_HIGH);

        }

        return "com.ixlevan.android.notification.channel.messages.text";
    }

    public static String getMessageFaxChannelId(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ensureChannel(context, "com.ixlevan.android.notification.group.id.messages", context
                    .getString(R.string.notification_channel_group_messages),
                "com.ixlevan.android.notification.channel.messages.fax", context
                    .getString(R.string.notification_channel_message_fax), NotificationManager.IMPORTANCE_HIGH);

        }

        return "com.ixlevan.android.notification.channel.messages.fax";
    }

    public static String getVoicemailChannelId(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ensureChannel(context, "com.ixlevan.android.notification.group.id.messages", context
                    .getString(R.string.notification_channel_group_messages),
                "com.ixlevan.android.notification.channel.messages.voice", context
                    .getString(R.string.notification_channel_message_voicemail), NotificationManager.IMPORTANCE_HIGH);

        }

        return "com.ixlevan.android.notification.channel.messages.voice";
    }

    public static String getJoinNowChannelId(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ensureChannel(context, "com.ixlevan.android.notification.group.id.events", context
                    .getString(R.string.notification_channel_group_events),
                "com.ixlevan.android.notification.channel.event.join_now", context
                    .getString(R.string.notification_channel_event_join_now), NotificationManager.IMPORTANCE_HIGH);

        }

        return "com.ixlevan.android.notification.channel.event.join_now";
    }

    public static String getDefaultChannelId(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Returns the first channel in the order the system reports. With no channels created
            // yet, and on every device before O, it falls back to the missed call ID.
            List<NotificationChannel> channels = getNotificationManager(context).getNotificationChannels();
            if (channels != null && !channels.isEmpty()) {
                return channels.get(0).getId();
            }
        }

        return "com.ixlevan.android.notification.channel.calls.missed_call";
    }

    @TargetApi(26)
    private static void ensureChannelGroup(Context context, String id, String name) {
        boolean exists = false;

        // Looks up existing groups by ID; a null or empty list leaves exists false, so the group
        // is created.
        List<NotificationChannelGroup> l = getNotificationManager(context).getNotificationChannelGroups();
        if (l != null && !l.isEmpty()) {
            for (NotificationChannelGroup group : l) {
                if (TextUtils.equals(group.getId(), id)) {
                    exists = true;
                    break;
                }
            }
        }

        if (!exists) {
            Logger3.info("NotificationUtils", "group not exists : " + name);
            createChannelGroup(context, id, name);
        }
    }

    @TargetApi(26)
    private static void createChannelGroup(Context context, String id, String name) {
        Logger3.info("NotificationUtils", "create  notification group : " + id);

        NotificationManager notificationManager = getNotificationManager(context);
        // updateChannelNames also calls this with an existing group ID to apply a new name.
        notificationManager.createNotificationChannelGroup(new NotificationChannelGroup(id, name));
    }

    @TargetApi(26)
    private static void ensureChannel(Context context, String groupId, String groupName, String channelId, String channelName, int importance) {
        // When the channel is missing, make sure its group exists, then create the channel
        NotificationManager notificationManager = getNotificationManager(context);
        // An existing channel is left as it is, so the importance passed in matters only when the
        // channel is first created.
        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
        if (channel == null) {
            Logger3.info("NotificationUtils", "channel not exists : " + channelName);

            // The group is ensured first because the new channel joins it by ID.
            ensureChannelGroup(context, groupId, groupName);

            createChannel(context, groupId, channelId, channelName, importance);
        }
    }

    @TargetApi(26)
    private static void createChannel(Context context, String groupId, String channelId, String channelName, int
        importance) {
        Logger3.info("NotificationUtils", "create  notification channel : " + channelName);

        NotificationManager notificationManager = getNotificationManager(context);
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.setGroup(groupId);
        channel.enableLights(true);
        channel.enableVibration(true);
        // Channels made here ask to bypass Do Not Disturb and use lights and vibration; badges
        // show only above low importance, so the ongoing call channel gets none.
        channel.setBypassDnd(true);
        channel.setShowBadge(importance > NotificationManager.IMPORTANCE_LOW);
        // For a channel ID that already exists, the system keeps the user's settings but takes the
        // new name, which lets updateChannelNames reuse this method.
        notificationManager.createNotificationChannel(channel);
    }

    @TargetApi(26)
    public static void updateChannelNames(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // Groups are refreshed before channels; any exception is logged and stops the
                // remaining updates.
                List<NotificationChannelGroup> groups = getNotificationManager(context).getNotificationChannelGroups();
                if (groups != null && !groups.isEmpty()) {
                    for (NotificationChannelGroup data : groups) {
                        String resName = getChannelGroupName(data.getId(), context);
                        // Only known IDs map to a resource name. Other IDs, including the incoming
                        // call group and channel, return null and are skipped, as are names that
                        // already match.
                        if (resName != null && !resName.equals(data.getName())) {
                            createChannelGroup(context, data.getId(), resName);
                        }
                    }
                }

                List<NotificationChannel> channels = getNotificationManager(context).getNotificationChannels();
                if (channels != null && !channels.isEmpty()) {
                    for (NotificationChannel data : channels) {
                        String resName = getChannelName(data.getId(), context);
                        if (resName != null && !resName.equals(data.getName())) {
                            // Passes the channel's current group and importance so that only its
                            // name changes.
                            createChannel(context, data.getGroup(), data.getId(), resName, data.getImportance());
                        }
                    }
                }
            } catch (Exception ex) {
                Logger3.errorWithStack("NotificationUtils", "fail to update channel info", ex);
            }
        }
    }

    private static String getChannelGroupName(@NonNull String name, @NonNull Context context) {
        // Maps a group ID to its localized name, or null when the ID has no entry.
        switch (name) {
            case "com.ixlevan.android.notification.group.id.calls":
                return context.getString(R.string.notification_channel_group_calls);
            case "com.ixlevan.android.notification.group.id.messages":
                return context.getString(R.string.notification_channel_group_messages);
            case "com.ixlevan.android.notification.group.id.events":
                return context.getString(R.string.notification_channel_group_events);
            default:
                return null;
        }
    }

    private static String getChannelName(@NonNull String name, @NonNull Context context) {
        // Maps the six channel IDs created through ensureChannel to their localized names; the
        // incoming call channel has no entry and is never renamed.
        switch (name) {
            case "com.ixlevan.android.notification.channel.calls.missed_call":
                return context.getString(R.string.notification_channel_missed_call);
            case "com.ixlevan.android.notification.channel.id.calling":
                return context.getString(R.string.notification_channel_ongoing_call);
            case "com.ixlevan.android.notification.channel.messages.text":
                return context.getString(R.string.notification_channel_message_text);
            case "com.ixlevan.android.notification.channel.messages.fax":
                return context.getString(R.string.notification_channel_message_fax);
            case "com.ixlevan.android.notification.channel.messages.voice":
                return context.getString(R.string.notification_channel_message_voicemail);
            case "com.ixlevan.android.notification.channel.event.join_now":
                return context.getString(R.string.notification_channel_event_join_now);
            default:
                return null;
        }
    }

    public static boolean needsOverlayPermission() {
        // True only above API 28 when the app may not draw overlays; it reads the app-wide context
        // and takes no Context argument.
        return Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.P && !Settings.canDrawOverlays(IxleVanApp
            .getAppContext());
    }

    /**
     * Supplies the ongoing call channel through INotificationChannelCreator and creates it on
     * first request on O and later.
     */
    public static class DefaultNotificationChannelCreator implements INotificationChannelCreator {

        @Override
        public String getOngoingCallChannel(Context context) {
            return NotificationUtils.getOngoingCallChannelId(context);
        }
    }

}
