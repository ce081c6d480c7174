package com.ixlevan.android.tutorial;

/**
 * One tip of the tip data. Text, padding and view are resource names (string, dimen, id).
 */
public abstract class TipItem {
    protected String text;
    protected String viewId;
    protected String hotPadding;
    protected boolean hotZoomIn;
    protected boolean fragment;

    public String getText() {
        return text;
    }

    public String getViewId() {
        return viewId;
    }

    public String getHotPadding() {
        return hotPadding;
    }

    public boolean isHotZoomIn() {
        return hotZoomIn;
    }

    /** True when the target view lies in the activity's current fragment. */
    public boolean isFragment() {
        return fragment;
    }
}
