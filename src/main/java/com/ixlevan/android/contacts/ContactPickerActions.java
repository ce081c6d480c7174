/*
 * Turns a contact pick into a result for the calling activity. A number is used directly when only
 * one is available, or else chosen in a dialog. openEntry then packs the name, number, record
 * fields and contact type into an Intent, sets it as the activity's result and finishes the
 * activity. A number that the message validator flags with one particular code shows the fax-out
 * alert instead. Company contacts reach openEntry with 1 as the result code, loaded contacts with
 * 0.
 */
package com.ixlevan.android.contacts;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.ixlevan.android.contacts.ContactChooserDialog.ChooserListener;
import com.ixlevan.android.contacts.ContactProxyProvider.ContactMatchData.NumberRecord2;
import com.ixlevan.android.contacts.device.CompanyContact;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.faxout.FaxOutDialogs;
import com.ixlevan.android.messages.MessageValidator;

import java.util.List;

public class ContactPickerActions extends ContactViewHandler {

    public ContactPickerActions(Activity activity) {
        super(activity);
    }

    @Override
    public void onContactSelected(final CompanyContact contact) {
        ChooserListener chooselistener =  new ChooserListener() {
            @Override
            public void onSelected(Activity activity, NumberRecord2 selected) {
                openEntry(activity, selected, contact.getName(), contact.getContactType(), 1);
            }
        };
        // The list is built from the company contact with argument 2; an empty list shows the
        // fax-out alert in place of the chooser.
        List<NumberRecord2> entries = ContactPhoneListBuilder.buildPhoneList(getActivity(), contact, 2);
        if (entries.isEmpty()) {
            FaxOutDialogs.showFaxOutAlert(getActivity());
        } else {
            new ContactChooserDialog(getActivity(),  entries, chooselistener).show();
        }
    }


    @Override
    public void onContactsLoaded(final Contact contact, final List<NumberRecord2> entries) {
        // A null list does nothing; a list of any size other than one, including an empty one,
        // goes to the chooser dialog.
        if (entries != null) {
            if (entries.size() == 1) {
                openEntry(getActivity(), entries.get(0), contact.getName(), contact.getContactType(), 0);
            } else {
                ChooserListener chooselistener =  new ChooserListener() {

                    @Override
                    public void onSelected(Activity activity, NumberRecord2 selected) {
                        openEntry(getActivity(), selected, contact.getName(), contact.getContactType(), 0);
                    }
                };

                new ContactChooserDialog(getActivity(), entries, chooselistener).show();
            }
        }
    }


    @Override
    protected void openEntry(Activity activity, NumberRecord2 contactEntry, String name, Contact.ContactType type, int requestCode) {
        final String number = contactEntry.parser.getOriginal();

        // Validation runs only for non-empty numbers, so an empty original number goes straight to
        // building the result.
        if (!TextUtils.isEmpty(number) && MessageValidator.getValidationResult(getActivity(), number, true) == -2147483646) {
            FaxOutDialogs.showFaxOutAlert(getActivity());
        } else {
             final Intent result = new Intent();
             result.putExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_NAME", name);
             result.putExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_NUMBER", number);
             // The record's contactId is sent as the phone id, updatedAt as the contact id and
             // label as the lookup key.
             result.putExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_PHONE_ID", contactEntry.contactId);
             result.putExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_ID", contactEntry.updatedAt);
             result.putExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_LOOKUP_KEY", contactEntry.label);
             result.putExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_TYPE", type);

             getActivity().setResult(requestCode, result);
             getActivity().finish();
        }
    }

}
