/*
 * Declares contact lookups by contact id: building an import intent and reading a display name,
 * phone number, favorite flag and number entries. Each method here throws IllegalStateException,
 * so only a subclass that overrides them returns data.
 */
package com.ixlevan.android.contacts;

import android.content.Context;
import android.content.Intent;

import com.ixlevan.android.contacts.ContactProxyProvider.ContactMatchData.NumberRecord2;

import java.util.List;

public class ContactProxy {

    public Intent createIntent(Context context, String contactImportJson) {
        throw new IllegalStateException("ContactProxy access");
    }

    public String getDisplayName(Context context, long contactId) {
        throw new IllegalStateException("ContactProxy access");
    }

    public String getPhoneNumber(Context context, long contactId) {
        throw new IllegalStateException("ContactProxy access");
    }

    public boolean isFavorite(Context context, long contactId) {
        throw new IllegalStateException("ContactProxy access");
    }

    public List<NumberRecord2> getEntries(Context context, long contactId) {
        throw new IllegalStateException("ContactProxy access");
    }
}
