/*
 * Computes a long similarity hash of a contact from its names, phones and emails, and compares two
 * such hashes. Each non-blank value is trimmed and appended to three parallel lists: the string, a
 * weight of 4, and the BKDR hash type. ISimHashAlgorithm.toHash combines these lists into one
 * value. generateNameSimHash joins the first and middle names into one item before delegating. The
 * simhash native library is loaded once, when the class is first initialized, before any hash
 * call.
 */
package com.ixlevan.android.contacts;

import android.text.TextUtils;

import com.ixlevan.android.contacts.device.Contact.ContactField;
import com.ixlevan.simhash.ISimHashAlgorithm;
import com.ixlevan.simhash.ShHashType;
import com.lorsatec.android.logging.Logger3;

import java.util.ArrayList;
import java.util.List;

public class SimHashHelper {

    static {
        // Runs once per class load; if the library cannot be loaded, the error surfaces on first
        // use of the class.
        System.loadLibrary("simhash");
    }

    public static long generateNameSimHash(String firstName, String lastName,
                                           String middleName, List<ContactField> phones,
                                           List<ContactField> emails) {

        // First and middle names form one item, and the last name stays separate. For example,
        // "Ann", "Marie", "Lee" give "Ann Marie" and "Lee". With no first name, " Marie" trims to
        // "Marie".
        StringBuilder name = new StringBuilder();
        if (!TextUtils.isEmpty(firstName)) {
            name.append(firstName);
        }
        if (!TextUtils.isEmpty(middleName)) {
            name.append(" ").append(middleName);
        }
        return generateSimHash(name.toString().trim(), lastName, phones, emails);
    }

    public static long generateSimHash(String name1, String name2,
                                       List<ContactField> phones, List<ContactField> emails) {
        // The three lists grow together, so index i always describes the same item; toHash relies
        // on them having equal lengths.
        ArrayList<String> hashString = new ArrayList<String>();
        ArrayList<Integer> hashFactor = new ArrayList<Integer>();
        ArrayList<ShHashType> hashTypes = new ArrayList<ShHashType>();

        if (!isBlank(name1)) {
            hashString.add(name1.trim());
            // Every item gets the same weight, so names, phones and emails count equally per
            // value.
            hashFactor.add(4);
            hashTypes.add(ShHashType.HASH_TYPE_BKDR);
        }

        if (!isBlank(name2)) {
            hashString.add(name2.trim());
            hashFactor.add(4);
            hashTypes.add(ShHashType.HASH_TYPE_BKDR);
        }

        // A null or empty list is skipped, and blank values inside a list are skipped one by one.
        if (phones != null && !phones.isEmpty()) {
            for (ContactField field : phones) {
                if (!isBlank(field.getValue())) {
                    hashString.add(field.getValue().trim());
                    hashFactor.add(4);
                    hashTypes.add(ShHashType.HASH_TYPE_BKDR);
                }
            }
        }

        if (emails != null && !emails.isEmpty()) {
            for (ContactField field : emails) {
                if (!isBlank(field.getValue())) {
                    hashString.add(field.getValue().trim());
                    hashFactor.add(4);
                    hashTypes.add(ShHashType.HASH_TYPE_BKDR);
                }
            }
        }

        // 0 is returned both when there is nothing to hash and when toHash throws.
        try {
            if (!hashString.isEmpty()) {
                return ISimHashAlgorithm.toHash(hashString, hashFactor, hashTypes);
            } else {
                Logger3.info("SimHashHelper", "generateNameSimHash(), empty info!");
            }
        } catch (Throwable e) {
            Logger3.error("SimHashHelper", e.toString());
        } finally {
            hashString.clear();
            hashFactor.clear();
            hashTypes.clear();
        }
        return 0;
    }

    public static boolean isSimilar(long a, long b) {
        // Delegates to ISimHashAlgorithm.isEqual with a fixed third argument of 1, so every caller
        // uses the same comparison setting.
        return ISimHashAlgorithm.isEqual(a, b, 1);
    }

    private static boolean isBlank(String value) {
        // Null, empty and whitespace-only strings all count as blank.
        return (value == null) || TextUtils.isEmpty(value.trim());
    }
}
