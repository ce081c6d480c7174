/*
 * Handles contact choices in a picking flow: instead of dialing, it hands the chosen number back
 * to the launching activity and finishes. Company-directory contacts always go through a chooser
 * dialog whose entries come from ContactPhoneListBuilder in mode 1. Other contacts skip the
 * chooser when exactly one number is loaded. openEntry packs the name, number and identifiers into
 * an Intent, and the requestCode argument becomes the activity result code: 1 for company picks, 0
 * for the others.
 */
package com.ixlevan.android.contacts;

import android.app.Activity;
import android.content.Intent;

import com.ixlevan.android.contacts.ContactChooserDialog.ChooserListener;
import com.ixlevan.android.contacts.ContactProxyProvider.ContactMatchData.NumberRecord2;
import com.ixlevan.android.contacts.device.CompanyContact;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.device.Contact.ContactType;

import java.util.List;

public class CompanyContactPicker extends ContactViewHandler {

	public CompanyContactPicker(Activity activity) {
		super(activity);
	}

	@Override
	public void onContactSelected(final CompanyContact company) {
		ChooserListener listener = new ChooserListener() {
			@Override
			public void onSelected(Activity activity,
					NumberRecord2 numberRecord) {
				// Result code 1 tells the caller the pick came from the company directory.
				openEntry(getActivity(), numberRecord, company.getDisplayName(),
						company.getContactType(), 1);
			}
		};

		// Mode 1 yields the extension first, then the company number if it is set, then the stored
		// direct, mobile and contact numbers.
		List<NumberRecord2> data = ContactPhoneListBuilder.buildPhoneList(getActivity(), company,
				1);
		new ContactChooserDialog(getActivity(), data, listener).show();
	}

	@Override
	public void onContactsLoaded(final Contact contact, List<NumberRecord2> data) {
		// With null data nothing happens: no dialog is shown and the activity is not finished.
		if (data != null) {
			if (data.size() == 1) {
				// A single number is returned straight away without asking, with result code 0.
				openEntry(getActivity(), data.get(0), contact.getDisplayName(),
						contact.getContactType(), 0);
			} else {
				ChooserListener listener = new ChooserListener() {

					@Override
					public void onSelected(Activity activity,
							NumberRecord2 numberRecord) {
						openEntry(getActivity(), numberRecord,
								contact.getDisplayName(),
								contact.getContactType(), 0);
					}
				};
				new ContactChooserDialog(getActivity(), data,
						listener).show();
			}
		}
	}

	@Override
	protected void openEntry(Activity activity, NumberRecord2 numberRecord,
			String displayName, ContactType contactType, int requestCode) {
		// The number is passed back as originally written, not in a normalized form.
		String phoneNumber = numberRecord.parser.getOriginal();
		Intent intent = new Intent();
		intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_NAME", displayName);
		intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_NUMBER", phoneNumber);
		// The record's modified field goes into the phone-ID extra and updatedAt into the
		// contact-ID extra. ContactPhoneListBuilder sets both to the company contact id, so for
		// company picks the two extras match.
		intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_PHONE_ID",
				numberRecord.modified);
		intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_ID", numberRecord.updatedAt);
		intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_LOOKUP_KEY",
				numberRecord.label);
		intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_TYPE", contactType);
		// requestCode is passed as the result code. Finishing right after hands the Intent back to
		// the launching activity.
		getActivity().setResult(requestCode, intent);
		getActivity().finish();
	}

}
