/*
 * Keeps the REST server and API version record for the current mailbox in step with the server's
 * version response. handleApiVersionResponse copies the response into the static
 * currentApiVersion, loads the stored service_info row, and inserts it, updates it or leaves it
 * alone. A change in server version also clears GCM info and queues a GCM command. Insert and
 * update failures become IOException, which handleApiVersionResponse catches and only logs.
 */
package com.ixlevan.android.apiversion.store;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.gcm.GcmLog;
import com.ixlevan.android.gcm.GcmService;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.service.gcm.GcmSubscribeService;
import com.ixlevan.android.service.response.GetApiVersionResponse;

import java.io.IOException;

public class ApiVersionDataStore {

    private static final String TAG = "[RC]ApiVersionDataStore";

    /**
     * This is replaced by each captureApiVersion call and then read by the rest of
     * handleApiVersionResponse.
     */
    private static ApiVersion currentApiVersion;

    /**
     * Only the first entry of apiVersions is used, and an absent or empty array leaves the API
     * fields null. restUri is never set from the response.
     */
    private static void captureApiVersion(GetApiVersionResponse response) {
        currentApiVersion = new ApiVersion();
        currentApiVersion.serverVersion = response.serverVersion;
        currentApiVersion.serverRevision = response.serverRevision;
        if (response.apiVersions != null && response.apiVersions.length > 0) {
            currentApiVersion.apiUri = response.apiVersions[0].getUri();
            currentApiVersion.apiVersionString = response.apiVersions[0].getVersionString();
            currentApiVersion.apiReleaseDate = response.apiVersions[0].getReleaseDate();
            currentApiVersion.apiUriString = response.apiVersions[0].getUriString();
        }
    }

    public static void handleApiVersionResponse(GetApiVersionResponse getApiVersionResponse) {
        Context context = IxleVanApp.getAppContext();
        captureApiVersion(getApiVersionResponse);
        try {
            ApiVersion alreadyStoredApiVersion =
                    getApiVersionByMailboxId(context, UserSettings.getInstanceFor(context).getCurrentMailboxId());
            if (alreadyStoredApiVersion != null) {
                // An equal record is left untouched. Otherwise the cached server version is
                // cleared before the row is rewritten.
                if (alreadyStoredApiVersion.equals(currentApiVersion)) {
                    Logger3.warn(TAG, TAG + ".onCompletion: api version already exist : " +
                            currentApiVersion.serverVersion);
                } else {
                    RcmProviderHelper.clearRestServerVersionCache();
                    updateApiVersionToDB(context, currentApiVersion);
                }

                // The server version is compared on its own, so a change only in revision or API
                // fields rewrites the row but does not reset GCM.
                if (!alreadyStoredApiVersion.serverVersion.equals(currentApiVersion.serverVersion)) {
                    GcmLog.logDebug(TAG, "clear the GCM info due to the account's version is upgrade.");
                    GcmSubscribeService.getInstance().clearGcmInfo();
                    GcmService.enqueueCommand(context, "login successfully");
                }
            } else {
                // With no stored row, the record is inserted, and the cache is cleared first as in
                // the update path.
                RcmProviderHelper.clearRestServerVersionCache();
                insertApiVersionToDB(context, currentApiVersion);
            }
        } catch (Exception ex) {
            // IOExceptions from the insert or update end here and are only logged; the caller is
            // not told of the failure.
            Logger3.errorWithStack(TAG, TAG + ".onCompletion: processing exception : " + ex.toString());
        }
    }

    /**
     * Returns null when the cursor is null or holds no rows. apiReleaseDate is never filled from
     * the cursor, and equals does not compare it.
     */
    private static ApiVersion getApiVersionByMailboxId(Context context, long mailboxId) {
        ApiVersion apiVersion = null;
        ContentResolver contentResolver = context.getContentResolver();

        final String[] requestedColumns =
                {"_id", "REST_URI", "REST_SERVER_VERSION",
                        "REST_SERVER_REVISION", "REST_API_URI",
                        "REST_API_VERSION_STRING", "REST_API_RELEASE_DATA",
                        "REST_API_URI_STRING"};

        // The mailbox id is given both in the URI and in this selection, so the query is limited
        // to that mailbox either way.
        final String selection = "mailboxId = ? ";

        final String[] selectionArgs = {String.valueOf(mailboxId)};

        Cursor cursor = contentResolver.query(
                UriHelper.buildProviderUriForMailbox("service_info", mailboxId), requestedColumns,
                selection, selectionArgs, null);

        if (cursor == null) {
            Logger3.warn(TAG, "getApiRecordByMailboxId : null");
        } else if (cursor.moveToFirst() && cursor.getCount() != 0) {
            apiVersion = new ApiVersion();
            apiVersion.restUri = cursor.getString(cursor.getColumnIndex("REST_URI"));
            apiVersion.serverVersion = cursor.getString(cursor.getColumnIndex("REST_SERVER_VERSION"));
            apiVersion.serverRevision = cursor.getString(cursor.getColumnIndex("REST_SERVER_REVISION"));
            apiVersion.apiUri = cursor.getString(cursor.getColumnIndex("REST_API_URI"));
            apiVersion.apiVersionString =
                    cursor.getString(cursor.getColumnIndex("REST_API_VERSION_STRING"));
            apiVersion.apiUriString = cursor.getString(cursor.getColumnIndex("REST_API_URI_STRING"));
            cursor.close();
        } else {
            Logger3.warn(TAG, "getApiRecordByMailboxId : null");
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return apiVersion;
    }

    /**
     * Any Throwable from building or inserting the row is logged and rethrown as IOException
     * carrying the message.
     */
    private static void insertApiVersionToDB(Context context, ApiVersion apiVersion) throws IOException {
        try {
            ContentValues cv = new ContentValues();
            cv.put("mailboxId", UserSettings.getInstance().getCurrentMailboxId());
            cv.put("REST_URI", apiVersion.restUri);
            cv.put("REST_SERVER_VERSION", apiVersion.serverVersion);
            cv.put("REST_SERVER_REVISION", apiVersion.serverRevision);
            cv.put("REST_API_URI", apiVersion.apiUri);
            cv.put("REST_API_VERSION_STRING", apiVersion.apiVersionString);
            cv.put("REST_API_URI_STRING", apiVersion.apiUriString);

            context.getContentResolver().insert(UriHelper.buildProviderUri("service_info"), cv);
        } catch (Throwable ex) {
            String message = TAG + ".addApiVersionToDB: error: " + ex.getMessage();
            Logger3.errorWithStack(TAG, message, ex);
            throw new IOException(message);
        }
    }

    /**
     * Succeeds only when at least one row changes. A nonzero count is logged as a warning, and
     * zero raises IOException.
     */
    private static void updateApiVersionToDB(Context context, ApiVersion apiVersion) throws IOException {
        int updateResultCount;
        try {
            ContentValues cv = new ContentValues();
            cv.put("mailboxId", UserSettings.getInstance().getCurrentMailboxId());
            cv.put("REST_URI", apiVersion.restUri);
            cv.put("REST_SERVER_VERSION", apiVersion.serverVersion);
            cv.put("REST_SERVER_REVISION", apiVersion.serverRevision);
            cv.put("REST_API_URI", apiVersion.apiUri);
            cv.put("REST_API_VERSION_STRING", apiVersion.apiVersionString);
            cv.put("REST_API_URI_STRING", apiVersion.apiUriString);

            updateResultCount = context.getContentResolver().update(
                    UriHelper.buildProviderUriForMailbox("service_info",
                            UserSettings.getInstance().getCurrentMailboxId()),
                    cv, "mailboxId = ?",
                    new String[]{UserSettings.getInstance().getCurrentMailboxId() + ""});
            if (updateResultCount != 0) {
                Logger3.warn(TAG, TAG + ".updateApiVersionToDB: update for " + apiVersion.serverVersion + " returned " + updateResultCount);
            }
        } catch (Throwable ex) {
            String message = TAG + ".updateApiVersionToDB: error: " + ex.getMessage();
            Logger3.errorWithStack(TAG, message, ex);
            throw new IOException(message);
        }
        // The zero-count check sits outside the try, so its IOException is not caught by the catch
        // above and wrapped a second time.
        if (updateResultCount == 0) {
            String message = TAG + ".updateApiVersionToDB: update returned 0 for " + apiVersion.serverVersion;
            Logger3.errorWithStack(TAG, message);
            throw new IOException(message);
        }
    }

    /**
     * A plain holder for one service_info record, compared field by field to decide whether to
     * rewrite it.
     */
    private static class ApiVersion {
        public String restUri;
        public String serverVersion;
        public String serverRevision;
        public String apiUri;
        public String apiVersionString;
        public String apiReleaseDate;
        public String apiUriString;

        @Override
        public int hashCode() {
            int result = 1;
            // Each field adds 31 times the running result, and a null field adds 0.
            result = 31 * result + ((restUri == null) ? 0 : restUri.hashCode());
            result = 31 * result + ((serverVersion == null) ? 0 : serverVersion.hashCode());
            result = 31 * result + ((serverRevision == null) ? 0 : serverRevision.hashCode());
            result = 31 * result + ((apiUri == null) ? 0 : apiUri.hashCode());
            result = 31 * result + ((apiVersionString == null) ? 0 : apiVersionString.hashCode());
            result = 31 * result + ((apiReleaseDate == null) ? 0 : apiReleaseDate.hashCode());
            result = 31 * result + ((apiUriString == null) ? 0 : apiUriString.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            // Null and non-ApiVersion arguments return false, and the same reference returns true;
            // any other ApiVersion falls through to the field comparison.
            if (obj != null && obj instanceof ApiVersion) {
                if (obj == this) {
                    return true;
                }
            } else {
                return false;
            }

            ApiVersion other = (ApiVersion) obj;

            // TextUtils.equals treats two nulls as equal. Six fields are compared; apiReleaseDate
            // is not one of them.
            return TextUtils.equals(restUri, other.restUri) && TextUtils.equals(serverVersion, other.serverVersion) && TextUtils.equals(serverRevision, other.serverRevision) && TextUtils.equals(apiUri, other.apiUri) && TextUtils.equals(apiVersionString, other.apiVersionString) && TextUtils.equals(apiUriString, other.apiUriString);
        }
    }

}
