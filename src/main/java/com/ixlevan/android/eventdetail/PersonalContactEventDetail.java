/*
 * Supplies detail data for a cloud personal contact whose id comes from the personal_id extra,
 * which defaults to 0. loadContactInfo asks ContactManager on every call and keeps the last
 * contact found in the inherited contact field, so a later failed lookup falls back to it. The
 * name is the contact's display name, then the intent's display_name, then "". The view methods
 * hide the root, and there is nothing to release.
 */
package com.ixlevan.android.eventdetail;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.device.Contact.ContactType;
import com.ixlevan.android.contacts.device.ContactManager;
import com.ixlevan.android.eventdetail.EventDetailModel.DetailData;

public class PersonalContactEventDetail extends EventDetailBase {
    private String displayName;

    public PersonalContactEventDetail(Context context, Intent intent) {
        displayName = intent.getStringExtra("display_name");
        setEventId(intent.getLongExtra("personal_id", 0));
        setContactType(ContactType.CLOUD_PERSONAL);
    }

    @Override
    public void onResume() {

    }

    @Override
    public void release() {

    }

    @Override
    public void bindViews(View root) {
        root.setVisibility(View.GONE);
    }

    @Override
    public void updateViews() {

    }

    @Override
    public TextView getInfoView() {
        return null;
    }

    @Override
    public void bindName(TextView view) {

    }

    public void onHide() {
    }

    public void onClear() {

    }

    @Override
    public boolean hasContact() {
        return true;
    }

    @Override
    public DetailData getContactInfo() {
        return loadContactInfo(false);
    }

    @Override
    public DetailData loadContactInfo(boolean force) {
        DetailData ret = null;
        Contact contact = ContactManager.getInstance().getContact(ContactType.CLOUD_PERSONAL, eventId, true);
        // A failed lookup falls back to the last contact found, and a successful one refreshes
        // that cache.
        if (contact == null) {
            contact = this.contact;
        } else {
            this.contact = contact;
        }
        if (contact != null) {
            ret = new DetailData();
            ret.contactId = eventId;
            String displayName = contact.getDisplayName();
            if (!TextUtils.isEmpty(displayName)) {
                ret.name = displayName;
            } else {
                // If neither the contact nor the intent has a name, the name is "".
                ret.name = !TextUtils.isEmpty(this.displayName) ? this.displayName : "";
            }
        }
        // Null only when neither the lookup nor the cache has a contact.
        return ret;
    }
}
