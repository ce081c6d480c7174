/*
 * Stores cloud personal contacts in the personal_contacts table through the content resolver, each
 * row holding the server record as JSON. The writing methods (upsert, markSyncState and both
 * deletes) use the app context and the current mailbox from UserSettings. loadAll, load and
 * loadDeleted are given their context and mailbox. Reads parse the JSON back into
 * CloudPersonalContactInfo, take the id from its column and convert it to a PersonalContact. Rows
 * marked with the Deleted sync state are left out by loadAll and load and are listed by
 * loadDeleted. The favorite methods pass straight on to PersonalFavorites.
 */
package com.ixlevan.android.contacts.device;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.LongSparseArray;

import com.google.gson.Gson;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.CloudPersonalContactInfo;
import com.ixlevan.android.contacts.PersonalFavorites;
import com.ixlevan.android.contacts.data.device.mapping.ContactMapper;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.DatabaseTables;
import com.ixlevan.android.provider.UriHelper;

import java.util.List;

/**
 * Table personal_contacts: one row per cloud personal contact of a mailbox, columns _id,
 * mailboxId, id (the server's id), display_name, data (the server record as JSON) and sync_state
 * (a DatabaseTables.SyncState ordinal).
 */
public class ContactStore
{
    private static final String TAG = "[RC]ContactStore";
    private static final String TABLE = "personal_contacts";
    /**
     * One Gson instance both writes the data column in upsert and reads it back in query.
     */
    private static final Gson gson = new Gson();

    private static Context context()
    {
        return IxleVanApp.getAppContext();
    }

    private static long mailbox()
    {
        return UserSettings.getInstance().getCurrentMailboxId();
    }

    /**
     * The provider's columns carry no type, so a number written as a number equals only a number:
     * a selection argument (a string) is compared after CAST(? AS INTEGER).
     */
    private static final String ID = "id = CAST(? AS INTEGER)";

    private static Uri uri(long mailboxId)
    {
        return UriHelper.buildProviderUriForMailbox(TABLE, mailboxId);
    }

    /** Maps column 1 (e.g. the server id) to column 0 (e.g. the row id) of the matching rows. */
    public static LongSparseArray<Long> queryIdMap(Context context, Uri uri, String[] projection, String selection, String[] args)
    {
        // If two rows share a column-1 value, the later row overwrites the earlier one. A null
        // cursor gives an empty map. Exceptions from the query are not caught here.
        LongSparseArray<Long> map = new LongSparseArray<Long>();
        Cursor c = context.getContentResolver().query(uri, projection, selection, args, null);
        try
        {
            while (c != null && c.moveToNext())
            {
                map.put(c.getLong(1), c.getLong(0));
            }
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
        return map;
    }

    private static String inList(List<Long> ids)
    {
        // For ids [5, 9] this builds "id IN (CAST(? AS INTEGER),CAST(? AS INTEGER))", and args
        // gives ["5", "9"] in the same order.
        StringBuilder sb = new StringBuilder("id IN (");
        for (int i = 0; i < ids.size(); i++)
        {
            sb.append(i == 0 ? "CAST(? AS INTEGER)" : ",CAST(? AS INTEGER)");
        }
        return sb.append(')').toString();
    }

    private static String[] args(List<Long> ids)
    {
        String[] args = new String[ids.size()];
        for (int i = 0; i < args.length; i++)
        {
            args[i] = String.valueOf(ids.get(i));
        }
        return args;
    }

    /** Deletes the rows with these server ids; true when nothing failed. */
    public static boolean deleteByIds(List<Long> ids)
    {
        // An empty list makes no provider call at all; this also keeps inList from building "id IN
        // ()".
        if (ids.isEmpty())
        {
            return true;
        }
        try
        {
            context().getContentResolver().delete(uri(mailbox()), inList(ids), args(ids));
            return true;
        }
        catch (Exception e)
        {
            Logger3.error(TAG, "deleteByIds: " + e);
            return false;
        }
    }

    /** Deletes every stored contact of the current mailbox. */
    public static void clearCache()
    {
        // Removes the rows whatever their sync_state, including those marked deleted that are
        // waiting for the server.
        context().getContentResolver().delete(uri(mailbox()), null, null);
    }

    /**
     * Replaces the rows of these contacts (by server id) and returns the stored personal contacts
     * indexed by id.
     */
    public static LongSparseArray<Contact> upsert(List<Contact> contacts, DatabaseTables.SyncState state)
    {
        LongSparseArray<Contact> result = new LongSparseArray<Contact>();
        long mailboxId = mailbox();
        ContactMapper mapper = new ContactMapper();
        for (Contact c : contacts)
        {
            if (!(c instanceof PersonalContact))
            {
                // Contacts that are not personal are neither written nor included in the result.
                continue;
            }
            PersonalContact contact = (PersonalContact) c;
            ContentValues values = new ContentValues();
            values.put("mailboxId", mailboxId);
            values.put("id", contact.getId());
            values.put("display_name", contact.getDisplayName());
            values.put("data", gson.toJson(ContactConverter.toInfo(contact, mapper)));
            values.put("sync_state", state.ordinal());
            Uri uri = uri(mailboxId);
            // Rows are matched by server id and updated first; a row is inserted only when no row
            // was updated, so repeated saves do not add duplicates. The result holds the given
            // objects; nothing is read back.
            if (context().getContentResolver().update(uri, values, ID, new String[]{String.valueOf(contact.getId())}) <= 0)
            {
                context().getContentResolver().insert(uri, values);
            }
            result.put(contact.getId(), contact);
        }
        return result;
    }

    public static void markSyncState(long id, DatabaseTables.SyncState state)
    {
        ContentValues values = new ContentValues();
        values.put("sync_state", state.ordinal());
        // If no row of the current mailbox has this server id, nothing changes.
        context().getContentResolver().update(uri(mailbox()), values, ID, new String[]{String.valueOf(id)});
    }

    /** The stored contacts of a mailbox that are not marked deleted. */
    static LongSparseArray<Contact> loadAll(Context context, long mailboxId)
    {
        // The Deleted ordinal is passed as a string and cast to an integer so that it matches the
        // stored number.
        return query(context, mailboxId, "sync_state <> CAST(? AS INTEGER)", new String[]{String.valueOf(DatabaseTables.SyncState.Deleted.ordinal())});
    }

    static PersonalContact load(Context context, long mailboxId, long id)
    {
        LongSparseArray<Contact> found = query(context, mailboxId, ID + " AND sync_state <> CAST(? AS INTEGER)",
                new String[]{String.valueOf(id), String.valueOf(DatabaseTables.SyncState.Deleted.ordinal())});
        // query keys its result by id, so at most one contact comes back. If several rows share
        // the id, the last one read wins.
        return found.size() == 0 ? null : (PersonalContact) found.valueAt(0);
    }

    /** The ids of the contacts marked deleted, waiting to be deleted on the server. */
    public static LongSparseArray<Contact> loadDeleted(Context context, long mailboxId)
    {
        // Full contacts are returned, keyed by server id, not just the ids.
        return query(context, mailboxId, "sync_state = CAST(? AS INTEGER)", new String[]{String.valueOf(DatabaseTables.SyncState.Deleted.ordinal())});
    }

    private static LongSparseArray<Contact> query(Context context, long mailboxId, String selection, String[] args)
    {
        LongSparseArray<Contact> result = new LongSparseArray<Contact>();
        ContactMapper mapper = new ContactMapper();
        Cursor c = null;
        try
        {
            c = context.getContentResolver().query(uri(mailboxId), new String[]{"id", "data"}, selection, args, null);
            while (c != null && c.moveToNext())
            {
                // Any row that fails to parse stops the whole loop; the catch below then returns
                // the contacts read so far.
                CloudPersonalContactInfo info = gson.fromJson(c.getString(1), CloudPersonalContactInfo.class);
                // The id column overrides whatever id the JSON holds.
                info.id = c.getLong(0);
                result.put(info.id, ContactConverter.convert(PersonalContact.ContactSource.SERVER, info, mapper));
            }
        }
        catch (Exception e)
        {
            Logger3.error(TAG, "query: " + e);
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
        return result;
    }

    /** The server id of the row with this _id, or 0. */
    static long serverIdOfRow(Context context, long rowId)
    {
        Cursor c = null;
        try
        {
            c = context.getContentResolver().query(uri(UserSettings.getInstanceFor(context).getCurrentMailboxId()),
                    new String[]{"id"}, "_id = ?", new String[]{String.valueOf(rowId)}, null);
            // No row, a null cursor or an exception all give 0. The mailbox comes from
            // UserSettings for the given context.
            return c != null && c.moveToFirst() ? c.getLong(0) : 0;
        }
        catch (Exception e)
        {
            return 0;
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
    }

    public static boolean isFavorite(Context context, long id)
    {
        return PersonalFavorites.isFavorite(id, Contact.ContactType.CLOUD_PERSONAL, context);
    }

    /** Adds or removes the personal contact in the favorites; false when nothing changed. */
    public static boolean setFavorite(Context context, long id, boolean favorite)
    {
        // When the contact is already in the wanted state, this returns false without calling
        // PersonalFavorites.
        if (favorite == isFavorite(context, id))
        {
            return false;
        }
        if (favorite)
        {
            return PersonalFavorites.addFavorite(id, null, Contact.ContactType.CLOUD_PERSONAL, context);
        }
        return PersonalFavorites.removeFavorite(id, Contact.ContactType.CLOUD_PERSONAL);
    }

    public static boolean updateFavorite(Context context, long id, boolean favorite)
    {
        return setFavorite(context, id, favorite);
    }

    public static boolean setCloudPersonalFavorite(Context context, long id, boolean favorite)
    {
        return setFavorite(context, id, favorite);
    }
}
