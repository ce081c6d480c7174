package com.ixlevan.android.search;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Runs a contact search on the search provider: the typed text goes in as the selection, which
 * the provider's search paths (exact_search_all, fuzzy_search_all...) match against.
 */
public class ContactSearchResolver {
    private final Context context;

    public ContactSearchResolver(Context context) {
        this.context = context;
    }

    public Cursor query(Uri uri, String[] projection, String text, String[] selectionArgs, String sortOrder) {
        return context.getContentResolver().query(uri, projection, text, selectionArgs, sortOrder);
    }
}
