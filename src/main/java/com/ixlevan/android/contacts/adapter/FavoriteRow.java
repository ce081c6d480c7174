/*
 * Mutable record for one favorites row; FavoritesAdapter appends a blank one as its add row.
 */
package com.ixlevan.android.contacts.adapter;

import com.ixlevan.android.contacts.device.Contact;

public class FavoriteRow {
    public long id;
    public Contact contact;
    public String label;
    public long contactId;
    public Contact.ContactType type;
}
