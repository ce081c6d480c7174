/*
 * Data for one calendar event occurrence, passed between components as a Parcelable. writeToParcel
 * and the Parcel constructor move the same fields in the same order, so the two must change
 * together. accepted, showFreeTime and meetingParser are not carried, so they come back as false
 * or null. Equality compares display fields only (organizer, location2, title, start, end and
 * all-day), and every object shares one hash code.
 */
package com.ixlevan.android.calendar;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ixlevan.meetingparser.IMeetingParser;

import java.util.List;

public class EventInstance implements Parcelable {
  public long calendarId;
  public long eventId;
  /**
   * Identifies the occurrence: CalendarSyncService matches stored alarm rows on it, yet equals
   * ignores it.
   */
  public long instanceId;

  public String title;
  public String organizer;
  public String location2;
  public boolean allDay;
  public int color;

  /**
   * Times are epoch milliseconds. CalendarSyncService subtracts the reminder from startTime to get
   * the alarm time.
   */
  public long startTime;
  public long endTime;

  public boolean recurring;
  public String location;
  public int reminderMinutes;
  public boolean hasReminder;

  public boolean checked = false;

  public boolean isPrivate;
  public boolean isCancelled;
  public boolean isOrganizer;
  public boolean hasAttendees;
  public List<Attendee> attendees;
  public String description;
  public IMeetingParser meetingParser;
  /** The user accepted the invitation; not parcelled. */
  public boolean accepted;
  /** The list shows the free time before this event; set by EventDisplayHelper, not parcelled. */
  public boolean showFreeTime;

  public EventInstance() {

  }

  /**
   * Reads must follow writeToParcel field by field, since one field out of order shifts every
   * later value.
   */
  protected EventInstance(Parcel in) {
    calendarId = in.readLong();
    eventId = in.readLong();
    instanceId = in.readLong();

    title = in.readString();
    organizer = in.readString();
    location2 = in.readString();
    color = in.readInt();
    // Booleans travel as one byte, and any nonzero value reads back as true.
    allDay = in.readByte() != 0;

    startTime = in.readLong();
    endTime = in.readLong();

    recurring = in.readByte() != 0;
    location = in.readString();
    reminderMinutes = in.readInt();
    hasReminder = in.readByte() != 0;

    checked = in.readByte() != 0;

    isPrivate = in.readByte() != 0;
    isCancelled = in.readByte() != 0;
    isOrganizer = in.readByte() != 0;
    hasAttendees = in.readByte() != 0;

    // A null attendee list is written as length -1 and read back as null.
    attendees = in.createTypedArrayList(Attendee.CREATOR);
    description = in.readString();
  }

  @Override
  public int describeContents() {
    // 0 means the parcel holds no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(calendarId);
    dest.writeLong(eventId);
    dest.writeLong(instanceId);
    dest.writeString(title);
    dest.writeString(organizer);
    dest.writeString(location2);

    dest.writeInt(color);
    dest.writeByte((byte) (allDay ? 1 : 0));

    dest.writeLong(startTime);
    dest.writeLong(endTime);

    dest.writeByte((byte) (recurring ? 1 : 0));
    dest.writeString(location);
    dest.writeInt(reminderMinutes);
    dest.writeByte((byte) (hasReminder ? 1 : 0));

    dest.writeByte((byte) (checked ? 1 : 0));

    dest.writeByte((byte) (isPrivate ? 1 : 0));
    dest.writeByte((byte) (isCancelled ? 1 : 0));
    dest.writeByte((byte) (isOrganizer ? 1 : 0));
    dest.writeByte((byte) (hasAttendees ? 1 : 0));

    dest.writeTypedList(attendees);
    dest.writeString(description);
  }

  public static final Creator<EventInstance> CREATOR = new Parcelable.Creator<EventInstance>() {
    public EventInstance createFromParcel(Parcel source) {
      return new EventInstance(source);
    }

    public EventInstance[] newArray(int size) {
      return new EventInstance[size];
    }
  };

  @Override
  public int hashCode() {
    // A constant hash stays consistent with equals whatever fields it compares, but it puts every
    // instance in the same bucket of a HashMap or HashSet.
    return 42;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null || !(obj instanceof EventInstance)) {
      return false;
    }

    if (obj == this) {
      return true;
    }

    EventInstance o = (EventInstance) obj;
    // TextUtils.equals treats two nulls as equal. instanceId, eventId and calendarId are not
    // compared, so two occurrences with the same text and times count as equal.
    return TextUtils.equals(organizer, o.organizer) && TextUtils.equals(location2, o.location2)
              && TextUtils.equals(title, o.title) && startTime == o.startTime && endTime == o.endTime
              && allDay == o.allDay;
  }

}
