/*
 * Turns a company contact into an ordered list of dial choices. Each NumberRecord2 holds a parsed
 * number, its display label in the number field, and the company contact id in both updatedAt and
 * modified. Entries come in this order: the extension, then the company number when it is set,
 * then the contact's stored numbers from PhoneNumberDataStore. The mode argument chooses which of
 * these groups are included.
 */
package com.ixlevan.android.contacts;

import android.content.Context;
import android.text.TextUtils;

import com.ixlevan.android.R;
import com.ixlevan.android.contacts.ContactProxyProvider.ContactMatchData.NumberRecord2;
import com.ixlevan.android.contacts.device.CompanyContact;
import com.ixlevan.android.phonenumbers.PhoneNumberDataStore;
import com.ixlevan.android.phonenumbers.PhoneNumberDataStore.PhoneNumberRecord;
import com.ixlevan.android.phone.PhoneParserProvider;

import java.util.ArrayList;
import java.util.List;

public class ContactPhoneListBuilder {

	public static List<NumberRecord2>  buildPhoneList(Context context, CompanyContact companyContact,
			int mode) {
		// A null contact is rejected up front rather than failing later on getId().
		if (companyContact == null) {
			throw new IllegalArgumentException("companyContact");
		}
		List<NumberRecord2> list = new ArrayList<NumberRecord2>();
		long companyContactId = companyContact.getId();
		String extension = companyContact.getNumber();
		String companyNumber = companyContact.getSecondaryNumber();

		// mode 2 leaves out the extension, mode 3 keeps only the extension
		if (mode != 2) {
			// The extension entry is added even when the extension is empty; only the company
			// number has an emptiness check.
			NumberRecord2 numberRecord = new NumberRecord2();
			numberRecord.updatedAt = companyContactId;
			numberRecord.modified = companyContactId;
			numberRecord.parser = PhoneParserProvider.createParser(extension);
			numberRecord.number = context.getString(R.string.phone_tag_extension);
			// Index 0 keeps the extension first, although the list is still empty at this point.
			list.add(0, numberRecord);
		}

		if (mode != 3) {
			if (!TextUtils.isEmpty(companyNumber)) {
				NumberRecord2 numberRecord = new NumberRecord2();
				numberRecord.updatedAt = companyContactId;
				numberRecord.modified = companyContactId;
				numberRecord.parser = PhoneParserProvider.createParser(companyNumber);
				// The label for the company number comes from the proxy provider, called with the
				// fixed argument 2L.
				numberRecord.number = ContactProxyProvider.getProxy().getPhoneNumber(context,
							2L);
				list.add(numberRecord);
			}

			// Usage types are matched to NumberType names ignoring case. Records with any other
			// usage type, CompanyNumber included, are left out.
			for (PhoneNumberRecord phoneNumber : PhoneNumberDataStore.loadPhoneNumbers(context,
					companyContactId)) {
				NumberRecord2 numberRecord = new NumberRecord2();
				numberRecord.updatedAt = companyContactId;
				numberRecord.modified = companyContactId;
				numberRecord.parser = PhoneParserProvider.createParser(phoneNumber.phoneNumber);
				if (NumberType.DirectNumber.name().equalsIgnoreCase(
						phoneNumber.usageType)) {
					// Only FaxOnly gets the fax label; VoiceFax, VoiceOnly or any other type falls
					// back to the direct-number label.
					if (CallMediaType.FaxOnly.name().equalsIgnoreCase(
							phoneNumber.type)) {
						numberRecord.number = context.getResources()
								.getString(R.string.direct_fax);
					} else {
						numberRecord.number = context.getResources()
								.getString(R.string.direct_number);
					}
					list.add(numberRecord);
				} else if (NumberType.MobileNumber.name().equalsIgnoreCase(
						phoneNumber.usageType)) {
					numberRecord.number = context.getResources().getString(
							R.string.mobile_number);
					list.add(numberRecord);
				} else if (NumberType.ContactNumber.name().equalsIgnoreCase(
						phoneNumber.usageType)) {
					numberRecord.number = context.getResources().getString(
							R.string.contact_phone);
					list.add(numberRecord);
				}
			}
		}
		// Example: mode 1, a company number that is set, and stored MobileNumber and CompanyNumber
		// records give three entries: extension, company, mobile. Mode 3 gives only the extension.
		return list;
	}

}
