/*
 * Posts a join-now reminder notification for a calendar alarm, running as queued background work.
 * enqueueNotification queues an intent; onHandleWork checks the extras, calendar permission,
 * current mailbox and feature switch, loads the alarm and its event instance, and calls
 * showNotification. showNotification parses the event's description and location for meeting
 * details and posts nothing unless there is a way to join, dial in or call. Each button is a
 * PendingIntent to CalendarNotificationActivity whose action string selects what that activity
 * does and whose request code is the alarm id.
 */
package com.ixlevan.android.calendar;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.SafeJobIntentService;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.logging.diagnostics.AppInfoReport;
import com.ixlevan.android.R;
import com.ixlevan.android.communicate.thirdpartyapp.BadgeInfo;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.RCMProviderBase;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.status.PermissionControl;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.NotificationUtils;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.meetingparser.IMeetingParser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CalendarNotificationService extends SafeJobIntentService {

    /**
     * A null context or intent is dropped silently. All work for this class goes in under job id
     * 1003, and JobIntentService expects one fixed id per service class, so this number must stay
     * the same on every call.
     */
    public static void enqueueNotification(Context context, final Intent intent) {
        if(context != null && intent != null) {
            enqueueWork(context, CalendarNotificationService.class, 1003, intent);
        }
    }

    public CalendarNotificationService() {
    }

    /**
     * True only when a parser exists and reports at least one of these: a meeting link joinable
     * from Android at the app's base version, a dial-in, or a plain call. showNotification uses
     * this as its gate, so an event with none of them gets no notification.
     */
    private boolean hasJoinOption(IMeetingParser meetingExtractor){
        return meetingExtractor != null && (meetingExtractor.canJoin("android", AppInfoReport.getBaseVersion()) || meetingExtractor.canDialIn() || meetingExtractor.canMakeCall());
    }

    private void showNotification(EventInstance event, EventTimes alarm) {
        // Meeting details are matched only from the free-text description and location; the title
        // plays no part.
        IMeetingParser meetingExtractor = CalendarEventMatcher.getInstance(this).parseEvent(event.description, event.location);
        if (!hasJoinOption(meetingExtractor)) {
            return;
        }
        // Pattern hh gives hours 1 to 12 with an AM/PM marker, so 14:05 shows as "02:05 PM". The
        // default locale and time zone apply.
        DateFormat df = new SimpleDateFormat("hh:mm a");
        String beginTimeString = df.format(new Date(alarm.startTime));
        // Tapping the body opens CalendarNotificationActivity in a fresh task. Its action string
        // differs from every button's, which keeps these PendingIntents apart even though they
        // share one request code.
        Intent notificationIntent = new Intent(this, CalendarNotificationActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.setAction("calendar_notification_action_notification");
        notificationIntent.putExtra("from_notification", true);
        // The long alarm id is cast to int, keeping its low 32 bits, and that int serves as every
        // request code and as the notification id. With FLAG_UPDATE_CURRENT, a later PendingIntent
        // with the same request code and an equal intent (same action and target; extras are not
        // compared) replaces this one's extras.
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(this, (int) alarm.alarmId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title;
        // An empty or null title gives the default string; otherwise the title is the prefix
        // string, a space and the event title.
        if(TextUtils.isEmpty(event.title)) {
            title = getString(R.string.calendar_notification_title_default);
        }
        else {
            title = getString(R.string.calendar_notification_title_prefix) + ' ' + event.title;
        }

        String text;
        // Example: a start of 14:05 with location "Room 4" gives "02:05 PM", a space, the "in"
        // string, a space, then "Room 4". With no location the text is just the time.
        if(!TextUtils.isEmpty(event.location)){
            text = beginTimeString + ' ' + getString(R.string.calendar_notification_content_in) + ' ' + event.location;
        }
        else{
            text = beginTimeString;
        }

        // Despite its name, this flag only decides whether the accent color is set, which happens
        // on Lollipop or later.
        boolean showActionsInCompact = DeviceUtils.isLollipopOrLater();
        int buttonCount = 0;
        Notification notification;

        // High priority, the alarm category, and sound plus vibration make the reminder intrusive.
        // Auto-cancel removes it once the body is tapped, and every reminder posted here shares
        // one group key.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationUtils.getJoinNowChannelId(this))
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ico_notification_join_now)
                .setContentIntent(notificationPendingIntent)
                .setTicker(title)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setGroup("com.ixlevan.androidNOTIFICATION_GROUP")
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        // This is always non-null here, because hasJoinOption returned true. Each capability the
        // parser reports adds one button and raises buttonCount.
        if(meetingExtractor != null) {
            if(meetingExtractor.canJoin("android", AppInfoReport.getBaseVersion())) {
                builder.addAction(createJoinAction((int) alarm.alarmId,
                        meetingExtractor.getJoinOpenUriArray("android", AppInfoReport.getBaseVersion()),
                        meetingExtractor.getMatchedTypeName(), event.startTime,
                        meetingExtractor.getMeetingAppName()));
                buttonCount++;
            }

            // Dial-in and call buttons need cellular telephony or fully enabled VoIP. Without
            // either, a meeting that only offers phone access still gets a notification, but only
            // with the Reply or View button added below.
            if(NetworkUtils.isTelephonyAvailable(this) || RcmProviderHelper.isVoipFullyEnabled(this)) {
                if(meetingExtractor.canDialIn()) {
                    // Dial-in and call both build their number arrays from the same two parser
                    // lists, so the two buttons carry identical numbers. Dial-in also carries the
                    // postfix.
                    String[] phoneNumbers = meetingExtractor.getCallNumbers().toArray(new String[meetingExtractor.getCallNumbers().size()]);
                    String[] displayNumbers = meetingExtractor.getDialInfos().toArray(new String[meetingExtractor.getDialInfos().size()]);
                    builder.addAction(createDialInAction((int) alarm.alarmId,
                            phoneNumbers,
                            displayNumbers,
                            meetingExtractor.getDialInPostfix(),
                            meetingExtractor.getMatchedTypeName(), event.startTime));
                    buttonCount++;
                }
                if(meetingExtractor.canMakeCall()) {
                    String[] phoneNumbers = meetingExtractor.getCallNumbers().toArray(new String[meetingExtractor.getCallNumbers().size()]);
                    String[] displayNumbers = meetingExtractor.getDialInfos().toArray(new String[meetingExtractor.getDialInfos().size()]);
                    builder.addAction(createCallAction((int) alarm.alarmId,
                            phoneNumbers,
                            displayNumbers,
                            meetingExtractor.getMatchedTypeName(), event.startTime));
                    buttonCount++;
                }
            }
        }

        // Reply or View is added only when fewer than two meeting buttons exist. Example: a join
        // link alone gives buttonCount 1, so an event with attendees also gets Reply; join plus
        // dial-in gives 2, and nothing more is added. View replaces Reply when the attendee list
        // is null or empty.
        if(buttonCount < 2){
            if (event.attendees != null && event.attendees.size() > 0) {
                builder.addAction(createReplyAction((int) alarm.alarmId, event));
            } else {
                builder.addAction(createViewAction((int) alarm.alarmId, event));
            }
        }

        if(showActionsInCompact){
            builder.setColor(getResources().getColor(R.color.notification_icon_bg));
        }

        notification = builder.build();

        NotificationUtils.notify(this, (int) alarm.alarmId, notification);
        NotificationUtils.updateGroupSummary(this);
    }

    /**
     * Every create*Action method follows this pattern: choose the regular icon on Lollipop or
     * later and the _4x variant before that, then wrap an intent for CalendarNotificationActivity
     * in a PendingIntent keyed by the alarm id. Reply passes the whole EventInstance as an extra.
     */
    private NotificationCompat.Action createReplyAction(int alarmId, final EventInstance instance) {
        int iconButtonResourceId;
        if(DeviceUtils.isLollipopOrLater()) {
            iconButtonResourceId = R.drawable.icon_calendar_notification_reply;
        }
        else {
            iconButtonResourceId = R.drawable.icon_calendar_notification_reply_4x;
        }
        String actionButtonText = getString(R.string.calendar_notification_action_reply);
        Intent intent = new Intent(this, CalendarNotificationActivity.class);
        intent.setAction("calendar_notification_action_reply");
        intent.putExtra("event_instance", instance);
        intent.putExtra("event_alert_alarm_id", alarmId);
        intent.putExtra("from_notification", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent replyPendingIntent = PendingIntent.getActivity(this, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Action(iconButtonResourceId, actionButtonText, replyPendingIntent);
    }

    /**
     * Same as Reply, except it also passes the instance start time under event_begin_time.
     */
    private NotificationCompat.Action createViewAction(int alarmId, final EventInstance instance) {
        int iconButtonResourceId;
        if (DeviceUtils.isLollipopOrLater()) {
            iconButtonResourceId = R.drawable.icon_calendar_notification_view;
        } else {
            iconButtonResourceId = R.drawable.icon_calendar_notification_view_4x;
        }
        String actionButtonText = getString(R.string.calendar_notification_action_view);
        Intent intent = new Intent(this, CalendarNotificationActivity.class);
        intent.setAction("calendar_notification_action_view");
        intent.putExtra("event_instance", instance);
        intent.putExtra("event_alert_alarm_id", alarmId);
        intent.putExtra("from_notification", true);
        intent.putExtra("event_begin_time", instance.startTime);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent viewPendingIntent = PendingIntent.getActivity(this, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Action(iconButtonResourceId, actionButtonText, viewPendingIntent);
    }

    /**
     * Join passes the matched meeting type and start time, plus the URI list and meeting app name
     * through putMeetingExtras. It does not pass the event itself.
     */
    private NotificationCompat.Action createJoinAction(int alarmId, final ArrayList<String> meetingUrls, final String matchedType, final long beginTime, final String meetingAppName) {
        int iconButtonResourceId;
        if(DeviceUtils.isLollipopOrLater()) {
            iconButtonResourceId = R.drawable.icon_calendar_notification_join;
        }
        else {
            iconButtonResourceId = R.drawable.icon_calendar_notification_join_4x;
        }
        String actionButtonText = getString(R.string.calendar_notification_action_join);
        Intent intent = new Intent(this, CalendarNotificationActivity.class);
        intent.setAction("calendar_notification_action_join");
        intent.putExtra("event_type", matchedType);
        intent.putExtra("event_alert_alarm_id", alarmId);
        intent.putExtra("from_notification", true);
        intent.putExtra("event_begin_time", beginTime);
        putMeetingExtras(intent, meetingUrls, meetingAppName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent joinPendingIntent = PendingIntent.getActivity(this, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Action(iconButtonResourceId, actionButtonText, joinPendingIntent);
    }

    /**
     * Public, so that other code can write the meeting extras under the same two keys the join
     * action uses.
     */
    public static void putMeetingExtras(Intent intent, final ArrayList<String> meetingUrls, final String meetingAppName) {
        intent.putExtra("meeting_url", meetingUrls);
        intent.putExtra("meeting_app_name", meetingAppName);
    }

    /**
     * Call carries the number arrays, type and start time. createDialInAction differs only in its
     * action string and icon, and in also putting the dial-in postfix under meeting_code.
     */
    private NotificationCompat.Action createCallAction(int alarmId, final String[] phoneNumbers, final String[] displayNumbers, final String matchedType, final long beginTime) {
        int iconButtonResourceId;
        if(DeviceUtils.isLollipopOrLater()) {
            iconButtonResourceId = R.drawable.icon_calendar_notification_call;
        }
        else {
            iconButtonResourceId = R.drawable.icon_calendar_notification_call_4x;
        }
        String actionButtonText = getString(R.string.calendar_notification_action_call);
        Intent intent = new Intent(this, CalendarNotificationActivity.class);
        intent.setAction("calendar_notification_action_call");
        intent.putExtra("event_type", matchedType);
        intent.putExtra("phone_number", phoneNumbers);
        intent.putExtra("display_number", displayNumbers);
        intent.putExtra("event_alert_alarm_id", alarmId);
        intent.putExtra("from_notification", true);
        intent.putExtra("event_begin_time", beginTime);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent callPendingIntent = PendingIntent.getActivity(this, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Action(iconButtonResourceId, actionButtonText, callPendingIntent);
    }

    private NotificationCompat.Action createDialInAction(int alarmId, final String[] phoneNumbers, final String[] displayNumbers, final String dialInfo, final String matchedType, final long beginTime) {
        int iconButtonResourceId;
        if(DeviceUtils.isLollipopOrLater()) {
            iconButtonResourceId = R.drawable.icon_calendar_notification_dialin;
        }
        else {
            iconButtonResourceId = R.drawable.icon_calendar_notification_dialin_4x;
        }
        String actionButtonText = getString(R.string.calendar_notification_action_dial_in);
        Intent intent = new Intent(this, CalendarNotificationActivity.class);
        intent.setAction("calendar_notification_action_dialin");
        intent.putExtra("event_type", matchedType);
        intent.putExtra("phone_number", phoneNumbers);
        intent.putExtra("display_number", displayNumbers);
        intent.putExtra("meeting_code", dialInfo);
        intent.putExtra("event_alert_alarm_id", alarmId);
        intent.putExtra("from_notification", true);
        intent.putExtra("event_begin_time", beginTime);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent dialInPendingIntent = PendingIntent.getActivity(this, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Action(iconButtonResourceId, actionButtonText, dialInPendingIntent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        try {
            Logger3.error("[RC]CalendarNotificationService", "onHandleWork");
            Bundle extras = intent.getExtras();
            // With no extras or no READ_CALENDAR permission, the work ends before any database
            // access.
            if (extras == null || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            RCMProviderBase.openDatabase();
            long mailBoxId = extras.getLong("mailbox_id", 0);
            long currentMailBoxId = UserSettings.getInstanceFor(this).getCurrentMailboxId();
            // The intent's mailbox must equal the current mailbox, which must be non-zero, and
            // calendar access must be enabled. A missing mailbox_id reads as 0 and so never
            // matches.
            if(currentMailBoxId == 0 || currentMailBoxId != mailBoxId || !PermissionControl.getInstance().isRestCalendarEnabled(this)) {
                return;
            }
            // A missing local id defaults to -1 and ends the work silently, as does an alarm that
            // CalendarManager cannot find.
            long localId = extras.getLong("event_alert_local_id", -1);
            if (localId != -1) {
                EventTimes alarm = CalendarManager.getAlarm(this, localId);
                if (alarm != null) {
                    // now minus the alarm time is negative for an alarm in the future, so the age check
                    // below never skips it.
                    long now = Calendar.getInstance().getTimeInMillis();
                    // Skip alerts older than 15 minutes
                    if (now - alarm.alarmTime > 900000L){
                        // Example: an alarm at 10:00 handled at 10:20 gives 1,200,000 ms, which is
                        // over 900,000, so it is dropped.
                        return;
                    }
                    EventInstance event = CalendarManager.getEventInstance(this, alarm.instanceId, alarm.startTime);
                    // A missing instance queues a calendar sync and drops this alert; nothing here
                    // retries it.
                    if (event == null) {
                        CalendarSyncService.enqueueSync(this);
                        return;
                    }
                    if(BadgeInfo.isJoinNowEnabled(this)) {
                        Logger3.info("[RC]CalendarNotificationService", "Join now notification muted");
                        return;
                    }
                    showNotification(event, alarm);
                }
            }
        }
        catch (Exception e){
            // Any exception is logged with its stack and goes no further than onHandleWork.
            Logger3.errorWithStack("[RC]CalendarNotificationService", "onHandleIntent", e);
        }
    }
}
