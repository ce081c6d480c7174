/*
 * Checks and toggles favorites of device contacts through PersonalFavorites, always passing
 * ContactType.DEVICE.
 */
package com.ixlevan.android.contacts.data.model;

import android.content.Context;

import com.ixlevan.android.contacts.PersonalFavorites;
import com.ixlevan.android.contacts.device.Contact.ContactType;
import com.ixlevan.android.utils.UserInfoUtils;

/**
 * Favorites of device contacts (kept on the phone only), keyed by the contact's personal id.
 */
public class DeviceFavorites {

    public static boolean isFavorite(Context context, long personalId) {
        return PersonalFavorites.isFavorite(personalId, ContactType.DEVICE, context);
    }

    /** False when nothing changed. */
    public static boolean setFavorite(Context context, long personalId, boolean favorite) {
        // Skipping the call when the state already matches makes the return value report a real
        // change; setting true on an existing favorite returns false without touching storage.
        if (favorite == isFavorite(context, personalId)) {
            return false;
        }
        // Adding needs the account user id; removal is keyed by id and type only.
        return favorite ? PersonalFavorites.addFavorite(personalId, UserInfoUtils.getAccountUserId(context), ContactType.DEVICE, context)
                : PersonalFavorites.removeFavorite(personalId, ContactType.DEVICE);
    }

    /**
     * Same as setFavorite.
     */
    public static boolean setDeviceFavorite(Context context, long personalId, boolean favorite) {
        return setFavorite(context, personalId, favorite);
    }
}
