/*
 * Keeps reminder alarms for calendar event occurrences in step with rows of the
 * "calendar_event_alert" provider table. Rows are deleted by id with one IN clause and inserted
 * with a single bulk insert. Separately, each row's alarmTime is registered with AlarmManager as a
 * broadcast to ScheduledAlarmReceiver, and it is cancelled by rebuilding the same intent. Rows and
 * alarms are linked only through alarmId, which is both the row _id and part of the intent action,
 * so callers delete rows, insert rows and cancel alarms in matching batches. Every method catches
 * and logs its own exceptions instead of throwing them.
 */
package com.ixlevan.android.calendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.provider.UriHelper;

import java.util.Calendar;
import java.util.List;

public class CalendarAlarmUtil {

  public static void deleteAlarmEntries(Context ctx, List<EventTimes> deleteEntries) {
    try {
      // An empty list returns before the clause is built, since the loop would otherwise leave
      // "_id IN (  )", which is not valid SQL.
      if (deleteEntries == null || deleteEntries.isEmpty()) {
        return;
      }
      ContentResolver cr = ctx.getContentResolver();

      StringBuilder idsBuilder = new StringBuilder();
      idsBuilder.append("_id");
      idsBuilder.append(" IN ( ");
      boolean isFirtst = true;
      for (EventTimes times : deleteEntries) {
        if (isFirtst) {
          // alarmId serves as the row _id. For example, ids 7 and 9 give "_id IN ( 7, 9 )".
          idsBuilder.append(times.alarmId);
          isFirtst = false;
        } else {
          idsBuilder.append(", ").append(times.alarmId);
        }
      }
      idsBuilder.append(" )");

      String idsWhere = idsBuilder.toString();

      // No selection arguments are used: the numeric ids are written straight into the clause.
      cr.delete(UriHelper.buildProviderUri("calendar_event_alert"),
          idsWhere, null);
    } catch (Exception e) {
      // Failures are logged and dropped, so a caller cannot tell whether any rows were removed.
      Logger3.errorWithStack("[RC]CalendarEventAlarmUtil", "deleteScheduledAlarmEntry", e);
    }
  }

  public static void addAlarmEntries(Context ctx, List<EventTimes> entries) {
    if (entries == null || entries.isEmpty()) {
      return;
    }
    try {
      Uri uri = UriHelper.buildProviderUri("calendar_event_alert");

      ContentValues[] cvs = new ContentValues[entries.size()];

      int i = 0;
      for (EventTimes times : entries) {
        ContentValues cv = new ContentValues();
        // instanceId goes to instance_id, startTime to start_time, alarmTime to alarm_time
        // and status to source.
        cv.put("instance_id", times.instanceId);
        cv.put("start_time", times.startTime);
        cv.put("alarm_time", times.alarmTime);
        cv.put("source", times.status);
        cvs[i++] = cv;
      }
      // alarmId is not put in the values, so these in-memory entries never learn the _id given to
      // their new rows.
      ctx.getContentResolver().bulkInsert(uri, cvs);
    } catch (Exception e) {
      Logger3.errorWithStack("[RC]CalendarEventAlarmUtil", "addScheduledAlarmEntry", e);
    }
  }

  /**
   * Synchronized on the class, like cancelAlarms, so scheduling and cancelling never interleave.
   * Only the first 400 entries are scheduled: for a list of 450, indices 400 to 449 are skipped.
   */
  public static synchronized void scheduleAlarms(Context ctx, List<EventTimes> alarms, long mailboxId) {
    if (null == alarms || alarms.isEmpty()) {
      return;
    }

    for (int i = 0; i < alarms.size(); i++) {
      if (i >= 400) {
        break;
      }
      EventTimes times = alarms.get(i);
      scheduleAlarm(ctx, times, mailboxId);
    }
  }

  private static void scheduleAlarm(Context ctx, EventTimes times, long mailboxId) {
    try {
      // An alarm whose time is not after now is skipped without any log, so a stale row is simply
      // left unscheduled.
      long time = Calendar.getInstance().getTimeInMillis();
      if (times.alarmTime > time) {
        Intent intent = new Intent(ctx, ScheduledAlarmReceiver.class);
        // The action carries alarmId, so intents for different alarms never match each other even
        // though all use request code 1. cancelAlarm relies on this to reach exactly one alarm.
        intent.setAction("com.ixlevan.android.action.calendar_event_alert_" + times.alarmId);

        Bundle bundle = new Bundle();
        // The receiver gets the mailbox and the row id. Extras take no part in intent matching.
        bundle.putLong("mailbox_id", mailboxId);
        bundle.putLong("event_alert_local_id", times.alarmId);
        intent.putExtras(bundle);

        // FLAG_UPDATE_CURRENT reuses any existing PendingIntent with the same action and replaces
        // its extras, so scheduling the same alarm again moves it instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            ctx, 1, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) ctx
            .getSystemService(Context.ALARM_SERVICE);

        // Android 6 and later use setExactAndAllowWhileIdle so the alarm can fire in Doze. 4.4 to
        // 5.x use setExact, and older versions use set, which is exact there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
              times.alarmTime, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          alarmManager.setExact(AlarmManager.RTC_WAKEUP, times.alarmTime, pendingIntent);
        } else {
          alarmManager.set(AlarmManager.RTC_WAKEUP, times.alarmTime, pendingIntent);
        }
      }
    } catch (Exception e) {
      Logger3.errorWithStack("[RC]CalendarEventAlarmUtil", "Fail to create alarm", e);
    }
  }

  public static synchronized void cancelAlarms(Context ctx, List<EventTimes> alarms) {
    if (null == alarms || alarms.isEmpty()) {
      return;
    }

    for (EventTimes times : alarms) {
      cancelAlarm(ctx, times);
    }
  }

  private static void cancelAlarm(Context ctx, EventTimes times) {
    try {
      // This intent must match the one built in scheduleAlarm in component and action. An intent
      // that does not match cancels nothing.
      Intent intent = new Intent(ctx, ScheduledAlarmReceiver.class);
      intent.setAction("com.ixlevan.android.action.calendar_event_alert_" + times.alarmId);

      // If no alarm was ever scheduled for this id, getBroadcast creates a fresh PendingIntent and
      // cancel has nothing to remove.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(
          ctx, 1, intent,
          PendingIntent.FLAG_UPDATE_CURRENT);

      AlarmManager alarmManager = (AlarmManager) ctx
          .getSystemService(Context.ALARM_SERVICE);

      alarmManager.cancel(pendingIntent);

    } catch (Exception e) {
      Logger3.errorWithStack("[RC]CalendarEventAlarmUtil", "Fail to create alarm", e);
    }
  }

}
