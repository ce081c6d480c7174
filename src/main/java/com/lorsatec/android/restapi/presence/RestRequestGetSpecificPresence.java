/*
 * Fetches presence for the user's own extension, or for one or more given extensions, with a GET
 * request and merges the result into the shared presence store. The constructor picks single or
 * multi mode and builds the request path. onResponse buffers the whole body, logs it when
 * debugging is on, and passes it to the parser for that mode. That parser fills a map of parsed
 * presences and, in multi mode, a list of ids to drop. onCompletion pushes those results into
 * PresenceDataStore, or on an HTTP error removes the requested extensions unless the status was
 * 408 or 429; separate private helpers reconcile a presence map with the provider's presence
 * table.
 */
package com.lorsatec.android.restapi.presence;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestRequest;
import com.lorsatec.android.restapi.presence.parsers.PresenceInfo;
import com.lorsatec.android.restapi.presence.parsers.PresenceList;
import com.lorsatec.android.restapi.presence.parsers.ResponseRecordStatus;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.presence.PresenceDataStore;
import com.ixlevan.android.provider.UriHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;

public class RestRequestGetSpecificPresence extends RestRequest {

    private static final String TAG = "[RC]RestRequestGetSpecificPresence";

    private static final boolean DEBUG = true;

    private static final HttpMethod HTTP_METHOD = HttpMethod.GET;
    /**
     * MODE_SINGLE expects one presence object in the body, while MODE_MULTY expects a list
     * together with a status for each record.
     */
    private static final int MODE_SINGLE = 0;
    private static final int MODE_MULTY = 1;
    /**
     * The first %s takes the account id and the second takes either one extension id or a
     * comma-joined list of ids; the two query flags are sent on every request.
     */
    private static final String PATH_WITH_SPECIFIC_EXTENSION = "/restapi/v1.0/account/%s/extension/%s/presence?detailedTelephonyState=true&sipData=true";
    /**
     * Used when no extension ids are given, with "~" in both the account slot and the extension
     * slot.
     */
    private static final String PATH_WITH_DEFAULT_EXTENSION = "/restapi/v1.0/account/~/extension/~/presence?detailedTelephonyState=true&sipData=true";

    private int mQueryMode = MODE_SINGLE;

    private String mRequestUrlPath;

    /**
     * Keyed by mailbox id, so if a response holds the same id twice only the last record is kept;
     * the parsers fill it and onCompletion reads it.
     */
    private HashMap<Long, PresenceInfo> mResponsePresenceInfos;

    /**
     * Only set in multi mode and stays null in single mode, which is why onCompletion checks it
     * for null.
     */
    private ArrayList<Long> mDeletedPresenceIds;
    /**
     * In multi mode this is replaced by the filtered ids that were actually put in the path, and
     * onResponseMultyMode reads it by the position of each record status.
     */
    private Long mExtensionIds[];

    public RestRequestGetSpecificPresence() {
        super(HTTP_METHOD, TAG, LogHttp.ALL, LogHttp.ALL);
        initDefault();
    }

    /**
     * Null or empty ids fall back to the default path, exactly one id gives single mode, and two
     * or more give multi mode; for example {12, 0, 34} gives multi mode with the extension segment
     * "12,34".
     */
    public RestRequestGetSpecificPresence(Long extensionIds[], String accountId) {
        super(HTTP_METHOD, TAG, LogHttp.ALL, LogHttp.ALL);
        if (extensionIds == null || extensionIds.length == 0) {
            initDefault();
        } else {
            mExtensionIds = extensionIds;
            if (extensionIds.length == 1) {
                initSingle(extensionIds[0], accountId);
            } else {
                initMulty(extensionIds, accountId);
            }
        }
    }

    public String getPath() {
        return this.mRequestUrlPath;
    }

    /**
     * Reads the body line by line and re-joins the lines with '\n' into one string, so it can be
     * logged and then parsed again from a StringReader. The given reader is closed here, and any
     * error while closing it is ignored.
     */
    public void onResponse(Reader reader, InputStream responseStream, String contentType, String responseCharset, long contentLength, Header[] headers) throws IOException {
        if (DEBUG) {
            Logger3.info(TAG, "onResponse()...");
        }
        StringBuilder response = new StringBuilder();
        BufferedReader bufReader = new BufferedReader(reader);
        try {
            while (true) {
                String line = bufReader.readLine();
                if (line == null) {
                    break;
                }
                response.append(line).append('\n');
            }
        } finally {
            try {
                bufReader.close();
            } catch (IOException e) {
            }
        }
        if (SharedState.debugEnabled) {
            Logger3.info(TAG, response.toString());
        }
        StringReader stringReader = new StringReader(response.toString());
        // If the mode matches neither value, nothing is parsed and mResponsePresenceInfos stays
        // null.
        if (this.mQueryMode == MODE_SINGLE) {
            onResponseSingleMode(stringReader);
        } else if (this.mQueryMode == MODE_MULTY) {
            onResponseMultyMode(stringReader);
        }
    }

    /**
     * A result of 0 updates the store from the response and removes any ids that error statuses
     * queued. HTTP_ERROR with 408 or 429 leaves the store as it is; any other HTTP error removes
     * every requested extension. Any other nonzero result changes nothing but still notifies
     * listeners. When PresenceDataStore has no instance, nothing happens.
     */
    public void onCompletion() {
        if (DEBUG) {
            Logger3.info(TAG, "onCompletion()");
        }
        int code = getResult();
        PresenceDataStore dataStore = PresenceDataStore.getInstance();
        if (dataStore != null) {
            if (code == 0) {
                dataStore.updatePresences(this.mResponsePresenceInfos.values());
                if (!(this.mDeletedPresenceIds == null || this.mDeletedPresenceIds.size() <= 0)) {
                    dataStore.removePresences(this.mDeletedPresenceIds.toArray(new Long[this.mDeletedPresenceIds.size()]));
                }
            } else if (code == RestApiErrorCodes.HTTP_ERROR) {
                // Request timed out (408) or too many requests (429): keep the known presences
                if (getHttpCode() == 408 || getHttpCode() == 429) {
                    // Returning here also skips notifyListeners, so listeners hear nothing about
                    // this request.
                    return;
                } else {
                    dataStore.removePresences(this.mExtensionIds);
                }

            }
            dataStore.notifyListeners();
        }
    }

    public HttpPriority getHttpPriority() {
        return HttpPriority.HIGH;
    }

    private void initDefault() {
        this.mQueryMode = MODE_SINGLE;
        this.mRequestUrlPath = PATH_WITH_DEFAULT_EXTENSION;
    }

    private void initSingle(long extensionId, String accountId) {
        this.mQueryMode = MODE_SINGLE;
        // For example, account "123" and extension 456 give
        // ".../account/123/extension/456/presence?..." with the same query flags.
        this.mRequestUrlPath = String.format(PATH_WITH_SPECIFIC_EXTENSION, new Object[] { accountId, Long.valueOf(extensionId) });
    }

    /**
     * Zero ids are left out, and mExtensionIds is narrowed to the ids that were sent so its
     * positions follow the order in the path; for example {12, 0, 34} gives "12,34" and
     * mExtensionIds {12, 34}.
     */
    private void initMulty(Long[] extensionIds, String accountId) {
        this.mQueryMode = MODE_MULTY;
        StringBuilder ext = new StringBuilder();
        ArrayList<Long> sentIds = new ArrayList<Long>();
        for (int i = 0; i < extensionIds.length; i++) {
            if (extensionIds[i].longValue() != 0) {
                ext.append(extensionIds[i]).append(",");
                sentIds.add(extensionIds[i]);
            }
        }
        this.mExtensionIds = sentIds.toArray(new Long[sentIds.size()]);
        // Drops the trailing comma. If every id was zero the builder is empty, so an error is
        // logged and the path gets an empty extension segment.
        int lastIndex = ext.length() - 1;
        if (lastIndex >= 0) {
            ext.deleteCharAt(lastIndex);
        } else {
            Logger3.error(TAG, "initMulty --extenstionIds is nul");
        }
        this.mRequestUrlPath = String.format(PATH_WITH_SPECIFIC_EXTENSION, new Object[] { accountId, ext.toString() });
    }

    /**
     * Parses one presence object and stores it under its mailbox id. When that id equals the
     * current mailbox id, its active calls are broadcast with the CALL_SWITCH_DATA_CHANGE action.
     * Errors while closing the JSON reader are ignored.
     */
    private void onResponseSingleMode(Reader reader) throws IOException {
        JsonReader jsonReader = new JsonReader(reader);
        PresenceInfo pInfo = new PresenceInfo().parse(jsonReader);
        this.mResponsePresenceInfos = new HashMap();
        this.mResponsePresenceInfos.put(Long.valueOf(pInfo.mailbox_id), pInfo);
        if (pInfo.mailbox_id == UserSettings.getInstance().getCurrentMailboxId()) {
            Intent intent = new Intent("com.ixlevan.android.intent.action.CALL_SWITCH_DATA_CHANGE");
            intent.putParcelableArrayListExtra("com.ixlevan.android.intent.extra.CALL_SWITCH_DATA_CHANGE", pInfo.activeCalls);
            IxleVanApp.getAppContext().sendBroadcast(intent);
        }
        try {
            jsonReader.close();
        } catch (Throwable e) {
        }
    }

    /**
     * Stores every parsed presence, then walks the record statuses by position and uses the same
     * position in mExtensionIds. Status 404 stores a new entry marked "Offline", replacing any
     * parsed one for that id. Any other status of 400 or more queues the id for removal, and
     * statuses below 400 add nothing. Example: statuses [200, 404, 500] for ids {12, 34, 56} make
     * 34 Offline and queue 56 for removal.
     */
    private void onResponseMultyMode(Reader reader) throws IOException {
        PresenceList list = new PresenceList().parse(reader);
        ArrayList<ResponseRecordStatus> statuses = list.mResponseStatusList;
        this.mResponsePresenceInfos = new HashMap();

        // Created only here, so only multi-mode responses can produce ids to remove.
        mDeletedPresenceIds = new ArrayList<Long>();
        for (PresenceInfo presence : list.mPresenceList) {
            this.mResponsePresenceInfos.put(Long.valueOf(presence.mailbox_id), presence);
        }
        for (int i = 0; i < statuses.size(); i++) {
            ResponseRecordStatus recordStatus = statuses.get(i);
            if (recordStatus.status == 404) {
                /*
                 * for 404 no presence is returned, so the extension is
                 * stored as offline
                 */
                PresenceInfo pInfo = new PresenceInfo();
                pInfo.mailbox_id = this.mExtensionIds[i].longValue();
                pInfo.presenceStatus = "Offline";
                this.mResponsePresenceInfos.put(Long.valueOf(pInfo.mailbox_id), pInfo);
            } else if (recordStatus.status >= 400) {
                /*
                 * for other 4xx and 5xx the presence is deleted
                 */
                this.mDeletedPresenceIds.add(this.mExtensionIds[i]);
            }
        }
    }

    /**
     * Loads the stored rows for the current mailbox and sorts the response entries into update,
     * insert and delete lists. It then applies the updates first, then the inserts, then the
     * deletes, and skips any list that is empty.
     */
    private void updateDataBase() {
        Context context = IxleVanApp.getAppContext();
        HashMap<Long, PresenceInfo> records = getDataFromDatabase(context);
        ArrayList<PresenceInfo> needInsertRecords = new ArrayList();
        ArrayList<PresenceInfo> needUpdateRecords = new ArrayList();
        ArrayList<PresenceInfo> needDeleteRecords = new ArrayList();
        processRecords(context, records, needUpdateRecords, needInsertRecords, needDeleteRecords);
        if (!needUpdateRecords.isEmpty()) {
            updateRecordInDataBase(context, needUpdateRecords);
        }
        if (!needInsertRecords.isEmpty()) {
            insertRecordInDataBase(context, needInsertRecords);
        }
        if (!needDeleteRecords.isEmpty()) {
            deleteRecordInDataBase(context, needDeleteRecords);
        }
    }

    /**
     * Reads every presence row of the current mailbox into a map keyed by mailbox id, with column
     * positions 0 to 7 following PresenceQuery.PROJECTION. Any failure is logged and the rows read
     * so far are returned, so an error shows up as fewer stored rows; the cursor is closed in
     * finally.
     */
    private HashMap<Long, PresenceInfo> getDataFromDatabase(Context context) {
        HashMap<Long, PresenceInfo> records = new HashMap();
        Cursor cursor = null;
        try {
            Uri uri = UriHelper.buildProviderUriForMailbox("presence", UserSettings.getInstanceFor(context).getCurrentMailboxId());
            cursor = context.getContentResolver().query(uri, PresenceQuery.PROJECTION, null, null, null);
            if (cursor == null) {
                return records;
            }
            while (cursor.moveToNext()) {
                PresenceInfo presenceInfo = new PresenceInfo();
                presenceInfo.id = cursor.getLong(0);
                presenceInfo.pin = cursor.getString(1);
                presenceInfo.mailbox_id = cursor.getLong(2);
                presenceInfo.presenceStatus = cursor.getString(3);
                presenceInfo.telephonyStatus = cursor.getString(4);
                presenceInfo.dndStatus = cursor.getString(5);
                presenceInfo.userStatus = cursor.getString(6);
                byte[] customMessage = cursor.getBlob(7);
                // The custom message is stored as UTF-8 bytes and decoded back here, and a null
                // blob stays a null message.
                presenceInfo.customMessage = customMessage == null ? null : new String(customMessage, "utf-8");
                records.put(Long.valueOf(presenceInfo.mailbox_id), presenceInfo);
            }
        } catch (Throwable th) {
            Logger3.errorWithStack(TAG, "getDataFromDatabase: error: " + th.getMessage(), th);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable t) {
                    Logger3.error(TAG, "getDataFromDatabase: close cursor error: " + t.getMessage());
                }
            }
        }
        return records;
    }

    /**
     * With no stored rows, every response entry is inserted. Otherwise an entry whose id is
     * already stored is updated only when equals reports a difference, an unknown id is inserted,
     * and a stored row whose id is absent from the response is deleted. Example: stored {1, 2} and
     * response {2, 3} update 2 if it changed, insert 3 and delete 1.
     */
    private void processRecords(Context context, HashMap<Long, PresenceInfo> records, ArrayList<PresenceInfo> needUpdateRecords, ArrayList<PresenceInfo> needInsertRecords, ArrayList<PresenceInfo> needDeleteRecords) {
        if (records == null || records.isEmpty()) {
            needInsertRecords.addAll(this.mResponsePresenceInfos.values());
            return;
        }
        for (PresenceInfo info : this.mResponsePresenceInfos.values()) {
            if (records.containsKey(Long.valueOf(info.mailbox_id))) {
                PresenceInfo oldInfo = records.get(Long.valueOf(info.mailbox_id));
                if (!oldInfo.equals(info)) {
                    needUpdateRecords.add(info);
                }
            } else {
                needInsertRecords.add(info);
            }
        }
        for (PresenceInfo storedInfo : records.values()) {
            if (!this.mResponsePresenceInfos.containsKey(Long.valueOf(storedInfo.mailbox_id))) {
                needDeleteRecords.add(storedInfo);
            }
        }
    }

    /**
     * Updates each row on its own, matched by EXT_MAILBOXID, writing null strings as "" and the
     * message as UTF-8 bytes. A failure on one record is logged and the loop goes on, and a count
     * other than 1 only logs a warning.
     */
    private void updateRecordInDataBase(Context context, ArrayList<PresenceInfo> needUpdateRecords) {
        for (PresenceInfo info : needUpdateRecords) {
            try {
                ContentValues values = new ContentValues();
                String str = "PRESENCE_STATUS";
                Object obj = info.presenceStatus == null ? "" : info.presenceStatus;
                values.put(str, (String) obj);
                str = "TELEPHONY_STATUS";
                obj = info.telephonyStatus == null ? "" : info.telephonyStatus;
                values.put(str, (String) obj);
                str = "DND_STATUS";
                obj = info.dndStatus == null ? "" : info.dndStatus;
                values.put(str, (String) obj);
                str = "USER_STATUS";
                obj = info.userStatus == null ? "" : info.userStatus;
                values.put(str, (String) obj);
                values.put("CUSTOM_MESSAGE_BYTE", info.customMessage == null ? null : info.customMessage.getBytes("utf-8"));
                // Uses the provider-wide presence URI, so the row is matched by EXT_MAILBOXID
                // alone rather than being limited to the current mailbox.
                int count = context.getContentResolver().update(UriHelper.buildProviderUri("presence"), values, "EXT_MAILBOXID = ?", new String[]{"" + info.mailbox_id});
                if (count != 1) {
                    Logger3.warn(TAG, ".updateRecordInDataBase: update for " + info.pin + " returned " + count);
                }
            } catch (Throwable t) {
                Logger3.errorWithStack(TAG, ".updateRecordInDataBase: error: " + t.getMessage(), t);
            }
        }
    }

    /**
     * Builds one ContentValues per record, tags each with the current mailbox id as its owner, and
     * writes them all in one bulkInsert. An exception anywhere drops the whole batch after it is
     * logged.
     */
    private void insertRecordInDataBase(Context context, ArrayList<PresenceInfo> needInsertRecords) {
        try {
            long currentMailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
            ContentValues[] records = new ContentValues[needInsertRecords.size()];
            for (int i = 0; i < needInsertRecords.size(); i++) {
                PresenceInfo info = needInsertRecords.get(i);
                ContentValues values = new ContentValues();
                values.put("EXT_PIN", info.pin);
                values.put("mailboxId", Long.valueOf(currentMailboxId));
                values.put("EXT_MAILBOXID", Long.valueOf(info.mailbox_id));
                String str = "PRESENCE_STATUS";
                Object obj = info.presenceStatus == null ? "" : info.presenceStatus;
                values.put(str, (String) obj);
                str = "TELEPHONY_STATUS";
                obj = info.telephonyStatus == null ? "" : info.telephonyStatus;
                values.put(str, (String) obj);
                str = "DND_STATUS";
                obj = info.dndStatus == null ? "" : info.dndStatus;
                values.put(str, (String) obj);
                str = "USER_STATUS";
                obj = info.userStatus == null ? "" : info.userStatus;
                values.put(str, (String) obj);
                values.put("CUSTOM_MESSAGE_BYTE", info.customMessage == null ? null : info.customMessage.getBytes("utf-8"));
                records[i] = values;
            }
            Logger3.error(TAG, "insertRecordInDataBase -- inserted  count: " + context.getContentResolver().bulkInsert(UriHelper.buildProviderUri("presence"), records));
        } catch (Throwable t) {
            Logger3.errorWithStack(TAG, ".insertRecordInDataBase: error: " + t.getMessage(), t);
        }
    }

    /**
     * Joins the ids into an IN clause, so ids 12 and 34 give "EXT_MAILBOXID in (12,34)"; an empty
     * list only logs an error and deletes nothing.
     */
    private void deleteRecordInDataBase(Context context, ArrayList<PresenceInfo> deleteRecords) {
        StringBuilder inStr = new StringBuilder();
        for (PresenceInfo info : deleteRecords) {
            inStr.append(info.mailbox_id).append(",");
        }
        int lastIndex = inStr.length() - 1;
        if (lastIndex >= 0) {
            inStr.deleteCharAt(lastIndex);
            try {
                int count = context.getContentResolver().delete(UriHelper.buildProviderUri("presence"), "EXT_MAILBOXID in (" + inStr.toString() + ")", null);
                if (DEBUG) {
                    Logger3.debug(TAG, "deleteRecordInDataBase -- deleted  count: " + count);
                }
            } catch (Throwable t) {
                Logger3.errorWithStack(TAG, ".deleteRecordInDataBase: error: " + t.getMessage(), t);
            }
        } else {
            Logger3.error(TAG, "deleteRecordInDataBase -- delete  opt return: cause mailbox id=null");
        }
    }
}
