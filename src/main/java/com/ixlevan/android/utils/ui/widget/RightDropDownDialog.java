package com.ixlevan.android.utils.ui.widget;

/**
 * Callbacks of the drop-down menus that open from a title bar's right button.
 */
public class RightDropDownDialog {

    public interface OnDropdownClickListener {
        /** @param itemId the picked item's id (its title's string resource) */
        void onItemClick(int itemId);

        void onDismiss();
    }
}
