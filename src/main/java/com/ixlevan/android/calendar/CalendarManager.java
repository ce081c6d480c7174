/*
 * Reads calendars, event instances and attendees from the device calendar provider, and the app's
 * join alerts from its own provider table, into plain objects. getEventInstances and
 * getEventInstance both go through queryInstances, which fetches each instance's attendees when it
 * has attendee data; each instance they return then gets a meeting parse from
 * CalendarEventMatcher. Calendars hidden in CalendarSettings are marked invisible by getCalendars
 * and dropped by getEventInstances. Every query catches runtime errors such as SecurityException,
 * logs them and returns the rows read so far, so callers get a possibly empty list rather than an
 * exception.
 */
package com.ixlevan.android.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.provider.UriHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Reads the device calendar (calendars, event instances, attendees) and the app's scheduled
 * "join now" alerts (table calendar_event_alert, stored through EventTimes as CalendarAlarmUtil
 * writes them: _id in alarmId, instance_id in instanceId, start_time in startTime, alarm_time
 * in alarmTime, source in status).
 */
public final class CalendarManager {
    private static final String TAG = "[RC]CalendarManager";

    /**
     * getCalendars reads these by index 0 to 4, so the order must not change.
     */
    private static final String[] CALENDAR_COLUMNS = {
            CalendarContract.Calendars._ID, CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.OWNER_ACCOUNT,
            CalendarContract.Calendars.CALENDAR_COLOR};

    /**
     * queryInstances reads these by index; adding or moving a column means shifting every index
     * there.
     */
    private static final String[] INSTANCE_COLUMNS = {
            CalendarContract.Instances.CALENDAR_ID, CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances._ID, CalendarContract.Instances.TITLE,
            CalendarContract.Instances.ORGANIZER, CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.ALL_DAY, CalendarContract.Instances.DISPLAY_COLOR,
            CalendarContract.Instances.BEGIN, CalendarContract.Instances.END,
            CalendarContract.Instances.RRULE, CalendarContract.Instances.HAS_ALARM,
            CalendarContract.Instances.ACCESS_LEVEL, CalendarContract.Instances.STATUS,
            CalendarContract.Instances.IS_ORGANIZER, CalendarContract.Instances.HAS_ATTENDEE_DATA,
            CalendarContract.Instances.DESCRIPTION, CalendarContract.Instances.SELF_ATTENDEE_STATUS};

    private CalendarManager() {
    }

    public static List<CalendarInfo> getCalendars(Context context) {
        List<CalendarInfo> calendars = new ArrayList<>();
        // Ignored calendars stay in the list, marked not visible.
        Set<Long> ignored = new CalendarSettings(context).getIgnoreList();
        try (Cursor c = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                CALENDAR_COLUMNS, null, null, CalendarContract.Calendars.ACCOUNT_NAME)) {
            // The provider may return a null cursor, which leaves the list empty; rows come
            // ordered by account name.
            while (c != null && c.moveToNext()) {
                CalendarInfo info = new CalendarInfo();
                info.id = c.getLong(0);
                info.accountName = c.getString(1);
                info.displayName = c.getString(2);
                info.ownerAccount = c.getString(3);
                info.color = c.getInt(4);
                info.visible = !ignored.contains(info.id);
                calendars.add(info);
            }
        } catch (RuntimeException e) {
            Logger3.errorWithStack(TAG, "getCalendars", e);
        }
        return calendars;
    }

    /**
     * Also true when the device has no calendars or the query failed.
     */
    public static boolean hasNoVisibleCalendars(Context context) {
        for (CalendarInfo info : getCalendars(context)) {
            if (info.visible) {
                return false;
            }
        }
        return true;
    }

    /**
     * The instances between begin and end, by start time, of the calendars not hidden in the
     * settings; all-day events are left out when skipAllDay is set, and for today the events that
     * have already ended.
     */
    public static List<EventInstance> getEventInstances(Context context, long begin, long end, boolean skipAllDay, boolean today) {
        Set<Long> ignored = new CalendarSettings(context).getIgnoreList();
        List<EventInstance> result = new ArrayList<>();
        // now is read once, so the today filter uses a single cut-off for every row, and an event
        // that ends exactly now is kept.
        long now = System.currentTimeMillis();
        for (EventInstance e : queryInstances(context, begin, end, null, null)) {
            if (ignored.contains(e.calendarId) || (skipAllDay && e.allDay) || (today && e.endTime < now)) {
                continue;
            }
            // Only kept instances are parsed. The matcher is looked up for each event, so a config
            // swapped in mid-loop applies to the rest.
            e.meetingParser = CalendarEventMatcher.getInstance(context).parseEvent(e.description, e.location);
            result.add(e);
        }
        return result;
    }

    /**
     * Same result as getEventInstances.
     */
    public static List<EventInstance> queryEventInstances(Context context, long begin, long end, boolean skipAllDay, boolean today) {
        return getEventInstances(context, begin, end, skipAllDay, today);
    }

    /**
     * The instance with this instance id that starts at begin, or null when it is gone.
     */
    public static EventInstance getEventInstance(Context context, long instanceId, long begin) {
        // The window from begin to begin plus 1 ms takes only the instances that overlap that
        // moment, and the selection narrows them to this id; an instance that no longer overlaps
        // begin gives null.
        List<EventInstance> found = queryInstances(context, begin, begin + 1,
                CalendarContract.Instances._ID + " = ?", new String[]{String.valueOf(instanceId)});
        if (found.isEmpty()) {
            return null;
        }
        EventInstance e = found.get(0);
        e.meetingParser = CalendarEventMatcher.getInstance(context).parseEvent(e.description, e.location);
        return e;
    }

    /**
     * The attendees of the event, its organizer first.
     */
    public static List<Attendee> getAttendees(Context context, long eventId) {
        List<Attendee> attendees = new ArrayList<>();
        String[] columns = {CalendarContract.Attendees.ATTENDEE_NAME, CalendarContract.Attendees.ATTENDEE_EMAIL,
                CalendarContract.Attendees.ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_TYPE,
                CalendarContract.Attendees.ATTENDEE_RELATIONSHIP};
        // Rows come in provider order. Each organizer row goes to the front, so if there are
        // several organizers, the last one read ends up first.
        try (Cursor c = context.getContentResolver().query(CalendarContract.Attendees.CONTENT_URI, columns,
                CalendarContract.Attendees.EVENT_ID + " = ?", new String[]{String.valueOf(eventId)}, null)) {
            while (c != null && c.moveToNext()) {
                Attendee a = new Attendee();
                a.displayName = c.getString(0);
                a.email = c.getString(1);
                a.responseStatus = c.getInt(2);
                // Only TYPE_OPTIONAL counts as optional; every other attendee type reads as not
                // optional.
                a.isOptional = c.getInt(3) == CalendarContract.Attendees.TYPE_OPTIONAL;
                if (c.getInt(4) == CalendarContract.Attendees.RELATIONSHIP_ORGANIZER) {
                    attendees.add(0, a);
                } else {
                    attendees.add(a);
                }
            }
        } catch (RuntimeException e) {
            Logger3.errorWithStack(TAG, "getAttendees", e);
        }
        return attendees;
    }

    /**
     * All join alerts, earliest alarm_time first.
     */
    public static List<EventTimes> getScheduledAlarms(Context context) {
        return queryAlarms(context, null, null);
    }

    /**
     * The alert with this row id, or null when there is none or the query failed.
     */
    public static EventTimes getAlarm(Context context, long id) {
        List<EventTimes> alarms = queryAlarms(context, "_id = ?", new String[]{String.valueOf(id)});
        return alarms.isEmpty() ? null : alarms.get(0);
    }

    private static List<EventTimes> queryAlarms(Context context, String selection, String[] args) {
        List<EventTimes> alarms = new ArrayList<>();
        // This column order fixes the indexes read below; the source column is stored in status.
        try (Cursor c = context.getContentResolver().query(UriHelper.buildProviderUri("calendar_event_alert"),
                new String[]{"_id", "instance_id", "start_time", "alarm_time", "source"}, selection, args, "alarm_time")) {
            while (c != null && c.moveToNext()) {
                EventTimes times = new EventTimes();
                times.alarmId = c.getLong(0);
                times.instanceId = c.getLong(1);
                times.startTime = c.getLong(2);
                times.alarmTime = c.getLong(3);
                times.status = c.getInt(4);
                alarms.add(times);
            }
        } catch (RuntimeException e) {
            Logger3.errorWithStack(TAG, "queryAlarms", e);
        }
        return alarms;
    }

    private static List<EventInstance> queryInstances(Context context, long begin, long end, String selection, String[] args) {
        List<EventInstance> instances = new ArrayList<>();
        // The Instances URI takes the window as two path segments, begin and then end, in epoch
        // milliseconds; the provider expands a recurring event into one row per occurrence in that
        // window.
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, begin);
        ContentUris.appendId(builder, end);
        ContentResolver resolver = context.getContentResolver();
        try (Cursor c = resolver.query(builder.build(), INSTANCE_COLUMNS, selection, args,
                CalendarContract.Instances.BEGIN + " ASC")) {
            while (c != null && c.moveToNext()) {
                EventInstance e = new EventInstance();
                e.calendarId = c.getLong(0);
                e.eventId = c.getLong(1);
                e.instanceId = c.getLong(2);
                e.title = c.getString(3);
                e.organizer = c.getString(4);
                e.location = c.getString(5);
                e.allDay = c.getInt(6) != 0;
                e.color = c.getInt(7);
                e.startTime = c.getLong(8);
                e.endTime = c.getLong(9);
                // An instance counts as recurring when its event has any RRULE.
                e.recurring = c.getString(10) != null;
                e.hasReminder = c.getInt(11) != 0;
                // Only ACCESS_PRIVATE marks an instance private; any other access level reads as
                // not private.
                e.isPrivate = c.getInt(12) == CalendarContract.Events.ACCESS_PRIVATE;
                e.isCancelled = c.getInt(13) == CalendarContract.Events.STATUS_CANCELED;
                e.isOrganizer = c.getInt(14) != 0;
                e.hasAttendees = c.getInt(15) != 0;
                e.description = c.getString(16);
                e.accepted = c.getInt(17) == CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED;
                // One attendee query runs for each instance with attendee data while this cursor
                // is still open, so a recurring event's attendees are read again for each
                // occurrence.
                if (e.hasAttendees) {
                    e.attendees = getAttendees(context, e.eventId);
                }
                instances.add(e);
            }
        } catch (RuntimeException e) {
            Logger3.errorWithStack(TAG, "queryInstances", e);
        }
        return instances;
    }
}
