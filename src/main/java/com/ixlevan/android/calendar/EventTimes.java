package com.ixlevan.android.calendar;

/**
 * Holds the time values of an event.
 */
public class EventTimes {
    /**
     * Plain holder with public fields; nothing here checks values or their ordering.
     */
    public long startMillis;
    public long endMillis;

    public long originalStart;
    public long alertMillis;

    public int status;
}
