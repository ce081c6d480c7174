/*
 * Holds one lazily created, process-wide ContactProxy along with the value types used when
 * matching numbers to contacts. getProxy creates a ContactProxy20 on first use while holding a
 * lock, so concurrent first calls get the same instance. MatchResult pairs the matched list with a
 * state. MatchedContact carries display data filled by the matcher and binding fields compared by
 * isSameBinding.
 */
package com.ixlevan.android.contacts;

import android.text.TextUtils;

import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.phoneparser.PhoneParser;

import java.util.List;

public class ContactProxyProvider {

    /**
     * Guards both the null check and the assignment of proxy, so no two threads can each create an
     * instance.
     */
    private static final Object lock = new Object();

    private static ContactProxy proxy;

    public static ContactProxy getProxy() {
        synchronized (lock) {

            if (proxy != null) {
                return proxy;
            }

            proxy = new ContactProxy20();

            return proxy;
        }
    }

    public static final class ContactMatchData {

        public static class NumberRecord2 {
            public long contactId;
            public PhoneParser parser;
            public String number;
            public boolean rcExtension;
            public long numberId;
            public String label;
            public long updatedAt;
            public long modified;
            public long phoneId;
            public long rawContactId;
        }


        public static class MatchResult {
            public enum MatchState {
                INVALID_RECORD,
                NOT_CHANGED,
                UPDATED,
                BIND,
                REBIND,
                GONE
            }

            public List<MatchedContact> contacts;
            /**
             * Stays INVALID_RECORD until a matcher sets a real state such as BIND or GONE.
             */
            public MatchState state = MatchState.INVALID_RECORD;

        }

        public static final class MatchedContact {
            public String displayName;
            public String phoneLabel;
            public String subtitle;
            public String fullName;
            public String title;
            public String company;
            public String department;
            public String photoUri;
            public int typeCode;
            public int flags;
            public boolean isPrimary;
            public long recordId;
            public long createdAt;
            public String email;
            public PhoneParser parser;
            public boolean isMatched;
            /**
             * Stays UNKNOW unless a bind helper sets the contact type.
             */
            public com.ixlevan.android.contacts.device.Contact.ContactType sourceType = Contact.ContactType.UNKNOW;
            public String note = "";        //used for extension extra info
            // the binding of a number to a contact, as stored with fax outbox rows
            public boolean hasContact;
            public String number;
            public String bindNumber;
            public PhoneParser parsedNumber;
            public boolean validNumber;
            public long contactId;
            public long phoneDataId;
            public String lookupKey;

            /** Same contact (id and type) for bound numbers; same number for unbound ones. */
            public boolean isSameBinding(MatchedContact other) {
                // A bound record never matches an unbound one.
                if (other == null || hasContact != other.hasContact) {
                    return false;
                }
                if (hasContact) {
                    return contactId == other.contactId && sourceType == other.sourceType;
                }
                // Unbound records must agree on validity, and valid ones are compared by E.164
                // form, so parsedNumber must be non-null whenever validNumber is true. Two invalid
                // unbound records count as the same binding whatever their numbers.
                return validNumber == other.validNumber && (!validNumber
                        || parsedNumber.getE164().equals(other.parsedNumber.getE164()));
            }

            /**
             * Compares only primary flag, record id, source type, full name and phone label;
             * display name, subtitle and binding fields are ignored. The names and labels are
             * compared with missing and empty treated alike.
             */
            public boolean isSameContact(MatchedContact other) {
                if(other == null) {
                    return false;
                }

                return isPrimary == other.isPrimary && recordId == other.recordId && sourceType == other.sourceType
                        && equalsNullable(fullName, other.fullName)
                        && equalsNullable(phoneLabel, other.phoneLabel);
            }

            /**
             * Treats null and empty strings as equal to each other and unequal to any non-empty
             * string; otherwise uses ordinary string equality.
             */
            private boolean equalsNullable(String s1, String s2) {
                if(TextUtils.isEmpty(s1) && TextUtils.isEmpty(s2)) {
                    return true;
                }

                if(TextUtils.isEmpty(s1) || TextUtils.isEmpty(s2)) {
                    return false;
                }
                return s1.equals(s2);
            }

            /**
             * Shows displayName, which the bind helpers set to the looked-up number.
             */
            @Override
            public String toString() {
                return displayName;
            }
        }
    }
}
