/*
 * Holds one outbox draft's id, creation time and recipients; contacts stays null when there are
 * none.
 */
package com.ixlevan.android.faxout;

import com.ixlevan.android.utils.ui.widget.ExpandableEditTextContact;

import java.util.ArrayList;

public class OutBoxItem {
    public String outboxId;
    public long created;
    public ArrayList<ExpandableEditTextContact> contacts;//to list
}
