/*
 * Maps Android contact type codes to localized labels and reads one contact's phone rows into
 * NumberRecord2 objects. getEntries queries the Phone data table by contact id and skips rows
 * whose number is empty or parses as empty. It labels each row through getPhoneNumber, and swaps
 * in the row's own text when isFavorite reports the custom type. It then copies flags and ids from
 * the projection columns. createIntent builds an insert-or-edit request prefilled with a phone
 * number, and getDisplayName labels email-style type codes.
 */
package com.ixlevan.android.contacts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.logging.ReleaseLogger;
import com.ixlevan.android.R;
import com.ixlevan.android.contacts.ContactProxyProvider.ContactMatchData;
import com.ixlevan.android.phone.PhoneParserProvider;

import java.util.ArrayList;
import java.util.List;

public class ContactProxy20 extends ContactProxy {
    /**
     * Order matters because getEntries reads by index: 0 type (data2), 1 number (data1), 2
     * is_super_primary, 3 custom label (data3), 4 row _id, 5 contact_id, 6 lookup key.
     */
    private static final String[] phoneProjection = new String[]{"data2", "data1", "is_super_primary", "data3", "_id", "contact_id", "lookup"};

    @Override
    public Intent createIntent(Context context, String phone) {
        // INSERT_OR_EDIT with the contact item MIME type lets the user add the number to an
        // existing contact or a new one, and the "phone" extra prefills it.
        Intent intent = new Intent("android.intent.action.INSERT_OR_EDIT");
        intent.setType("vnd.android.cursor.item/contact");
        intent.putExtra("phone", phone);
        // NEW_DOCUMENT opens the editor as a separate document in the recents list.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        return intent;
    }

    @Override
    public boolean isFavorite(Context context, long type) {
        // True only for type 0, the custom type code in ContactsContract; getEntries uses this to
        // decide whether to take the row's own label.
        return 0 == type;
    }

    @Override
    public String getDisplayName(Context context, long type) {
        String name = null;
        // The cast truncates the long. Codes follow the Email TYPE constants: 0 custom, 1 home, 2
        // work, 3 other, 4 mobile. Any other value, such as 7, falls back to email_tag_other.
        switch (((int) type)) {
            case 0: {
                name = context.getString(R.string.phone_tag_custom);
                break;
            }
            case 1: {
                name = context.getString(R.string.email_tag_home);
                break;
            }
            case 2: {
                name = context.getString(R.string.email_tag_work);
                break;
            }
            case 3: {
                name = context.getString(R.string.email_tag_other);
                break;
            }
            case 4: {
                name = context.getString(R.string.email_tag_mobile);
                break;
            }
            default: {
                name = context.getString(R.string.email_tag_other);
                break;
            }
        }

        return name;
    }

    @Override
    public String getPhoneNumber(Context context, long type) {
        String number = null;
        // Cases follow the ContactsContract Phone TYPE constants 0 through 20. For example, 17
        // gives phone_tag2_work_mobile, and an unknown code such as 25 falls back to
        // phone_tag_other.
        switch (((int) type)) {
            case 0: {
                number = context.getString(R.string.phone_tag_custom);
                break;
            }
            case 1: {
                number = context.getString(R.string.phone_tag_home);
                break;
            }

            case 2: {
                number = context.getString(R.string.phone_tag_mobile);
                break;
            }

            case 3: {
                number = context.getString(R.string.phone_tag_work);
                break;
            }

            case 4: {
                number = context.getString(R.string.phone_tag_fax_work);
                break;
            }

            case 5: {
                number = context.getString(R.string.phone_tag_fax_home);
                break;
            }

            case 6: {
                number = context.getString(R.string.phone_tag_pager);
                break;
            }

            case 7: {
                number = context.getString(R.string.phone_tag_other);
                break;
            }

            case 8: {
                number = context.getString(R.string.phone_tag2_callback);
                break;
            }

            case 9: {
                number = context.getString(R.string.phone_tag2_car);
                break;
            }

            case 10: {
                number = context.getString(R.string.phone_tag2_company_main);
                break;
            }

            case 11: {
                number = context.getString(R.string.phone_tag2_isdn);
                break;
            }

            case 12: {
                number = context.getString(R.string.phone_tag2_main);
                break;
            }

            case 13: {
                number = context.getString(R.string.phone_tag2_other_fax);
                break;
            }

            case 14: {
                number = context.getString(R.string.phone_tag2_radio);
                break;
            }
            case 15: {
                number = context.getString(R.string.phone_tag2_telex);
                break;
            }

            case 16: {
                number = context.getString(R.string.phone_tag2_tty_tdd);
                break;
            }

            case 17: {
                number = context.getString(R.string.phone_tag2_work_mobile);
                break;
            }

            case 18: {
                number = context.getString(R.string.phone_tag2_work_pager);
                break;
            }

            case 19: {
                number = context.getString(R.string.phone_tag2_assistant);
                break;
            }

            case 20: {
                number = context.getString(R.string.phone_tag2_mms);
                break;
            }

            default: {
                number = context.getString(R.string.phone_tag_other);
                break;
            }
        }

        return number;
    }

    @Override
    public List<ContactMatchData.NumberRecord2> getEntries(final Context context, long id) {
        List<ContactMatchData.NumberRecord2> numbers = new ArrayList<ContactMatchData.NumberRecord2>();

        // A negative id returns the empty list without querying, while id 0 is still queried.
        if (id < 0) {
            Logger3.warn("[RC] ContactProxy20", "Get personal contacts numbers error: id is invalid");
            return numbers;
        }

        Cursor c = null;
        try {
            String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";
            String[] selectionArgs = new String[]{String.valueOf(id)};
            // The id is bound as a selection argument, and there is no sort order, so rows come
            // back in provider order.
            c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phoneProjection, selection, selectionArgs, null);
            if (c != null) {
                // Rewinds before the first row so the moveToNext loop visits each row from the
                // start.
                c.moveToPosition(-1);
                while (c.moveToNext()) {
                    // The per-row try keeps one unreadable row from dropping the rest; the failure
                    // is logged and the loop moves on.
                    try {
                        String numberStr = c.getString(1);

                        if (!TextUtils.isEmpty(numberStr)) {
                            ContactMatchData.NumberRecord2 record = new ContactMatchData.NumberRecord2();
                            record.parser = PhoneParserProvider.createParser(numberStr);
                            // Numbers that parse to nothing are dropped even when the raw string
                            // is non-empty.
                            if (record.parser.isEmpty()) {
                                continue;
                            }
                            int type = c.getInt(0);
                            // The label text comes from the type code; for example, type 2 gives
                            // phone_tag_mobile.
                            record.number = getPhoneNumber(context, type);
                            // a custom type carries its own label
                            if (isFavorite(context, type)) {
                                // Custom types carry their label in data3, and a null label keeps
                                // the phone_tag_custom text from getPhoneNumber.
                                String customLabel = c.getString(3);
                                if (null != customLabel) {
                                    record.number = customLabel;
                                }
                            }

                            // A non-zero is_super_primary marks the contact's default number; only
                            // that row sets rcExtension to true.
                            if (c.getInt(2) != 0) {
                                record.rcExtension = true;
                            }
                            // Fields are filled by column position: contactId from _id, updatedAt
                            // from contact_id and label from lookup, while modified copies
                            // contactId.
                            record.contactId = c.getLong(4);
                            record.updatedAt = c.getLong(5);
                            record.label = c.getString(6);
                            record.modified = (record.contactId);

                            numbers.add(record);
                        }
                    } catch (Throwable e) {
                        ReleaseLogger.error("[RC] ContactProxy20", "Get personal contacts numbers read error: " + e.getMessage());
                    }
                }
            }
        } catch (Throwable e) {
            // A failed query or cursor move is logged, and the records collected so far are still
            // returned.
            ReleaseLogger.error("[RC] ContactProxy20", "Get personal contacts numbers error failed: " + e.getMessage());
        } finally {
            if (c != null) {
                // The cursor is closed on every path, including after a failure inside the loop.
                c.close();
            }
        }
        return numbers;
    }
}
