package com.ixlevan.android.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the alarms that CalendarAlarmUtil schedules: hands the alert (mailbox_id,
 * event_alert_local_id) to CalendarNotificationService.
 */
public class ScheduledAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        CalendarNotificationService.enqueueNotification(context, intent);
    }
}
