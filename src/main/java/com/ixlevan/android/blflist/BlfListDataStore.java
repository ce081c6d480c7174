/*
 * Replaces the locally stored park-location list with the park-location entries found in a
 * server-supplied list of BLF records, and reads the stored extensions back. Saving turns each
 * matching record into a row tagged with the shared PhoneNumberDataStore.mailboxId, so that value
 * should be loaded first. It then clears the "blf_list_table" provider table and bulk-inserts the
 * new rows. Last, it reloads the in-memory ParkLocationStore and asks RestApis to fetch presence
 * for the list.
 */
package com.ixlevan.android.blflist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.RestApis;
import com.ixlevan.android.phonenumbers.PhoneNumberDataStore;
import com.ixlevan.android.model.parklocation.BLFRecord;
import com.ixlevan.android.parklocations.ParkLocationStore;
import com.ixlevan.android.provider.UriHelper;

import java.io.IOException;
import java.util.ArrayList;

public class BlfListDataStore {

    /**
     * Only records whose extension type equals "ParkLocation" exactly, case included, become rows;
     * all others are dropped. The input list and each record's extension must be non-null, since
     * both are dereferenced directly.
     */
    public static void saveParkLocations(final Context context, final ArrayList<BLFRecord> items)
            throws IOException {
        ArrayList<ContentValues> values = new ArrayList<ContentValues>();

        for (BLFRecord blfRecord : items) {
            if ("ParkLocation".equals(blfRecord.getExtension().getType())) {
                ContentValues cv = new ContentValues();
                cv.put("mailboxId",
                        PhoneNumberDataStore.mailboxId);
                cv.put("uri", blfRecord.getExtension().getUri());
                cv.put("extension_id", blfRecord.getExtension().getId());
                cv.put("extension_number",
                        blfRecord.getExtension().getExtensionNumber());
                cv.put("type", blfRecord.getExtension().getType());
                values.add(cv);
            }
        }

        Logger3.info("[RC]BLFListDataStore",
                "The Park Location items amount from server: " + values.size());

        // The delete runs first, so an empty server list leaves the table empty instead of keeping
        // old rows. The reload and presence fetch come after the write so they see the new rows.
        // Any failure in this block is logged and swallowed, so the declared IOException never
        // comes from here.
        try {
            context.getContentResolver().delete(
                    UriHelper.buildProviderUri("blf_list_table"),
                    null, null);
            if (values.size() > 0) {
                context.getContentResolver().bulkInsert(UriHelper.buildProviderUri("blf_list_table"),
                        values.toArray(new ContentValues[]{}));
            }
            ParkLocationStore.getInstance().reloadFromDatabase();
            RestApis.fetchBlfListPresence();
            Logger3.error("[RC]BLFListDataStore", "bulkInsert size=" + values.size());
        } catch (Throwable e) {
            Logger3.error("[RC]BLFListDataStore", "processPage() bulkInsert error=" + e);
        }
    }

    /**
     * Returns a cursor over extension_id and extension_number for every row, or null if the query
     * throws. The caller owns the cursor and must close it.
     */
    public static Cursor getExtensionList(final Context context) {
        Cursor cursor = null;

        try {
            cursor =
                    context.getContentResolver().query(UriHelper.buildProviderUri("blf_list_table"),
                            new String[]{"extension_id", "extension_number"},
                            null, null, null);
        } catch (Exception e) {
            Logger3.error("[RC]BLFListDataStore", "getExtensionList: " + e.getMessage());
        }
        return cursor;
    }
}
