/*
 * Runs the same selection flow as the picker, but places a call instead of returning a result.
 * Company contacts always get a chooser built in mode 1. Other contacts with a single number are
 * called at once. The caller ID comes from the launching Intent and is used for every call this
 * instance makes. The -1 passed as requestCode is not read by openEntry.
 */
package com.ixlevan.android.contacts;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.ixlevan.android.contacts.ContactChooserDialog.ChooserListener;
import com.ixlevan.android.contacts.ContactProxyProvider.ContactMatchData.NumberRecord2;
import com.ixlevan.android.contacts.device.CompanyContact;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.device.Contact.ContactType;
import com.ixlevan.android.ringout.RingOutAgent;

import java.util.List;

public class ContactCallLauncher extends ContactViewHandler {

	/**
	 * Read once at construction; getStringExtra gives null when the extra is absent, and that null
	 * is passed on to RingOutAgent.call.
	 */
	private String callerId;

	public ContactCallLauncher(Activity context, Intent intent) {
		super(context);
		callerId = intent
				.getStringExtra("com.ixlevan.android.intent.extra.CALL_CALLER_ID");
	}

	@Override
	public void onContactSelected(final CompanyContact company) {
		ChooserListener listener = new ChooserListener() {

			@Override
			public void onSelected(Activity activity,
					NumberRecord2 numberRecord) {
				// Uses the activity the chooser reports rather than getActivity(), unlike the
				// picker.
				openEntry(activity, numberRecord, company.getDisplayName(),
						company.getContactType(), -1);
			}
		};

		List<NumberRecord2> data = ContactPhoneListBuilder.buildPhoneList(getActivity(), company,
				1);
		new ContactChooserDialog(getActivity(), data, listener).show();
	}

	@Override
	public void onContactsLoaded(final Contact contact, List<NumberRecord2> data) {
		if (data != null) {
			if (data.size() == 1) {
				// One number means no chooser; the call starts immediately.
				openEntry(getActivity(), data.get(0), contact.getDisplayName(),
						contact.getContactType(), -1);
			} else {
				ChooserListener listener = new ChooserListener() {

					@Override
					public void onSelected(Activity activity,
							NumberRecord2 numberRecord) {
						openEntry(activity, numberRecord,
								contact.getDisplayName(),
								contact.getContactType(), -1);
					}
				};
				new ContactChooserDialog(getActivity(), data,
						listener).show();
			}
		}
	}

	@Override
	protected void openEntry(Activity activity, NumberRecord2 numberRecord,
			String displayName, final ContactType contactType, int requestCode) {
		String phoneNumber = numberRecord.parser
				.getOriginal();
		// A null or empty original number makes no call and reports nothing to the user.
		if (!TextUtils.isEmpty(phoneNumber)) {
			RingOutAgent agent = new RingOutAgent(getActivity());
			// Tags the call with a fixed source label before dialing.
			agent.setCallFrom("Tap Call Button in Dial Pad");
			agent.call(phoneNumber, displayName, callerId);
		}
	}

}
