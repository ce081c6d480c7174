package com.ixlevan.android.calendar;

/**
 * Holds the time values of an event.
 */
public class EventTimes {
    /**
     * Plain holder with public fields; nothing here checks values or their ordering.
     */
    public long alarmId;
    public long instanceId;

    public long alarmTime;
    public long startTime;

    public int status;
}
