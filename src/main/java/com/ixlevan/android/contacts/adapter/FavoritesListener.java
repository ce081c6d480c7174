package com.ixlevan.android.contacts.adapter;

import android.view.View;

import com.ixlevan.android.contacts.device.Contact;

/**
 * Callbacks of a favorites list: a row or the add row was tapped, a row was checked, a contact
 * changed.
 */
public interface FavoritesListener {

    void onItemClick(View view, int position, Contact contact);

    void onAddClick();

    void onSelectionChanged(Contact contact);

    void onContactChanged(Contact contact);
}
