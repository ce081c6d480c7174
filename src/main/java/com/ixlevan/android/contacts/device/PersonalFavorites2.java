/*
 * Adds, removes and looks up favorites of company contacts by extension id, handing each call to
 * PersonalFavorites with the type fixed to CLOUD_COMPANY. setFavorite checks the current state
 * first, so a repeated call with the same value changes nothing, and getFavoriteKey supplies the
 * key a caller passes when adding.
 */
package com.ixlevan.android.contacts.device;

import android.content.Context;
import android.text.TextUtils;

import com.ixlevan.android.contacts.PersonalFavorites;
import com.ixlevan.android.contacts.device.Contact.ContactType;
import com.ixlevan.android.utils.UserInfoUtils;

/**
 * Favorites of company contacts, keyed by extension id; the key stored with each is the account
 * of the extension (federated account id, else the user's own account).
 */
public class PersonalFavorites2
{
    public static boolean isFavorite(Context context, long extensionId)
    {
        return PersonalFavorites.isFavorite(extensionId, ContactType.CLOUD_COMPANY, context);
    }

    /** False when nothing changed. */
    public static boolean setFavorite(Context context, long extensionId, String key, boolean favorite)
    {
        // Already in the wanted state: no add or remove call is made.
        if (favorite == isFavorite(context, extensionId))
        {
            return false;
        }
        // The key matters only when adding; removal goes by extension id alone.
        return favorite ? PersonalFavorites.addFavorite(extensionId, key, ContactType.CLOUD_COMPANY, context)
                : PersonalFavorites.removeFavorite(extensionId, ContactType.CLOUD_COMPANY);
    }

    public static boolean setCompanyFavorite(Context context, long extensionId, String key, boolean favorite)
    {
        return setFavorite(context, extensionId, key, favorite);
    }

    public static String getFavoriteKey(Context context, long extensionId)
    {
        Contact contact = ContactManager.getInstance().findContact(ContactType.CLOUD_COMPANY, extensionId, false);
        // The contact found under CLOUD_COMPANY is cast to CompanyContact; when it is missing or
        // its federated id is null or empty, the user's own account id is returned.
        String account = contact == null ? null : ((CompanyContact) contact).getFederatedAccountId();
        return TextUtils.isEmpty(account) ? UserInfoUtils.getAccountUserId(context) : account;
    }

    public static String resolveCompanyKey(Context context, long extensionId)
    {
        return getFavoriteKey(context, extensionId);
    }

    public static String getFavoriteId(Context context, long extensionId)
    {
        return getFavoriteKey(context, extensionId);
    }
}
