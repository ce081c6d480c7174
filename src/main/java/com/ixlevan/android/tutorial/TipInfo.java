package com.ixlevan.android.tutorial;

/**
 * A tip pointing at a view of a screen, remembered as shown once the user has seen it.
 */
public class TipInfo extends TipItem {
    private String eventName = "";
    private transient boolean marked;

    public String getEventName() {
        return eventName == null ? "" : eventName;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }
}
