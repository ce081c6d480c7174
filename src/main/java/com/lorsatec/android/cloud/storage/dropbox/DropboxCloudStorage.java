/*
 * Keeps the Dropbox accounts linked to the app in memory, stores them in the
 * "cloud_storage_dropbox" provider table and reports every change to CloudStorageManager. The
 * constructor sets INIT, activate() loads the stored rows for the current mailbox and sets ACTIVE,
 * and deactivate() unlinks everything and sets SHUTDOWN. Linking starts with activate(Activity,
 * int), which opens the link screen; onAccountLink adds or updates the account, and unlinkAccount
 * removes it and revokes its token in the background. All reads and writes of the account map
 * happen under the inherited lock, and listeners are notified only after the lock is released.
 */
package com.lorsatec.android.cloud.storage.dropbox;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.Account;
import com.lorsatec.android.cloud.storage.CloudAccount;
import com.lorsatec.android.cloud.storage.CloudStorage;
import com.lorsatec.android.cloud.storage.CloudStorageResult;
import com.lorsatec.android.cloud.storage.impl.CloudStorageImpl;
import com.lorsatec.android.cloud.storage.impl.CloudStorageManager;
import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.cloud.storage.ui.dropbox.DropboxCloudStorageLinkActivity;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.ui.TextFormatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DropboxCloudStorage extends CloudStorageImpl {

    private static final String TAG = "[RC]DropboxCloudStorage";

    /**
     * Linked accounts keyed by user id, guarded by lock. Entries that are no longer linked stay
     * here until removeInvalidAccounts prunes them.
     */
    private HashMap<String, DropboxCloudAccount> accounts = new HashMap<>();

    public DropboxCloudStorage(CloudStorageManager manager) {
        super(manager);
        storageId = new CloudStorageID(CloudStorage.StorageType.Dropbox);

        // INIT is set only when both configured strings are non-empty, and activate() needs INIT
        // or SHUTDOWN before it loads anything. If either string is empty, the storage keeps the
        // superclass's initial state and only logs.
        if (!TextUtils.isEmpty("YOUR_DROPBOX_APP_KEY") && !TextUtils.isEmpty("YOUR_DROPBOX_APP_SECRET")) {
            state = StorageState.INIT;
        } else {
            Logger3.error(TAG, "Disabled : invalid application keys.");
        }
    }

    @Override
    public boolean isAvailable() {
        // This checks the whole map, not just accounts for the current mailbox, so it can return
        // true while getAccounts() returns an empty list.
        synchronized (lock) {
            removeInvalidAccounts();
            return !accounts.isEmpty();
        }
    }

    @Override
    public List<CloudAccount> getAccounts() {
        List<CloudAccount> accs = new ArrayList<CloudAccount>();
        synchronized (lock) {
            removeInvalidAccounts();
            // The map can hold accounts tagged with a mailbox id that is no longer current, so
            // each one is matched against the current mailbox again here.
            for (DropboxCloudAccount account : accounts.values()) {
                if(account.getTimestamp() == UserSettings.getInstance().getCurrentMailboxId()) {
                    accs.add(account);
                }
            }
        }
        return accs;
    }

    @Override
    public CloudAccount getDefaultAccount() {
        synchronized (lock) {
            removeInvalidAccounts();
            for (DropboxCloudAccount account : accounts.values()) {
                // Returns the first match in HashMap iteration order. Since linking refuses a
                // second account, at most one can match in practice.
                if(account.getTimestamp() == UserSettings.getInstance().getCurrentMailboxId()) {
                    return account;
                }
            }
            return null;
        }
    }

    /**
     * Does no pruning first, so it may return an account that has been unlinked but not yet
     * removed from the map.
     */
    DropboxCloudAccount findAccount(String userId) {
        synchronized (lock) {
            return accounts.get(userId);
        }
    }

    @Override
    protected void activate() {

        Logger3.verbose(TAG, "  Activating...");

        // The state check and the move to ACTIVATING happen together under the lock, so only one
        // caller loads from the database. Concurrent callers find ACTIVATING and return. The
        // provider query then runs without holding the lock.
        boolean needActivate = false;
        synchronized (lock) {
            if (!isLinkRequired()) {
                return;
            }
            if ((state == StorageState.INIT) || (state == StorageState.SHUTDOWN)) {
                state = StorageState.ACTIVATING;
                needActivate = true;
            }
        }
        if (!needActivate) {
            return;
        }
        List<DropboxCloudAccount> loadedAccounts = loadAccountsFromDatabase();

        synchronized (lock) {
            // The map is fully replaced. Stored rows for other mailboxes are kept out of memory
            // but stay in the table.
            accounts.clear();
            if (!loadedAccounts.isEmpty()) {
                for (DropboxCloudAccount account : loadedAccounts) {
                    if(account.getTimestamp() == UserSettings.getInstance().getCurrentMailboxId()) {
                        accounts.put(account.getUserId(), account);
                    }
                }
            }

            // ACTIVE is set even when nothing was loaded, because a failed or empty load just
            // yields an empty list.
            state = StorageState.ACTIVE;

            Logger3.verbose(TAG, "  Activated : number of accounts : " + accounts.size());
        }
    }

    @Override
    protected void deactivate() {
        ArrayList<DropboxCloudAccount> accs = new ArrayList<>();
        synchronized (lock) {
            // Only ACTIVE storage shuts down. Any other state returns without marking accounts or
            // sending notifications.
            if (state != StorageState.ACTIVE) {
                return;
            }
            state = StorageState.SHUTDOWN;
            if (!accounts.isEmpty()) {
                for (DropboxCloudAccount account : accounts.values()) {
                    account.markUnlinked();
                    accs.add(account);
                }
                accounts.clear();
            }
        }

        // Each account is collected under the lock and notified afterwards, so listeners that call
        // back into this storage do not run while the lock is held.
        if (!accs.isEmpty()) {
            for (DropboxCloudAccount account : accs) {
                CloudStorageManager.getInstance().notifyAccountChanged(account, null);
            }
        }
    }

    /**
     * Returns false for null or for an account not in the map; the unknown account is still marked
     * unlinked locally. Returns true without notifying if it was already unlinked. Otherwise it
     * unlinks, removes the entry, starts the revoke task and notifies with the caller's instance.
     * Stored database rows are not touched here.
     */
    boolean unlinkAccount(DropboxCloudAccount account) {

        if (account == null) {
            return false;
        }

        boolean changed = false;
        synchronized (lock) {
            DropboxCloudAccount existing = accounts.get(account.getUserId());
            if (existing == null) {
                account.markUnlinked();
                return false;
            }

            if (!existing.isLinked()) {
                return true;
            }

            if (SharedState.debugEnabled) Logger3.verbose(TAG, "unlink " + existing.toString());

            existing.unlink();
            accounts.remove(account.getUserId());
            DropboxRevokeTokenTask dropboxRevokeTokenTask = new DropboxRevokeTokenTask(true, existing.getUserId());
            dropboxRevokeTokenTask.execute();

            changed = true;
        }
        if (changed) {
            CloudStorageManager.getInstance().notifyAccountChanged(account, null);
        }
        return true;
    }

    @Override
    public CloudStorageResult activate(Activity activity, int requestCode) {

        Logger3.debug(TAG, "startAccountLink ...");

        if (activity == null) {
            throw new IllegalArgumentException("startAccountLink : activity:null");
        }

        synchronized (lock) {
            // The UI-thread check runs inside the lock, before the state is read.
            checkUiThread();

            if (state != StorageState.ACTIVE) {
                return CloudStorageResult.INVALID_STATE_ERROR;
            }
            removeInvalidAccounts();
            // Because isEnabled() returns false, holding any account, from any mailbox, refuses a
            // new link.
            if (!accounts.isEmpty() && !isEnabled()) {
                return CloudStorageResult.ALREADY_LINKED_ERROR;
            }
        }

        try {
            Intent intent = new Intent(activity,
                    DropboxCloudStorageLinkActivity.class);
            activity.startActivityForResult(intent,
                    requestCode);
            // IN_PROGRESS only means the link screen was launched. The account itself is added
            // later by onAccountLink.
            return CloudStorageResult.IN_PROGRESS;
        } catch (Throwable e) {
            Logger3.errorWithStack(TAG, "startAccountLink : error : " + e.toString(), e);
            return CloudStorageResult.INTERNAL_ERROR;
        }
    }

    public Pair<CloudStorageResult, CloudAccount.ID> onAccountLink(CloudStorageResult result, DbxClientV2 client, Account account) {
        // Any non-OK or missing result is passed back unchanged with a null id, so a cancelled or
        // failed link leaves the map and database untouched.
        if (result == null || result != CloudStorageResult.OK || account == null || client == null) {
            return new Pair<>(result, null);
        }
        checkUiThread();

        DropboxCloudAccount accountChanged = null;
        CloudAccount.ID id;

        synchronized (lock) {

            if (state != StorageState.ACTIVE) {
                return new Pair<CloudStorageResult, CloudAccount.ID>(CloudStorageResult.INVALID_STATE_ERROR, null);
            }

            removeInvalidAccounts();

            // The lookup uses the Dropbox account id, while new entries are stored under
            // DropboxCloudAccount.getUserId().
            DropboxCloudAccount existing = accounts.get(account.getAccountId());

            if (existing != null) {
                // The row is rewritten and listeners notified only when updateAccount reports a
                // change. Otherwise OK is returned with the existing id and no notification.
                if (existing.updateAccount(account)) {
                    accountChanged = existing;
                    updateAccountInDatabase(existing);
                }
            } else {

                if (!accounts.isEmpty() && !isEnabled()) {
                    // The id of a held account is returned, whichever mailbox it belongs to.
                    return new Pair<CloudStorageResult, CloudAccount.ID>(CloudStorageResult.ALREADY_LINKED_ERROR, accounts.values().iterator().next().getAccountId());
                }

                try {
                    // The new account is tagged with the current mailbox id, which getAccounts and
                    // activate() later compare against.
                    existing = new DropboxCloudAccount(this, account, UserSettings.getInstance().getCurrentMailboxId());
                    accounts.put(existing.getUserId(), existing);
                    accountChanged = existing;
                    insertAccountInDatabase(existing);
                } catch (Throwable e) {
                    Logger3.errorWithStack(TAG, "onAccountLink : adding error : " + e.toString(), e);
                    return new Pair<CloudStorageResult, CloudAccount.ID>(CloudStorageResult.INTERNAL_ERROR, null);
                }
            }
            id = existing.getAccountId();
        }
        if (accountChanged != null) {
            CloudStorageManager.getInstance().notifyAccountChanged(accountChanged, null);
        }
        return new Pair<CloudStorageResult, CloudAccount.ID>(result, id);
    }

    private void removeInvalidAccounts() {
        synchronized (lock) {
            // Entries are gathered first and removed afterwards, because removing from a HashMap
            // while iterating its values view, other than through the iterator, throws
            // ConcurrentModificationException. Callers already hold lock, and re-entering the
            // synchronized block is allowed.
            ArrayList<DropboxCloudAccount> invalids = new ArrayList<DropboxCloudAccount>();
            Iterator<DropboxCloudAccount> it = accounts.values().iterator();
            while (it.hasNext()) {
                DropboxCloudAccount account = it.next();
                if (!account.isLinked()) {
                    invalids.add(account);
                }
            }

            for (DropboxCloudAccount account : invalids) {
                accounts.remove(account.getUserId());
            }
        }
    }

    @Override
    protected void dumpState(StringBuffer buffer) {
        buffer.append("  ");
        buffer.append("DropboxCloudStorage");
        buffer.append(": state:");
        // state is read before the lock is taken, so it may not match the account list printed
        // after it.
        buffer.append(state.name());

        synchronized (lock) {
            if (!accounts.isEmpty()) {
                buffer.append("; accounts:").append(accounts.size()).append("\n");
                for (DropboxCloudAccount account : accounts.values()) {
                    buffer.append("    ");
                    buffer.append(account.toString());
                    buffer.append("\n");
                }
                buffer.append("\n");
            } else {
                buffer.append("; no accounts\n");
            }
        }
    }

    @Override
    public StorageType getType() {
        return CloudStorage.StorageType.Dropbox;
    }

    @Override
    public int getState() {
        return 30;
    }

    @Override
    public int getTitleResId() {
        // Used as the display title for this storage.
        return R.string.cloud_storage_dropbox_display_name;
    }

    /**
     * Returning false is what makes both activate(Activity, int) and onAccountLink reject a second
     * account while one is held.
     */
    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public String getName() {
        return "DropboxCloudStorage";
    }

    @Override
    public int getIconResId() {
        return R.drawable.icon_dropbox;
    }

    @Override
    public int getLogoResId() {
        return R.drawable.cloud_storage_dropbox_logo;
    }

    private List<DropboxCloudAccount> loadAccountsFromDatabase() {
        List<DropboxCloudAccount> accounts = new ArrayList<DropboxCloudAccount>();
        final Context context = getContext();
        if (context != null) {
            // Ids of rows saved under a different app key or secret are collected while the cursor
            // is open. They are deleted only after the loop, so the query is never changed while
            // it is still being read.
            ArrayList<String> invalidUserIds = new ArrayList<String>();

            try {
                Uri contentUri = UriHelper.buildProviderUri("cloud_storage_dropbox");
                Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
                if (cursor == null) {
                    return accounts;
                }

                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return accounts;
                }

                // Inside this do-while, continue jumps to cursor.moveToNext(), so a rejected row
                // skips to the next row instead of ending the loop.
                do {
                    String userId = cursor.getString(cursor
                            .getColumnIndex("dropbox_account_userid"));

                    String dbAppKey = cursor.getString(cursor
                            .getColumnIndex("dropbox_app_key"));

                    if (!TextUtils.equals(dbAppKey, "YOUR_DROPBOX_APP_KEY")) {
                        Logger3.warn(TAG, "loadAccountsFormDataBase : userId:" + TextFormatUtils.maskLetters(userId)
                                + " will be deleted due to another application key.");
                        invalidUserIds.add(userId);
                        continue;
                    }

                    final String dbAppSecret = cursor.getString(cursor
                            .getColumnIndex("dropbox_app_secret"));

                    if (!TextUtils.equals(dbAppSecret, "YOUR_DROPBOX_APP_SECRET")) {
                        Logger3.warn(TAG, "loadAccountsFormDataBase : userId:" + TextFormatUtils.maskLetters(userId)
                                + " will be deleted due to another application secret.");
                        invalidUserIds.add(userId);
                        continue;
                    }

                    // The writers below fill these two columns from getSavedEmail() and
                    // getPhotoUrl(). They are read back here as the constructor's key and secret
                    // arguments.
                    String key = cursor.getString(cursor
                            .getColumnIndex("dropbox_access_key_name"));
                    String secret = cursor.getString(cursor
                            .getColumnIndex("dropbox_access_secret_name"));
                    String name = cursor.getString(cursor
                            .getColumnIndex("dropbox_account_name"));

                    // The mailboxId column is passed as the account's timestamp, which activate()
                    // compares to the current mailbox id.
                    int timestampIdx = cursor.getColumnIndex("mailboxId");
                    long timestamp = cursor.getLong(timestampIdx);

                    DropboxCloudAccount account = new DropboxCloudAccount(this,
                            userId, key, secret, name, timestamp);
                    accounts.add(account);

                } while (cursor.moveToNext());
                cursor.close();
            } catch (Throwable e) {
                Logger3.errorWithStack(TAG, "loadAccountsFormDataBase : " + e.toString(), e);
            }

            for (String userId : invalidUserIds) {
                RcmProviderHelper.deleteDropboxAccount(userId);
            }
        }
        return accounts;
    }

    private void updateAccountInDatabase(DropboxCloudAccount account) {

        if (account == null) {
            return;
        }

        final Context context = getContext();
        if (context != null) {
            try {
                ContentResolver resolver = context.getContentResolver();
                // Sized for the five values put below. The user id and mailbox columns are not
                // rewritten; the user id only selects the row.
                final ContentValues values = new ContentValues(5);
                values.put("dropbox_app_key", "YOUR_DROPBOX_APP_KEY");
                values.put("dropbox_app_secret", "YOUR_DROPBOX_APP_SECRET");
                values.put("dropbox_access_key_name", account.getSavedEmail());
                values.put("dropbox_access_secret_name", account.getPhotoUrl());
                putStringValue(values, "dropbox_account_name", account.getDisplayName());
                int updatedRows = resolver.update(UriHelper.buildProviderUri("cloud_storage_dropbox"), values, "dropbox_account_userid = ?", new String[]{"" + account.getUserId()});

                // Matching zero rows, or more than one, only logs a warning. No row is inserted in
                // that case.
                if (updatedRows != 1) {
                    Logger3.warn(TAG, "addAccoutToDataBase: error: userId:" + TextFormatUtils.maskLetters(account.getUserId()) + " : updated rows : " + updatedRows);
                }
            } catch (Throwable ex) {
                Logger3.debugWithException(TAG, "addAccoutToDataBase: error: " + ex.getMessage(), ex);
            }
        }
    }

    private void insertAccountInDatabase(DropboxCloudAccount account) {

        if (account == null) {
            return;
        }

        final Context context = getContext();
        if (context != null) {
            try {
                final ContentValues values = new ContentValues();
                values.put("dropbox_account_userid", account.getUserId());
                values.put("dropbox_app_key", "YOUR_DROPBOX_APP_KEY");
                values.put("dropbox_app_secret", "YOUR_DROPBOX_APP_SECRET");
                values.put("dropbox_access_key_name", account.getSavedEmail());
                values.put("dropbox_access_secret_name", account.getPhotoUrl());
                putStringValue(values, "dropbox_account_name", account.getDisplayName());
                // Storage goes through saveValuesToDatabase, so it overwrites the current
                // mailbox's row if one exists rather than adding a second row.
                saveValuesToDatabase(context, "cloud_storage_dropbox", values);
            } catch (Throwable ex) {
                Logger3.debugWithException(TAG, "addAccoutToDataBase: error: " + ex.getMessage(), ex);
            }
        }
    }

    private void saveValuesToDatabase(Context context, String dataBaseTableName, ContentValues values) {
        Uri uri = UriHelper.buildProviderUri(dataBaseTableName);
        // Example: with current mailbox 7 and a row for 7 already present, the update returns 1
        // and nothing is inserted. With mailbox 8 and no row, it returns 0, so mailboxId 8 is
        // added to the values and a new row is inserted.
        String where = "mailboxId=" + UserSettings.getInstance().getCurrentMailboxId();

        int updatedCount = context.getContentResolver().update(uri, values, where, null);
        if (updatedCount <= 0) {
            values.put("mailboxId", Long.valueOf(UserSettings.getInstance().getCurrentMailboxId()));
            context.getContentResolver().insert(uri, values);
        }
    }

    /**
     * A null display name is written as an explicit SQL NULL, so an update clears any name stored
     * before.
     */
    private void putStringValue(ContentValues values, String key, String value) {
        if (value == null) {
            values.putNull(key);
        } else {
            values.put(key, value);
        }
    }
}
