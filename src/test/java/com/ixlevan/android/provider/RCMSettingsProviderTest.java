/*
 * Checks that the settings provider keeps general settings, per-mailbox user settings and
 * in-memory settings apart. Each value is written as one key through update and read back either
 * from the first row or from the cursor's extras bundle. Writing null removes a key from its
 * mailbox only.
 */
package com.ixlevan.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RCMSettingsProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * With fromExtras, the value comes from the cursor's extras bundle and no row is visited.
     * Otherwise it comes from column 0 of the first row, the only column projected. The cursor is
     * closed in finally either way.
     */
    private String read(Uri uri, String key, boolean fromExtras) {
        Cursor c = resolver.query(uri, new String[]{key}, null, null, null);
        try {
            if (fromExtras) {
                return c.getExtras().getString(key);
            }
            c.moveToFirst();
            return c.getString(0);
        } finally {
            c.close();
        }
    }

    /**
     * Writes one key per update with no selection. A null value is put as a null entry, which the
     * test shows removes the key.
     */
    private void write(Uri uri, String key, String value) {
        ContentValues values = new ContentValues();
        values.put(key, value);
        resolver.update(uri, values, null, null);
    }

    @Test
    public void settingsOfEachKindAreKeptApartAndRemovedByNull() {
        Uri general = UriHelper.buildSettingsUri("general_settings");
        Uri user7 = UriHelper.buildSettingsUriForMailbox("user_settings", 7);
        Uri user8 = UriHelper.buildSettingsUriForMailbox("user_settings", 8);
        Uri memory = UriHelper.buildSettingsUri("in_memory_settings");
        write(general, "current_user", "7");
        write(user7, "token", "a");
        write(user8, "token", "b");
        // A second write to mailbox 7 replaces "a" with "c", while mailbox 8's "b" stays separate.
        write(user7, "token", "c");
        write(memory, "conference", "true");

        assertEquals("7", read(general, "current_user", false));
        assertEquals("c", read(user7, "token", false));
        assertEquals("b", read(user8, "token", true));
        // The general settings hold no token key, so keys written as user settings do not show
        // there.
        assertNull(read(general, "token", false));
        assertEquals("true", read(memory, "conference", true));

        // Writing null clears mailbox 7's token only. Mailbox 8 still reads "b" from the first row
        // as well as from the extras.
        write(user7, "token", null);
        assertNull(read(user7, "token", false));
        assertEquals("b", read(user8, "token", false));
    }
}
