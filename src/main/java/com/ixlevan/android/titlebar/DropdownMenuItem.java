package com.ixlevan.android.titlebar;

/**
 * One item of a drop-down menu: label, id (reported on click) and count.
 */
public class DropdownMenuItem extends DropDownItem {
    public DropdownMenuItem(String label, int id, int count) {
        super(label, id, count);
    }
}
