/*
 * Holds DetailData, a mutable record with public fields that detail screens fill with contact
 * information and hand to their views.
 */
package com.ixlevan.android.eventdetail;

import android.database.Cursor;
import android.net.Uri;
import android.util.SparseArray;

import com.ixlevan.android.contacts.ContactListAdapter;
import com.ixlevan.android.model.extensioninfo.ProfileImage;

import java.util.ArrayList;

public class EventDetailModel {

    public static final class DetailData {

        public String extra;
        public String name;
        public String subtitle;
        /**
         * CallLogEventDetail stores the contact id here.
         */
        public long rawNumber;
        /**
         * An open cursor owned by the holder of the record. CallLogEventDetail closes it when the
         * record is replaced or released.
         */
        public Cursor cursor;
        ProfileImage profileImage;
        public Uri uri;
        public SparseArray<ArrayList<ContactListAdapter.ContactItem>> contactRows;
        public boolean active;
        public String extMailboxId;
        public String mainNumber;
        public String restType;
        public String federatedName;
        public boolean intercom = false;
        public long contactId;
        public String lookupKey;
    }
}
