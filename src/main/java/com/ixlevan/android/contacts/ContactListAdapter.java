/*
 * Abstract list adapter base that holds the Android context, a layout inflater fetched once from
 * that context's system service, the contact items split into int-keyed sections, and a flag
 * chosen at construction for grouping by first letter.
 */
package com.ixlevan.android.contacts;

import android.content.Context;
import android.net.Uri;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class ContactListAdapter<E extends ContactListAdapter.ContactItem> extends BaseAdapter {
    public static class ContactItem {
        public String phoneId;
        public String displayName;
        public String label;
        public long contactId;
        public String number;
        public Uri photoUri;
        public long sortOrder = 0;
        public int type = 1;
        public int flags = 1;
    }

    Context context;
    LayoutInflater inflater;
    /**
     * The section map is stored as passed in and shared with the caller, not copied.
     */
    SparseArray<ArrayList<E>> sections;
    boolean grouped = false;

    ContactListAdapter(Context context, SparseArray<ArrayList<E>> sections, boolean preferGroupByFirstLetter) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.sections = sections;
        this.grouped = preferGroupByFirstLetter;
    }

}
