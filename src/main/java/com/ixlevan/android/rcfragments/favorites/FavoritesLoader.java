/*
 * Loads the current mailbox's favorites by querying the cloud_favorites provider, resolving each
 * row to a contact through ContactManager, and returning them in the provider's "sort" order. The
 * query keeps only rows with a known, non-deleted sync status whose contact id is among
 * ContactManager's favorite ids. Any exception is logged and the rows gathered so far are
 * returned.
 */
package com.ixlevan.android.rcfragments.favorites;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.text.TextUtils;

import com.lorsatec.android.logging.RcLog;
import com.ixlevan.android.contacts.PersonalFavorites;
import com.ixlevan.android.contacts.adapter.FavoriteRow;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.device.ContactManager;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.DatabaseTables;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class FavoritesLoader extends BaseContactsLoader {

    public FavoritesLoader(Context _context, FavoritesView _view, com.ixlevan.android.contacts.adapter.FavoritesView _filterView) {
        super(_context, _view, _filterView);
    }

    @Override
    protected List<FavoriteRow> loadFavorites(String... params) {
        List<FavoriteRow> rows = new ArrayList<FavoriteRow>();
        Cursor cursor = null;
        try {
            // Sync statuses are matched by enum ordinal, so reordering DatabaseTables.SyncStatus
            // changes which rows this filter drops.
            String where = " ( sync_status <> " + DatabaseTables.SyncStatus.UNKNOWN.ordinal() + " AND sync_status <> " + DatabaseTables.SyncStatus.Deleted.ordinal() + " ) ";
            // Device contacts cannot be shown without the contacts permission
            if (DeviceUtils.isMarshmallowOrAbove() && context.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                where = where + " AND contact_type <> " + PersonalFavorites.toContactTypeCode(Contact.ContactType.DEVICE);
            }
            // The id string is inserted as-is into the IN clause below.
            String ids = ContactManager.getInstance().getFavoriteContactIds();
            // With no favorite ids the provider is never queried and an empty list is returned.
            if (TextUtils.isEmpty(ids)) {
                return rows;
            }
            where = where + " AND contact_id IN (" + ids + ")";

            cursor = context.getContentResolver().query(UriHelper.buildProviderUriForMailbox("cloud_favorites", UserSettings.getInstance().getCurrentMailboxId()), PersonalFavorites.PROJECTION, where, null, "sort");
            while (cursor != null && cursor.moveToNext()) {
                FavoriteRow row = new FavoriteRow();
                // Columns are read by position in PersonalFavorites.PROJECTION: 0 is the row id, 1
                // the contact-type code, 2 the contact id, 5 the label.
                row.id = cursor.getLong(0);
                row.contactId = cursor.getLong(2);
                row.label = cursor.getString(5);
                row.type = PersonalFavorites.toContactType(cursor.getInt(1));
                row.contact = ContactManager.getInstance().findContact(row.type, row.contactId, true);
                // Favorites whose contact cannot be resolved are left out of the result.
                if (row.contact != null) {
                    rows.add(row);
                }
            }
        } catch (Exception e) {
            RcLog.error("FavoritesPresenter", "Fail to load favorites", e);
        } finally {
            // Runs on the early return and after exceptions too, so the cursor is always released.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return rows;
    }

}
