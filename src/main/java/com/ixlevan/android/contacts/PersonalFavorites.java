/*
 * Keeps the favorites of the current mailbox in table cloud_favorites and keeps the company and
 * personal ones in step with the server. Each add or remove calls commitChanges, which sets the
 * shared dirty flag and starts job 103. That job calls sync, which pushes the whole company and
 * personal list when dirty is set and otherwise fetches the server's list and lets applyServerList
 * replace the local cloud rows. The sort column orders favorites of all types together.
 * generation, raised at sign-out, tells an unfinished push that its changes belong to the previous
 * user.
 */
package com.ixlevan.android.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.LongSparseArray;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.device.Contact.ContactType;
import com.ixlevan.android.contacts.device.ContactConverter;
import com.ixlevan.android.contacts.device.ContactManager;
import com.ixlevan.android.contacts.device.PersonalContact;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.DatabaseTables;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.service.DefaultRestRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;
import com.ixlevan.android.service.response.RestListResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The favorites of all contact types, table cloud_favorites (columns of PROJECTION plus mailboxId).
 * Company and personal favorites are kept on the server too: commitChanges sends the whole list,
 * syncFromServer takes the server's list. Device favorites stay on the phone.
 */
public class PersonalFavorites {
    private static final String TAG = "[RC]PersonalFavorites";

    public static final String[] PROJECTION = {"_id", "contact_type", "contact_id", "account_id", "sort", "display_name", "sync_status"};

    /** Told the cloud contact that a device contact became when it was added to the favorites. */
    public interface OnAddDeviceFavoriteCallback {
        void onAddDeviceFavorite(Contact contact);
    }

    public static class Favorite {
        public long id;
        public long contactId;
        public ContactType type;
        public String accountId;
        public String displayName;
        public int sort;
    }

    /**
     * Set while a local change has not been sent. commitChanges sets it, sync clears it when it
     * starts, and a failed push sets it again.
     */
    private static volatile boolean dirty;
    /**
     * Raised by each clearChanges call. sync keeps the value it saw at start, so its failure
     * handler can tell whether a sign-out happened in between.
     */
    private static volatile int generation;

    private static Context context() {
        return IxleVanApp.getAppContext();
    }

    private static Uri uri() {
        // Built from the current mailbox id, so every read and write here touches only the
        // signed-in mailbox's rows.
        return UriHelper.buildProviderUriForMailbox("cloud_favorites", UserSettings.getInstance().getCurrentMailboxId());
    }

    public static int toContactTypeCode(ContactType type) {
        // The stored code is the enum ordinal, so the rows' meaning depends on the declaration
        // order of ContactType.
        return type.ordinal();
    }

    public static int getContactTypeValue(ContactType type) {
        return toContactTypeCode(type);
    }

    public static int getFavoriteContactType(ContactType type) {
        return toContactTypeCode(type);
    }

    public static ContactType toContactType(int code) {
        ContactType[] types = ContactType.values();
        // A code outside the enum, such as -1, maps to UNKNOW instead of throwing.
        return code >= 0 && code < types.length ? types[code] : ContactType.UNKNOW;
    }

    // Numbers are stored as numbers in untyped columns: string arguments are cast to compare.
    private static final String ROW = "contact_id = CAST(? AS INTEGER) AND contact_type = CAST(? AS INTEGER)";

    private static String[] rowArgs(long contactId, ContactType type) {
        return new String[]{String.valueOf(contactId), String.valueOf(toContactTypeCode(type))};
    }

    public static boolean isFavorite(long contactId, ContactType type, Context context) {
        // A row marked Deleted does not count as a favorite.
        Cursor c = context.getContentResolver().query(uri(), new String[]{"_id"},
                ROW + " AND sync_status <> " + DatabaseTables.SyncStatus.Deleted.ordinal(), rowArgs(contactId, type), null);
        try {
            // True when at least one row matches. A null cursor counts as not a favorite.
            return c != null && c.moveToFirst();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public static boolean addFavorite(long contactId, String accountId, ContactType type, Context context) {
        return addFavorite(contactId, accountId, type, context, null);
    }

    /**
     * Appends the contact to the favorites; false when it already is one. A device contact given
     * with a callback is first saved as a cloud contact, and that contact becomes the favorite.
     */
    public static boolean addFavorite(long contactId, final String accountId, ContactType type, final Context context,
            final OnAddDeviceFavoriteCallback callback) {
        // This path returns true before the favorite exists: the favorite is added in
        // onContactCreated, under the new cloud contact's id. A device contact passed without a
        // callback skips this path and is stored as a device favorite.
        if (type == ContactType.DEVICE && callback != null) {
            PersonalContact contact = ContactConverter.convertToCloud(contactId, new ContactConverter.ConvertResult());
            if (contact == null) {
                return false;
            }
            ContactManager.getInstance().createContact(contact, new ContactManager.OnContactCreated() {
                @Override
                public void onContactCreated(PersonalContact created) {
                    // Adds the created contact as CLOUD_PERSONAL. This nested call runs its own
                    // commitChanges.
                    addFavorite(created.getId(), accountId, ContactType.CLOUD_PERSONAL, context);
                    callback.onAddDeviceFavorite(created);
                }
            });
            return true;
        }
        // Only an active row stops the add. A row marked Deleted gets past this check and is
        // removed by the delete below, so adding again replaces it instead of duplicating it.
        if (isFavorite(contactId, type, context)) {
            return false;
        }
        // The contact is looked up only for display_name. When it is not found, the row stores a
        // null name.
        Contact contact = ContactManager.getInstance().findContact(type, contactId, true);
        context.getContentResolver().delete(uri(), ROW, rowArgs(contactId, type));
        ContentValues values = new ContentValues();
        values.put("mailboxId", UserSettings.getInstance().getCurrentMailboxId());
        values.put("contact_type", toContactTypeCode(type));
        values.put("contact_id", contactId);
        values.put("account_id", accountId);
        // The new favorite goes last across all types, because maxSort does not filter by type. In
        // an empty table it gets -1 + 1 = 0.
        values.put("sort", maxSort(context) + 1);
        values.put("display_name", contact == null ? null : contact.getDisplayName());
        // Stored as Synced; whether a push is still pending is tracked by the dirty flag, not by
        // this column.
        values.put("sync_status", DatabaseTables.SyncStatus.Synced.ordinal());
        context.getContentResolver().insert(uri(), values);
        commitChanges();
        return true;
    }

    private static int maxSort(Context context) {
        Cursor c = context.getContentResolver().query(uri(), new String[]{"MAX(sort)"}, null, null, null);
        try {
            // Returns -1 when the table is empty (MAX yields NULL) or when no cursor comes back.
            return c != null && c.moveToFirst() && !c.isNull(0) ? c.getInt(0) : -1;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public static boolean removeFavorite(long contactId, ContactType type) {
        // n counts the deleted rows. Removing a contact that is not a favorite sends nothing to
        // the server.
        int n = context().getContentResolver().delete(uri(), ROW, rowArgs(contactId, type));
        if (n > 0) {
            commitChanges();
        }
        return n > 0;
    }

    public static void removeFavorites(List<Long> contactIds, ContactType type) {
        // commitChanges runs once, after all deletes, even when none of them matched.
        for (Long id : contactIds) {
            context().getContentResolver().delete(uri(), ROW, rowArgs(id, type));
        }
        commitChanges();
    }

    public static void remove(List<Long> contactIds, ContactType type) {
        removeFavorites(contactIds, type);
    }

    public static void deleteFavorites(List<Long> contactIds, ContactType type) {
        removeFavorites(contactIds, type);
    }

    /** Removes the favorites of these contacts, whatever their type. */
    public static void deleteContacts(List<Long> contactIds) {
        for (Long id : contactIds) {
            // There is no type filter, so favorites of every type with this contact id are
            // removed.
            context().getContentResolver().delete(uri(), "contact_id = CAST(? AS INTEGER)", new String[]{String.valueOf(id)});
        }
        commitChanges();
    }

    /**
     * After a full personal sync: personal favorites whose contact is gone are removed, the others
     * take the contact's current name.
     */
    public static void update(LongSparseArray<Contact> contacts) {
        List<Long> gone = new ArrayList<Long>();
        // activeOnly is false, so rows marked Deleted are checked too. contacts is keyed by
        // contact id.
        for (Favorite f : getFavorites(false, ContactType.CLOUD_PERSONAL)) {
            Contact c = contacts.get(f.contactId);
            if (c == null) {
                gone.add(f.contactId);
            } else {
                ContentValues values = new ContentValues();
                values.put("display_name", c.getDisplayName());
                // Renaming does not call commitChanges; only removals, through removeFavorites,
                // start a push.
                context().getContentResolver().update(uri(), values, ROW, rowArgs(f.contactId, ContactType.CLOUD_PERSONAL));
            }
        }
        if (!gone.isEmpty()) {
            removeFavorites(gone, ContactType.CLOUD_PERSONAL);
        }
    }

    /** The favorites of a type in list order; activeOnly leaves out rows marked deleted. */
    public static List<Favorite> getFavorites(boolean activeOnly, ContactType type) {
        List<Favorite> list = new ArrayList<Favorite>();
        // The sync_status filter is added only when activeOnly is set. Rows come back ordered by
        // sort.
        String where = "contact_type = CAST(? AS INTEGER)" + (activeOnly ? " AND sync_status <> " + DatabaseTables.SyncStatus.Deleted.ordinal() : "");
        Cursor c = context().getContentResolver().query(uri(), PROJECTION, where,
                new String[]{String.valueOf(toContactTypeCode(type))}, "sort");
        try {
            while (c != null && c.moveToNext()) {
                Favorite f = new Favorite();
                f.id = c.getLong(0);
                // The columns are read by their index in PROJECTION: 1 type code, 2 contact id, 3
                // account, 4 sort and 5 name.
                f.type = toContactType(c.getInt(1));
                f.contactId = c.getLong(2);
                f.accountId = c.getString(3);
                f.sort = c.getInt(4);
                f.displayName = c.getString(5);
                list.add(f);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /** Sends the company and personal favorites, in list order, to the server. */
    public static void commitChanges() {
        // Set before the job starts, because startSync may fall back to running sync on this
        // thread, and sync reads the flag right away.
        dirty = true;
        Context context = context();
        if (context != null) {
            // Without an application context, only the flag is set, and the change is pushed by a
            // later sync.
            CloudContactSyncService.startSync(context, 103);
        }
    }

    static boolean hasLocalChanges() {
        return dirty;
    }

    /** At sign-out: a change not yet sent belongs to the user leaving, not to the next one. */
    public static void clearChanges() {
        // Raising generation keeps a push that started before sign-out from setting dirty again if
        // it fails.
        generation++;
        dirty = false;
    }

    static String buildServerList() {
        List<Favorite> all = new ArrayList<Favorite>();
        // Device favorites are left out. The two lists are merged by sort, so the server gets the
        // mixed local order: a personal favorite with sort 0 comes before a company favorite with
        // sort 1.
        all.addAll(getFavorites(true, ContactType.CLOUD_COMPANY));
        all.addAll(getFavorites(true, ContactType.CLOUD_PERSONAL));
        Collections.sort(all, new Comparator<Favorite>() {
            @Override
            public int compare(Favorite a, Favorite b) {
                return Integer.compare(a.sort, b.sort);
            }
        });
        JsonArray records = new JsonArray();
        for (Favorite f : all) {
            JsonObject o = new JsonObject();
            if (f.type == ContactType.CLOUD_COMPANY) {
                // A company entry sends extensionId, plus accountId when one is stored; a personal
                // entry sends contactId. Ids are sent as strings.
                o.addProperty("extensionId", String.valueOf(f.contactId));
                if (f.accountId != null) {
                    o.addProperty("accountId", f.accountId);
                }
            } else {
                o.addProperty("contactId", String.valueOf(f.contactId));
            }
            records.add(o);
        }
        JsonObject body = new JsonObject();
        body.add("records", records);
        // The body has the form {"records":[...]}.
        return body.toString();
    }

    /** Pushes pending local changes, else replaces the local company and personal favorites by the server's. */
    static void sync(final Context context) {
        // The flag is read and cleared before the request, so a change made while the request runs
        // sets it again and is pushed by its own job.
        final boolean push = dirty;
        final int gen = generation;
        dirty = false;
        DefaultRestRequestFactory factory = new DefaultRestRequestFactory();
        RcRestRequest<RestListResponse<CloudFavoriteContactInfo>> request = push
                ? factory.createUpdateCloudFavoriteRequest(buildServerList()) : factory.createGetCloudFavoriteRequest();
        request.registerOnRequestListener(new RcRestRequest.OnRequestListener<RestListResponse<CloudFavoriteContactInfo>>() {
            @Override
            public void onSuccess(RcRestRequest<RestListResponse<CloudFavoriteContactInfo>> request,
                    RestListResponse<CloudFavoriteContactInfo> response) {
                // A fetched list is applied only if no local change arrived during the request, so
                // the server's list cannot overwrite it. A successful push changes nothing
                // locally.
                if (!push && response != null && response.getRecords() != null && !dirty) {
                    List<CloudFavoriteContactInfo> records = new ArrayList<CloudFavoriteContactInfo>();
                    for (CloudFavoriteContactInfo info : response.getRecords()) {
                        records.add(info);
                    }
                    applyServerList(context, records);
                }
            }

            @Override
            public void onFail(RcRestRequest request, int errorCode) {
                // A failed push sets dirty again only if no clearChanges happened since it
                // started, so the next sync pushes it again.
                if (push && gen == generation) {
                    dirty = true;
                }
                Logger3.error(TAG, "favorites sync failed " + errorCode);
            }

            @Override
            public void onComplete(RcRestRequest request) {
            }
        });
        request.executeRequest(context);
    }

    /**
     * The server's company and personal favorites replace the local ones. Those already listed keep
     * their place, among the device favorites too; new ones go last, in the server's order.
     */
    static synchronized void applyServerList(Context context, List<CloudFavoriteContactInfo> records) {
        // Maps the string form of the type, a colon and the contact id to the current sort, so
        // listed favorites keep their place. The method is synchronized on the class, so two
        // applies do not interleave their deletes and inserts.
        Map<String, Integer> places = new HashMap<String, Integer>();
        for (ContactType type : new ContactType[]{ContactType.CLOUD_COMPANY, ContactType.CLOUD_PERSONAL}) {
            for (Favorite f : getFavorites(false, type)) {
                places.put(type + ":" + f.contactId, f.sort);
            }
        }
        // Read before the delete, so new entries go after every row, device favorites included.
        int sort = maxSort(context);
        String cloudTypes = "contact_type IN (" + toContactTypeCode(ContactType.CLOUD_COMPANY) + ","
                + toContactTypeCode(ContactType.CLOUD_PERSONAL) + ")";
        // Removes all company and personal rows, including those marked Deleted; device rows
        // remain.
        context.getContentResolver().delete(uri(), cloudTypes, null);
        for (CloudFavoriteContactInfo info : records) {
            // An entry with an extensionId is a company favorite, and any other entry is personal.
            // A null or non-numeric id makes parseLong throw, and that entry is skipped.
            boolean company = info.extensionId != null;
            ContactType type = company ? ContactType.CLOUD_COMPANY : ContactType.CLOUD_PERSONAL;
            long id;
            try {
                id = Long.parseLong(company ? info.extensionId : info.contactId);
            } catch (NumberFormatException e) {
                continue;
            }
            Contact contact = ContactManager.getInstance().findContact(type, id, true);
            ContentValues values = new ContentValues();
            values.put("mailboxId", UserSettings.getInstance().getCurrentMailboxId());
            values.put("contact_type", toContactTypeCode(type));
            values.put("contact_id", id);
            values.put("account_id", info.accountId);
            Integer place = places.get(type + ":" + id);
            // For example, with a max sort of 5 and server entries A (kept at 2), B and C (both
            // new), A gets 2, B gets 6 and C gets 7.
            values.put("sort", place != null ? place : ++sort);
            values.put("display_name", contact == null ? null : contact.getDisplayName());
            values.put("sync_status", DatabaseTables.SyncStatus.Synced.ordinal());
            context.getContentResolver().insert(uri(), values);
        }
    }

    /** Turns the company contacts starred by older versions (extensions.starred) into favorites. */
    public static void migrateStarredExtensions(Context context) {
        // Reads the rows with starred = 1 from the extensions of the mailbox current for the given
        // context.
        Cursor c = context.getContentResolver().query(UriHelper.buildProviderUriForMailbox("extensions",
                UserSettings.getInstanceFor(context).getCurrentMailboxId()), new String[]{"ext_mailboxId", "FederatedAccountId"},
                "starred = 1", null, null);
        try {
            while (c != null && c.moveToNext()) {
                // Each row goes through addFavorite, so an existing favorite is skipped and each
                // added row calls commitChanges.
                addFavorite(c.getLong(0), c.getString(1), ContactType.CLOUD_COMPANY, context);
            }
        } catch (Exception e) {
            Logger3.error(TAG, "migration: " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
