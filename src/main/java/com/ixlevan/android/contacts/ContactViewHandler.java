/*
 * Base for handlers that react to a selected company contact, to loaded number entries and to
 * opening one entry. It keeps the activity until clear() drops it; after that, getActivity returns
 * null, so later calls must handle a null activity.
 */
package com.ixlevan.android.contacts;

import android.app.Activity;

import com.ixlevan.android.contacts.ContactProxyProvider.ContactMatchData.NumberRecord2;
import com.ixlevan.android.contacts.device.CompanyContact;
import com.ixlevan.android.contacts.device.Contact;

import java.util.List;

public abstract class ContactViewHandler {
    private Activity activity;

    ContactViewHandler(Activity activity) {
        this.activity = activity;
    }

    public void clear() {
        this.activity = null;
    }

    Activity getActivity() {
        return activity;
    }

    protected abstract void openEntry(Activity activity, NumberRecord2 phoneNumberEntry, String mainPhoneNumber, Contact.ContactType type, int source);

    public abstract void onContactSelected(CompanyContact contact);

    public abstract void onContactsLoaded(Contact contact, List<NumberRecord2> entries);
}
