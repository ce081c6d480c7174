package com.ixlevan.android.titlebar;

/**
 * Click on an item of the title bar's drop-down filter, by position.
 */
public interface DropDownMenuClickListener {
    default void onDropDownItemClick(int position) { onItemClick(position); }
    default void onItemClick(int position) { }
}
