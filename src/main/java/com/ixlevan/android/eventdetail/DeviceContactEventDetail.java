/*
 * Describes a device address-book contact using only the intent extras. The constructor keeps
 * personal_id as the event id and keeps display_name. Each call to loadContactInfo builds a new
 * DetailData from these two values, whatever force is. The view methods hide the root, and there
 * is nothing to release.
 */
package com.ixlevan.android.eventdetail;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ixlevan.android.contacts.device.Contact.ContactType;
import com.ixlevan.android.eventdetail.EventDetailModel.DetailData;

public class DeviceContactEventDetail extends EventDetailBase {
    private String displayName = "";

    public DeviceContactEventDetail(Intent intent) {
        String personalId = intent.getStringExtra("personal_id");
        // Replaces the "" default and is null when the extra is absent.
        displayName = intent.getStringExtra("display_name");
        // personal_id must be a numeric string; a null or non-numeric value makes the constructor
        // throw NumberFormatException.
        setEventId(Long.parseLong(personalId));
        setContactType(ContactType.DEVICE);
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
        // A new object is returned on every call, so changes a caller makes do not reach later
        // results.
        ret = new DetailData();
        ret.contactId = eventId;
        ret.name = this.displayName;
        return ret;
    }
}
