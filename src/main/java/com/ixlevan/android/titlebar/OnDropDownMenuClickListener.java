package com.ixlevan.android.titlebar;

/**
 * Click on an item of a filter bar's drop-down menu, by position.
 */
public interface OnDropDownMenuClickListener {
    void onDropDownMenuClick(int index);
}
