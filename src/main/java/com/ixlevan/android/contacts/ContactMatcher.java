/*
 * Resolves a dialed or displayed number to contact records so a name can be shown for it.
 * matchContact tries sources in a fixed order and keeps the first that yields something. The order
 * is company contacts for extensions and "*85" call-pickup strings, then personal cloud contacts,
 * then device contacts (only with READ_CONTACTS granted), then company contacts again, and last a
 * "main number*extension" split for federated accounts. Each bind helper turns the number into
 * E.164 form with PhoneParserProvider, queries ContactManager, and fills a MatchedContact from the
 * contact and from the ContactField the query fills in. isSameNumber and isNumberMatch compare
 * numbers after the same normalization.
 */
package com.ixlevan.android.contacts;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.account.store.AccountDataStore;
import com.ixlevan.android.contacts.ContactProxyProvider.ContactMatchData.MatchResult;
import com.ixlevan.android.contacts.ContactProxyProvider.ContactMatchData.MatchedContact;
import com.ixlevan.android.contacts.device.CompanyContact;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.device.ContactManager;
import com.ixlevan.android.contacts.device.DeviceContact;
import com.ixlevan.android.contacts.device.PersonalContact;
import com.ixlevan.android.model.account.FederatedAccount;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.phoneparser.PhoneParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ContactMatcher {

    private static String TAG = "[RC][CONTACT]ContactMatcher";

    /**
     * Returns the display name of the company contact for this number that belongs to the
     * signed-in user's own account. Returns "" when the input is empty or no contact of that
     * account matches. A company lookup can return contacts from several federated accounts for
     * one extension, so the loop keeps the first one whose federated account id equals the current
     * user id.
     */
    public static String getOwnContactName(String inputNumber) {
        String name = "";
        if (TextUtils.isEmpty(inputNumber)) {
            return name;
        }

        List<Contact> contacts = ContactManager.getInstance().findContacts(Contact.ContactType.CLOUD_COMPANY, inputNumber, null, true);

        String strAccountId = UserInfoUtils.getAccountUserId(IxleVanApp.getAppContext());
        CompanyContact contact = null;
        if (contacts != null) {
            for (Contact c : contacts) {
                // The cast requires that a CLOUD_COMPANY query returns only CompanyContact
                // instances.
                CompanyContact companyContact = (CompanyContact) c;
                if (TextUtils.equals(companyContact.getFederatedAccountId(), strAccountId)) {
                    contact = companyContact;
                    break;
                }
            }
        }

        if (contact != null) {
            name = contact.getDisplayName();
        }
        return name;
    }

    /**
     * Builds a MatchResult for inputValues whose state is BIND when at least one contact matched
     * and GONE otherwise. A null input skips every lookup and yields GONE with an empty list.
     */
    public static MatchResult matchContact(Context context, String inputValues) {
        List<MatchedContact> matchedContacts = new ArrayList<MatchedContact>();


        if (inputValues != null) {
            String inputNumber = inputValues;
            boolean callPickupExtension = false;
            // A "*85" prefix marks call pickup, but only the "*85*" form is stripped, and
            // StringUtils.remove drops every occurrence of it. For example, "*85*101" is looked up
            // as "101", while "*85101" is looked up unchanged yet still flagged as pickup.
            if (!TextUtils.isEmpty(inputValues) && inputValues.startsWith("*85")) {
                if (inputValues.startsWith("*85*")) {
                    inputNumber = StringUtils.remove(inputValues, "*85*");
                }
                callPickupExtension = true;
            }

            PhoneParser parser = PhoneParserProvider.createParser(inputNumber);
            boolean normal = parser != null && !parser.isEmpty();
            // rcExtension can only be true when the parser produced a non-empty result.
            boolean rcExtension = normal && parser.isRCExtension();

            boolean matchingDone = false;
            // For extensions every company match is kept, so all people sharing an extension are
            // returned. For call pickup, an empty company result still ends matching, so the
            // string is never looked up as an ordinary phone number.
            if (normal && (rcExtension || callPickupExtension)) {
                // we need to show contact name if it's extension.
                List<MatchedContact> recordList = bindCompanyContacts(context, inputNumber);
                if (recordList != null && !recordList.isEmpty()) {
                    matchedContacts.addAll(recordList);
                    matchingDone = true;
                } else if (callPickupExtension) {  // call pickup extension should skip phone matching
                    matchingDone = true;
                }
            }
            if (!matchingDone) {
                // Fallback chain in which each source is tried only when the one before found
                // nothing: personal cloud contact, then device contact, then company contact. Only
                // the first company match is kept on this path.
                MatchedContact record = bindPersonalContact(inputNumber);
                if (record != null) {
                    matchedContacts.add(record);
                } else {
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        record = bindDeviceContact(context, inputNumber);
                    }
                    if (record != null) {
                        matchedContacts.add(record);
                    } else {
                        List<MatchedContact> recordList = bindCompanyContacts(context, inputNumber);
                        if (recordList != null && !recordList.isEmpty()) {
                            matchedContacts.add(recordList.get(0));
                        } else if (!inputNumber.startsWith("*") && inputNumber.contains("*")) {   // only for federated use case
                            String[] tokens = inputNumber.split("\\*");
                            if (tokens.length == 2) {
                                // Only the extension part is looked up; the main number part
                                // decides below which of its company matches belongs to the right
                                // account.
                                recordList = bindCompanyContacts(context, tokens[1]);
                                if (recordList != null && !recordList.isEmpty()) {
                                    for (MatchedContact matchedContact : recordList) {
                                        // The id comes from a company match, so the lookup and the
                                        // cast expect a CompanyContact to exist for it. The first
                                        // match whose federated account's main number equals
                                        // tokens[0] is added, and the loop stops there.
                                        CompanyContact cContact = (CompanyContact) ContactManager.getInstance().findContactById(Contact.ContactType.CLOUD_COMPANY, matchedContact.recordId, false);
                                        FederatedAccount acctItem = AccountDataStore.getFederatedAccount(context, cContact.getFederatedAccountId());
                                        if (acctItem != null && acctItem.getMainNumber() != null && TextUtils.equals(acctItem.getMainNumber().getPhoneNumber(), tokens[0])) {
                                            matchedContacts.add(matchedContact);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Every matched record gets the raw inputValues as number and bindNumber, including any
        // "*85*" prefix. Each record's parser, isMatched and recordId are copied into the binding
        // fields that isSameBinding compares.
        for (MatchedContact c : matchedContacts) {
            c.hasContact = true;
            c.number = c.bindNumber = inputValues;
            c.parsedNumber = c.parser;
            c.validNumber = c.isMatched;
            c.contactId = c.recordId;
        }
        MatchResult result = new MatchResult();
        result.contacts = matchedContacts;

        if (!matchedContacts.isEmpty()) {
            result.state = MatchResult.MatchState.BIND;
        } else {
            result.state = MatchResult.MatchState.GONE;
        }

        return result;
    }

    /**
     * Looks up personal cloud contacts by the E.164 form of number and maps only the first hit, or
     * returns null when none match. findContacts fills field with the matched value and its type,
     * which become the subtitle and, through ContactManager, the phone label. The parser is built
     * from the unformatted number, so isMatched tells whether that raw input parses to a non-empty
     * result.
     */
    private static MatchedContact bindPersonalContact(String number) {
        MatchedContact contactRecord = null;
        String strNumber = PhoneParserProvider.formatE164(number);
        Contact.ContactField field = new Contact.ContactField();
        List<Contact> contacts = ContactManager.getInstance().findContacts(Contact.ContactType.CLOUD_PERSONAL, strNumber, field, true);
        if (contacts != null && !contacts.isEmpty()) {
            PersonalContact contact = (PersonalContact) contacts.get(0);
            contactRecord = new MatchedContact();
            contactRecord.displayName = number;
            contactRecord.parser = PhoneParserProvider.createParser(number);
            contactRecord.isMatched = contactRecord.parser != null && !contactRecord.parser.isEmpty();
            contactRecord.fullName = contact.getDisplayName();
            contactRecord.sourceType = Contact.ContactType.CLOUD_PERSONAL;
            contactRecord.isPrimary = true;
            contactRecord.createdAt = contact.getId();
            contactRecord.recordId = contact.getId();
            contactRecord.subtitle = field.getValue();
            contactRecord.phoneLabel = ContactManager.getInstance().getLabelForType(field.getType().intValue());
        }

        return contactRecord;
    }

    /**
     * Works like bindPersonalContact but against device contacts. Ids come from getPersonalId, the
     * label comes from the contact proxy for the field's type, and a null first entry yields null.
     * matchContact checks READ_CONTACTS before calling this.
     */
    private static MatchedContact bindDeviceContact(Context context, String number) {
        MatchedContact contactRecord = null;
        String strNumber = PhoneParserProvider.formatE164(number);
        Contact.ContactField field = new Contact.ContactField();
        List<Contact> contacts = ContactManager.getInstance().findContacts(Contact.ContactType.DEVICE, strNumber, field, true);
        if (contacts != null && !contacts.isEmpty()) {
            DeviceContact contact = (DeviceContact) contacts.get(0);
            if(contact == null){
                return contactRecord;
            }
            contactRecord = new MatchedContact();
            contactRecord.displayName = number;
            contactRecord.parser = PhoneParserProvider.createParser(number);
            contactRecord.isMatched = contactRecord.parser != null && !contactRecord.parser.isEmpty();
            contactRecord.fullName = contact.getDisplayName();
            contactRecord.sourceType = Contact.ContactType.DEVICE;
            contactRecord.isPrimary = true;
            contactRecord.createdAt = contact.getPersonalId();
            contactRecord.recordId = contact.getPersonalId();
            contactRecord.subtitle = field.getValue();
            contactRecord.phoneLabel =
                ContactProxyProvider.getProxy().getPhoneNumber(context, field.getType().intValue());
        }

        return contactRecord;
    }


    /**
     * Maps every company contact matching the E.164 form of number to a record, or returns null
     * when none match. All records share one ContactField, so the subtitle and label chosen by the
     * switch follow the field as findContacts left it and apply the same way to each contact. Any
     * Throwable is logged, and the method then returns what it had built: null if the failure came
     * before the list existed, otherwise the records added so far.
     */
    public static List<MatchedContact> bindCompanyContacts(Context context, String number) {
        List<MatchedContact> contactRecords = null;

        try {
            String strNumber = PhoneParserProvider.formatE164(number);
            Contact.ContactField field = new Contact.ContactField();
            List<Contact> contacts = ContactManager.getInstance().findContacts(Contact.ContactType.CLOUD_COMPANY, strNumber, field, true);
            if (contacts != null && !contacts.isEmpty()) {
                contactRecords = new ArrayList<MatchedContact>();
                for (Contact t : contacts) {
                    CompanyContact contact = (CompanyContact) t;
                    MatchedContact contactRecord = new MatchedContact();
                    contactRecord.displayName = number;
                    contactRecord.parser = PhoneParserProvider.createParser(number);
                    contactRecord.isMatched = contactRecord.parser != null && !contactRecord.parser.isEmpty();
                    contactRecord.fullName = contact.getDisplayName();
                    contactRecord.sourceType = Contact.ContactType.CLOUD_COMPANY;
                    contactRecord.isPrimary = true;
                    contactRecord.createdAt = contact.getId();
                    contactRecord.recordId = contact.getId();

                    // The negative field type says which company number matched. -1 is the
                    // extension, with its extension type kept as note. -2 is the company main
                    // number, labelled by the proxy for phone type 2. -3 is a direct number or
                    // fax, -4 is mobile and -5 is the contact phone. Any other type leaves
                    // subtitle and label unset.
                    switch (field.getType().intValue()) {
                        case -1:
                            contactRecord.subtitle = contact.getExtension();
                            contactRecord.phoneLabel = context.getString(R.string.phone_tag_extension);
                            contactRecord.note = contact.getExtensionType();
                            break;
                        case -2:
                            contactRecord.subtitle = contact.getMainNumber();
                            contactRecord.phoneLabel =
                                ContactProxyProvider.getProxy().getPhoneNumber(context, 2L);
                            break;
                        case -3:// direct number or fax
                            CompanyContact.PhoneEntry entry =
                                contact.getPhoneEntry(field.getValue());
                            // For -3, -4 and -5 the entry is looked up by the matched value, and
                            // when no entry exists the subtitle and label stay unset.
                            if (entry != null) {
                                contactRecord.subtitle = entry.getPhoneNumber();
                                // Fax-only entries get the direct-fax label. Every other entry
                                // type gets the direct-number label, and so does a null type,
                                // since equalsIgnoreCase(null) is false.
                                if (CallMediaType.FaxOnly.name().equalsIgnoreCase(entry.getType())) {
                                    contactRecord.phoneLabel =
                                        context.getResources().getString(R.string.direct_fax);
                                }
                                else {
                                    contactRecord.phoneLabel = context.getResources().getString(R.string.direct_number);
                                }
                            }
                            break;
                        case -4:
                            entry = contact.getPhoneEntry(field.getValue());
                            if (entry != null) {
                                contactRecord.subtitle = entry.getPhoneNumber();
                                contactRecord.phoneLabel = context.getResources().getString(R.string.mobile_number);
                            }
                            break;
                        case -5:
                            entry = contact.getPhoneEntry(field.getValue());
                            if (entry != null) {
                                contactRecord.subtitle = entry.getPhoneNumber();
                                contactRecord.phoneLabel = context.getResources().getString(R.string.contact_phone);
                            }
                            break;
                        default:
                            break;
                    }

                    contactRecords.add(contactRecord);
                }
            }
        } catch (Throwable e) {
            Logger3.error(TAG, "bindContactByNumber error: " + e.getMessage());
        }

        return contactRecords;
    }

    /**
     * True only when both numbers are non-empty and their E.164 forms are equal.
     */
    public static boolean isSameNumber(String number1, String number2) {
        if (!TextUtils.isEmpty(number1) && !TextUtils.isEmpty(number2)) {

            number1 = PhoneParserProvider.formatE164(number1);
            number2 = PhoneParserProvider.formatE164(number2);

            return (number1.equals(number2));
        } else {
            return false;
        }
    }

    /**
     * Returns the last seven characters, or null for shorter strings. For example, "2125550100"
     * gives "5550100".
     */
    private static String last7Digits(String s) {
        int length = s.length();
        if (length >= 7) {
            return s.substring(length - 7);
        }
        return null;
    }

    /**
     * Runs a cheap suffix check before formatting. When plainNumber has at least seven characters,
     * a different seven-character suffix returns false without formatting; a matching suffix leads
     * to formatting plainNumber to E.164 and comparing the whole string. A shorter plainNumber is
     * compared unformatted. For example, "+12125550100" against "2125550100" shares the suffix
     * "5550100", so the result is whether formatE164("2125550100") equals "+12125550100".
     */
    public static boolean isNumberMatch(String formattedNumber, String plainNumber) {
        if (!TextUtils.isEmpty(formattedNumber) && !TextUtils.isEmpty(plainNumber)) {

            String last7 = last7Digits(plainNumber);

            if (last7 != null) {
                if (formattedNumber.endsWith(last7)) {
                    plainNumber = PhoneParserProvider.formatE164(plainNumber);
                    return formattedNumber.equals(plainNumber);
                }
            } else {
                return formattedNumber.equals(plainNumber);
            }
        }

        return false;
    }
}
