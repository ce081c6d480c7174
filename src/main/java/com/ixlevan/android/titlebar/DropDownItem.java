package com.ixlevan.android.titlebar;

/**
 * One filter of a title bar's drop-down: label, id and the count shown beside it.
 */
public class DropDownItem {
    private final String label;
    private final int id;
    private int count;

    public DropDownItem(String label, int id, int count) {
        this.label = label;
        this.id = id;
        this.count = count;
    }

    public String getLabel() {
        return label;
    }

    public int getId() {
        return id;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
