package com.ixlevan.android.search;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Searches the contacts through the search provider (com.ixlevan.android.search.searchprovider): the
 * uri names the search (fuzzy_search_all, exact_search_all, ...), the selection is the text typed.
 */
public class ContactSearchHelper {
    private final Context context;

    public ContactSearchHelper(Context context) {
        this.context = context;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
