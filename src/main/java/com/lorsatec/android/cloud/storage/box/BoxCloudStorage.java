/*
 * Tracks the Box accounts linked for the current mailbox in a map keyed by Box user id, guarded by
 * the inherited lock, and persists each one as a row in a content-provider table. The no-argument
 * activate() loads the stored rows into the map and moves the state from INIT or SHUTDOWN to
 * ACTIVE. Linking opens a link activity, and onAccountLink later adds, refreshes or drops an
 * account from what that flow returns. Unlinking starts a BoxUnlinkingOperation, and
 * onAccountUnlinked removes the account from the map and the table. Account changes are reported
 * through CloudStorageManager after the lock is released.
 */
package com.lorsatec.android.cloud.storage.box;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.box.boxandroidlibv2.dao.BoxAndroidUser;
import com.box.boxjavalibv2.dao.BoxOAuthToken;
import com.lorsatec.android.cloud.storage.CloudAccount;
import com.lorsatec.android.cloud.storage.CloudStorage;
import com.lorsatec.android.cloud.storage.CloudStorageResult;
import com.lorsatec.android.cloud.storage.impl.CloudStorageImpl;
import com.lorsatec.android.cloud.storage.impl.CloudStorageManager;
import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.cloud.storage.ui.box.BoxCloudStorageLinkActivity;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.ui.TextFormatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Box-backed cloud storage. It keeps the linked Box accounts of the current mailbox in memory,
 * keyed by Box user id, and mirrors them in the provider table. It allows one account at a time,
 * because isEnabled() returns false.
 */
public class BoxCloudStorage extends CloudStorageImpl
{
    /**
     * Tag passed to every Logger3 call in this class.
     */
    private static final String LOG_TAG = "[RC]BoxCloudStorage";

    // Box application key
    private static final String BOX_CLIENT_ID = "YOUR_BOX_CLIENT_ID";

    /**
     * Provider table name and its column names; the same names are used for the projection, the
     * inserted values and the where clauses, so renaming one means changing it in all of them.
     */
    private static final String TABLE = "cloud_storage_box";
    private static final String BOX_ACCOUNT_AUTH_TOKEN = "box_account_auth_token";
    private static final String BOX_ACCOUNT_EMAIL = "box_account_email";
    private static final String BOX_ACCOUNT_LOGIN_NAME = "box_account_login_name";
    private static final String BOX_ACCOUNT_USER_ID = "box_account_userid";
    private static final String BOX_ACCOUNT_APP_KEY = "box_app_key";
    private static final String MAILBOX_ID = "mailboxId";
    private static final String BOX_ACCOUNT_EXPIRES = "box_account_expires_in";
    private static final String BOX_ACCOUNT_REFRESH_TOKEN = "box_account_refresh_token";
    private static final String BOX_ACCOUNT_TOKEN_TYPE = "box_account_token_type";

    /**
     * Maps the Box user id to its account. It is read and written only inside synchronized (lock),
     * and each public reader first calls removeInactiveAccounts().
     */
    private HashMap<Long, BoxCloudAccount> accounts = new HashMap<>();

    /**
     * Sets the storage id to Box. The state becomes INIT only when the client id is non-empty;
     * otherwise the constructor only logs an error, and the later activate calls, which need INIT,
     * SHUTDOWN or ACTIVE, do nothing.
     */
    public BoxCloudStorage(final CloudStorageManager cloudStorageManager)
    {
        super(cloudStorageManager);

        this.storageId = new CloudStorageID(StorageType.Box);
        if (TextUtils.isEmpty(BOX_CLIENT_ID))
        {
            Logger3.error(LOG_TAG, "Disabled : invalid application keys.");
        }
        else
            this.state = StorageState.INIT;
    }

    /**
     * Reports availability as having at least one linked account for the current mailbox, after
     * unlinked or foreign-mailbox entries are pruned.
     */
    @Override
    public boolean isAvailable()
    {
        synchronized (lock)
        {
            removeInactiveAccounts();
            return !accounts.isEmpty();
        }
    }

    @Override
    public List<CloudAccount> getAccounts()
    {
        // Returns a new list so callers can iterate it after the lock is released; an empty list
        // means no account is linked for the current mailbox.
        List<CloudAccount> accountList = new ArrayList<>();
        synchronized (lock)
        {
            removeInactiveAccounts();
            for (BoxCloudAccount account : accounts.values())
            {
                if (account.getMailboxId() == UserSettings.getInstance().getCurrentMailboxId())
                    accountList.add(account);
            }
        }
        return accountList;
    }

    @Override
    public CloudAccount getDefaultAccount()
    {
        // Returns the first matching account in HashMap order, or null. With one account allowed
        // at a time, that is the only linked one.
        synchronized (lock)
        {
            removeInactiveAccounts();
            for (BoxCloudAccount account : accounts.values())
            {
                if (account.getMailboxId() == UserSettings.getInstance().getCurrentMailboxId())
                    return account;
            }
            return null;
        }
    }

    /**
     * Looks up by Box user id without pruning first, so it can return an account that has since
     * been unlinked or belongs to another mailbox.
     */
    BoxCloudAccount findAccount(long userId)
    {
        synchronized (lock)
        {
            return accounts.get(userId);
        }
    }

    /**
     * Moves the state from INIT or SHUTDOWN to ACTIVATING under the lock and then loads from the
     * database outside it, so the provider query does not block other callers. A second call that
     * arrives meanwhile sees ACTIVATING and returns, so the load runs once.
     */
    @Override
    protected void activate()
    {
        boolean         active = false;
        Logger3.verbose(LOG_TAG, "  Activating...");

        synchronized (lock)
        {
            // When isLinkRequired() is false, the method returns without touching the state or the
            // map.
            if (isLinkRequired())
            {
                if (state == StorageState.INIT || state == StorageState.SHUTDOWN)
                {
                    state = StorageState.ACTIVATING;
                    active = true;
                }
            }
            else
                return;
        }

        if (!active)
            return;

        // Loading happens without the lock. The map is then cleared and refilled, keeping only
        // rows whose mailbox id equals the current one; for example, rows for mailbox 7 are
        // skipped while mailbox 3 is current.
        List<BoxCloudAccount>   accountList = loadAccountsFromDatabase();
        synchronized (lock)
        {
            accounts.clear();
            if (!accountList.isEmpty())
            {
                for (BoxCloudAccount account : accountList)
                {
                    if (account.getMailboxId() == UserSettings.getInstance().getCurrentMailboxId())
                        accounts.put(account.getUserId(), account);
                }
            }
            // State becomes ACTIVE even when no rows were loaded, so the link flow can still
            // start.
            state = StorageState.ACTIVE;
            Logger3.verbose(LOG_TAG, "  Activated : number of accounts : " + accounts.size());
        }
    }

    /**
     * Only an ACTIVE storage shuts down. Each account is marked unlinked and collected, and the
     * notifications are sent after the lock is released, with one notifyAccountChanged per removed
     * account.
     */
    @Override
    protected void deactivate()
    {
        ArrayList<BoxCloudAccount> removed = new ArrayList<>();
        synchronized (lock)
        {
            if (state == StorageState.ACTIVE)
            {
                state = CloudStorage.StorageState.SHUTDOWN;

                if (!accounts.isEmpty())
                {
                    for (BoxCloudAccount account : accounts.values())
                    {
                        account.markUnlinked();
                        removed.add(account);
                    }
                    accounts.clear();
                }
            }
        }

        if (!removed.isEmpty())
        {
            for (BoxCloudAccount account : removed)
                CloudStorageManager.getInstance().notifyAccountChanged(account, null);
        }
    }

    /**
     * Starts unlinking the given account and returns IN_PROGRESS, or returns a final result at
     * once: INTERNAL_ERROR for null or a failed network check, NOT_LINKED for an unknown or
     * already unlinked account, or the network check result when it is not OK. It must run on the
     * UI thread, which checkUiThread() checks under the lock.
     */
    CloudStorageResult unlinkAccount(BoxCloudAccount account, CloudAccount.AccountResultListener listener)
    {
        if (account == null)
            return CloudStorageResult.INTERNAL_ERROR;

        if (SharedState.debugEnabled)
            Logger3.verbose(LOG_TAG, "onAccountUnlinkRequest " + account.toString());

        synchronized (lock)
        {
            checkUiThread();
            BoxCloudAccount existing = accounts.get(account.getUserId());
            if (existing != null)
            {
                if (existing.isLinked())
                {
                    CloudStorageResult  checkState;
                    try
                    {
                        // The network check comes from the CloudStorageManager in
                        // com.lorsatec.android.cloud.storage, a different class from the imported
                        // impl CloudStorageManager used for notifications.
                        checkState = com.lorsatec.android.cloud.storage.CloudStorageManager.checkNetworkState(getContext());
                    }
                    catch (Throwable e)
                    {
                        Logger3.errorWithStack(LOG_TAG, "onAccountUnlinkRequest : error : " + e.toString(), e);
                        return CloudStorageResult.INTERNAL_ERROR;
                    }
                    if (checkState == CloudStorageResult.OK)
                    {
                        // An account holds at most one unlink operation. A running one gains the
                        // new listener, so repeated requests share one result. One that exists but
                        // is not running is reported as an internal error and is not replaced.
                        if (existing.unlinkOperation != null)
                        {
                            Logger3.warn(LOG_TAG, "onAccountUnlinkRequest : unlinking operation exists...");
                            if (existing.unlinkOperation.isRunning())
                            {
                                Logger3.warn(LOG_TAG, "onAccountUnlinkRequest : unlinking operation is in progress");
                                existing.unlinkOperation.addListener(listener);
                                return CloudStorageResult.IN_PROGRESS;
                            }
                            else
                            {
                                Logger3.error(LOG_TAG, "onAccountUnlinkRequest : error : operation is not active");
                                return CloudStorageResult.INTERNAL_ERROR;
                            }
                        }
                        else
                        {
                            Logger3.verbose(LOG_TAG, "onAccountUnlinkRequest : unlinking...");
                            // The operation is stored on the account before execute(), so a
                            // request that arrives while it runs finds it and joins it.
                            existing.unlinkOperation = new BoxUnlinkingOperation(existing);
                            existing.unlinkOperation.addListener(listener);
                            existing.unlinkOperation.execute();
                            return CloudStorageResult.IN_PROGRESS;
                        }
                    }
                    return checkState;
                }
                else
                {
                    Logger3.warn(LOG_TAG, "onAccountUnlinkRequest : account not linked.");
                    return CloudStorageResult.NOT_LINKED;
                }
            }
            else
            {
                Logger3.warn(LOG_TAG, "onAccountUnlinkRequest : account not found.");
                // The caller's copy is marked unlinked, so its state matches the map, which no
                // longer holds it.
                account.markUnlinked();
                return CloudStorageResult.NOT_LINKED;
            }
        }
    }

    /**
     * Finishes an unlink. The account is marked unlinked, removed from the map and deleted from
     * the table for the current mailbox, and listeners are notified after the lock is released. An
     * account that is unknown is only marked unlinked. One that is already unlinked is left alone,
     * and no notification is sent for either.
     */
    void onAccountUnlinked(BoxCloudAccount boxCloudAccount)
    {
        if (boxCloudAccount == null)
            return;
        synchronized (lock)
        {
            BoxCloudAccount account = accounts.get(boxCloudAccount.getUserId());
            if (account == null)
            {
                boxCloudAccount.markUnlinked();
                return;
            }
            if (!account.isLinked())
                return;
            if (SharedState.debugEnabled)
                Logger3.verbose(LOG_TAG, "onAccountUnlinked " + account.toString());
            account.markUnlinked();
            accounts.remove(boxCloudAccount.getUserId());
            deleteAccountFromDatabase(account.getUserId(), UserSettings.getInstance().getCurrentMailboxId());
        }
        CloudStorageManager.getInstance().notifyAccountChanged(boxCloudAccount, null);
    }

    /**
     * Opens BoxCloudStorageLinkActivity for a result under requestCode and returns IN_PROGRESS. It
     * fails early with INVALID_STATE_ERROR unless ACTIVE, and with ALREADY_LINKED_ERROR when an
     * account remains after pruning. A null activity throws instead of returning a result.
     */
    @Override
    public CloudStorageResult activate(final Activity activity, final int requestCode)
    {
        Logger3.debug(LOG_TAG, "startAccountLink ...");
        if (activity == null)
            throw new IllegalArgumentException("startAccountLink : activity:null");

        synchronized (lock)
        {
            checkUiThread();
            if (state != StorageState.ACTIVE)
                return CloudStorageResult.INVALID_STATE_ERROR;
            removeInactiveAccounts();
            // isEnabled() is always false, so any remaining linked account blocks a new link.
            if (!accounts.isEmpty() && !isEnabled())
                return CloudStorageResult.ALREADY_LINKED_ERROR;
        }
        try
        {
            final Intent intent = new Intent(activity, BoxCloudStorageLinkActivity.class);
            activity.startActivityForResult(intent, requestCode);
            return CloudStorageResult.IN_PROGRESS;
        }
        catch (Throwable e)
        {
            Logger3.errorWithStack(LOG_TAG, "startAccountLink : error : " + e.toString(), e);
            return CloudStorageResult.INTERNAL_ERROR;
        }
    }

    /**
     * Applies the result of the link flow. The returned pair carries the passed-in result and the
     * account id, which is set only when the status is OK and the account was added or already
     * present. Early exits return an error status with a null id. A changed account is announced
     * after the lock is released.
     */
    public Pair<CloudStorageResult, CloudAccount.ID> onAccountLink(CloudStorageResult result, BoxOAuthToken token, BoxAndroidUser accountInfo, String resultStr)
    {
        checkUiThread();

        // resultStr decides the status; only "active" counts as OK.
        CloudStorageResult  status = parseStatus(resultStr);
        BoxCloudAccount     newLinkedAccount = null;
        CloudAccount.ID accountId = null;

        synchronized (lock)
        {
            if (state != StorageState.ACTIVE)
                return new Pair<>(CloudStorageResult.INVALID_STATE_ERROR, null);

            removeInactiveAccounts();
            if (status == CloudStorageResult.OK)
            {
                if (accountInfo == null)
                {
                    Logger3.error(LOG_TAG, "onAccountLink : " + status.name() + " : however, account info is null.");
                    return new Pair<>(CloudStorageResult.PROVIDER_ERROR, null);
                }
                // A null token is accepted here; only a token whose access token is empty is
                // rejected.
                if (token != null && TextUtils.isEmpty(token.getAccessToken()))
                {
                    Logger3.error(LOG_TAG, "onAccountLink : " + status.name() + " : however, account AccessToken is invalid.");
                    return new Pair<>(CloudStorageResult.PROVIDER_ERROR, null);
                }
                Logger3.verbose(LOG_TAG, "onAccountInfoComplete : " + status.name());
            }
            else
            {
                Logger3.error(LOG_TAG, "onAccountLink : " + status.name() + " : " + resultStr);
                // When the provider reports the app disabled, every account's row is deleted and
                // the account marked unlinked. deactivate() then runs while this thread still
                // holds the lock, which Java monitors allow because they are reentrant.
                if (status == CloudStorageResult.APPLICATION_DISABLED)
                {
                    if (!accounts.isEmpty())
                    {
                        for (BoxCloudAccount account : accounts.values())
                        {
                            deleteAccountFromDatabase(account.getUserId(), UserSettings.getInstance().getCurrentMailboxId());
                            account.markUnlinked();
                        }
                    }
                    deactivate();
                    CloudStorageManager.getInstance().notifyListeners();
                }
                else if (status == CloudStorageResult.UNAUTHORIZED && accountInfo != null)
                {
                    // Box gives the user id as a string; it is parsed to the long that keys the
                    // map.
                    BoxCloudAccount account = accounts.get(Long.parseLong(accountInfo.getId()));
                    if (account != null)
                    {
                        if (SharedState.debugEnabled)
                            Logger3.error(LOG_TAG, "onAccountLink : unlink " + account.toString());
                        status = CloudStorageResult.NOT_LINKED;
                        accounts.remove(account.getUserId());
                        deleteAccountFromDatabase(account.getUserId(), UserSettings.getInstance().getCurrentMailboxId());
                        account.markUnlinked();
                        newLinkedAccount = account;
                    }
                }
                if (status != CloudStorageResult.NOT_LINKED)
                    return new Pair<>(status, null);
            }

            if (status == CloudStorageResult.OK)
            {
                // For a known user the stored row is rewritten only when updateCredentials reports
                // a change, and listeners are notified only then.
                BoxCloudAccount account = accounts.get(Long.parseLong(accountInfo.getId()));
                if (account != null)
                {
                    if (account.updateCredentials(accountInfo, token))
                    {
                        updateAccountInDatabase(account);
                        newLinkedAccount = account;
                    }
                }
                else
                {
                    // Refuses a second, different user while one is linked, and returns the
                    // current account's id so the caller can point to it.
                    if (!accounts.isEmpty() && !isEnabled())
                        return new Pair<>(CloudStorageResult.ALREADY_LINKED_ERROR, getDefaultAccount().getAccountId());

                    try
                    {
                        // The new account is put in the map before its row is inserted. A failure
                        // anywhere in this block is caught and reported as INTERNAL_ERROR.
                        account = new BoxCloudAccount(this, token, accountInfo, UserSettings.getInstance().getCurrentMailboxId());
                        accounts.put(account.getUserId(), account);
                        insertAccountIntoDatabase(account);
                        newLinkedAccount = account;
                    }
                    catch (Throwable e)
                    {
                        Logger3.errorWithStack(LOG_TAG, "onAccountLink : adding error : " + e.toString(), e);
                        return new Pair<>(CloudStorageResult.INTERNAL_ERROR, null);
                    }
                }
                accountId = account.getAccountId();
            }
        }
        if (newLinkedAccount != null)
            CloudStorageManager.getInstance().notifyAccountChanged(newLinkedAccount, null);
        return new Pair<>(result, accountId);
    }

    // Drops accounts that are unlinked or belong to another mailbox
    private void removeInactiveAccounts()
    {
        synchronized (lock)
        {
            ArrayList<BoxCloudAccount>    inactive = new ArrayList<>();
            for (BoxCloudAccount account : accounts.values())
            {
                if (!account.isLinked() || UserSettings.getInstance().getCurrentMailboxId() != account.getMailboxId())
                    inactive.add(account);
            }
            for (BoxCloudAccount account : inactive)
                accounts.remove(account.getUserId());
        }
    }

    /**
     * Writes the state and one line per account into buffer. The state is read before the lock is
     * taken.
     */
    @Override
    protected void dumpState(StringBuffer buffer)
    {
        buffer.append("  ");
        buffer.append("BoxCloudStorage");
        buffer.append(": state:");
        buffer.append(state.name());

        synchronized (lock)
        {
            if (!accounts.isEmpty())
            {
                buffer.append("; accounts:").append(accounts.size()).append("\n");
                for (BoxCloudAccount account : accounts.values())
                {
                    buffer.append("    ");
                    buffer.append(account.toString());
                    buffer.append("\n");
                }
                buffer.append("\n");
            }
            else
                buffer.append("; no accounts\n");
        }
    }

    @Override
    public StorageType getType()
    {
        return StorageType.Box;
    }

    @Override
    public int getState()
    {
        // Returns a fixed value; the state field is not consulted.
        return 20;
    }

    @Override
    public int getTitleResId()
    {
        return R.string.cloud_storage_box_display_name;
    }

    @Override
    public String getName()
    {
        return "BoxCloudStorage";
    }

    @Override
    public int getIconResId()
    {
        return R.drawable.icon_box;
    }

    @Override
    public int getLogoResId()
    {
        return R.drawable.cloud_storage_box_logo;
    }

    /**
     * Reads every row of the Box table into account objects without looking at the mailbox id,
     * which activate() filters afterwards. It returns an empty list when there is no context, the
     * query returns null, there are no rows, or the first row fails. A failure later on keeps the
     * rows read so far.
     */
    private List<BoxCloudAccount> loadAccountsFromDatabase()
    {
        ArrayList<BoxCloudAccount> result = new ArrayList<>();

        Context context = getContext();
        if (context != null)
        {
            ArrayList<Long> accountsToRemove = new ArrayList<>();
            Cursor cursor = null;
            try
            {
                ContentResolver contentResolver = context.getContentResolver();
                final String[] projection = {
                        BOX_ACCOUNT_AUTH_TOKEN,
                        BOX_ACCOUNT_EMAIL,
                        BOX_ACCOUNT_LOGIN_NAME,
                        BOX_ACCOUNT_USER_ID,
                        BOX_ACCOUNT_APP_KEY,
                        MAILBOX_ID,
                        BOX_ACCOUNT_EXPIRES,
                        BOX_ACCOUNT_REFRESH_TOKEN,
                        BOX_ACCOUNT_TOKEN_TYPE
                };
                final Uri uri = UriHelper.buildProviderUri(TABLE);
                // No selection is given, so rows for all mailboxes are returned.
                cursor = contentResolver.query(uri, projection, null, null, null);
                if (cursor == null)
                    return result;
                if (!cursor.moveToFirst())
                {
                    cursor.close();
                    return result;
                }
                do
                {
                    long userId = cursor.getLong(cursor.getColumnIndex(BOX_ACCOUNT_USER_ID));
                    String appKey = cursor.getString(cursor.getColumnIndex(BOX_ACCOUNT_APP_KEY));
                    // Rows saved under a different app key are queued for deletion and skipped.
                    // Inside a do-while, continue jumps to the moveToNext() condition, so the loop
                    // still advances.
                    if (!TextUtils.equals(appKey, BOX_CLIENT_ID))
                    {
                        Logger3.warn(LOG_TAG, "loadAccountsFormDataBase : userId:" + TextFormatUtils.maskLongLetters(userId) + " will be deleted due to another application key.");
                        accountsToRemove.add(userId);
                        continue;
                    }

                    String accessToken = cursor.getString(cursor.getColumnIndex(BOX_ACCOUNT_AUTH_TOKEN));
                    String expiresIn = cursor.getString(cursor.getColumnIndex(BOX_ACCOUNT_EXPIRES));
                    String tokenType = cursor.getString(cursor.getColumnIndex(BOX_ACCOUNT_TOKEN_TYPE));
                    String refreshToken = cursor.getString(cursor.getColumnIndex(BOX_ACCOUNT_REFRESH_TOKEN));

                    // Rebuilds the token from a map keyed by the OAuth field names; expires_in is
                    // kept as the string that was stored.
                    HashMap<String, Object> hashMap = new HashMap<>();
                    hashMap.put("access_token", accessToken);
                    hashMap.put("expires_in", expiresIn);
                    hashMap.put("token_type", tokenType);
                    hashMap.put("refresh_token", refreshToken);

                    BoxOAuthToken token = new BoxOAuthToken(hashMap);

                    String userLogin = cursor.getString(cursor.getColumnIndex(BOX_ACCOUNT_LOGIN_NAME));
                    String email = cursor.getString(cursor.getColumnIndex(BOX_ACCOUNT_EMAIL));
                    long mailboxId = cursor.getLong(cursor.getColumnIndex(MAILBOX_ID));

                    BoxCloudAccount account = new BoxCloudAccount(this, userId, token, userLogin, email, mailboxId);
                    result.add(account);
                }
                while (cursor.moveToNext());
                cursor.close();
            }
            catch (Throwable e)
            {
                Logger3.errorWithStack(LOG_TAG, "loadAccountsFormDataBase : " + e.toString(), e);
                if (cursor != null)
                    cursor.close();
            }

            // Queued rows are deleted after the cursor is closed. The delete matches the current
            // mailbox id, not the mailbox id of each row.
            final long mailboxId = UserSettings.getInstance().getCurrentMailboxId();
            for (Long userId : accountsToRemove)
                deleteAccountFromDatabase(userId, mailboxId);
        }
        return result;
    }

    /**
     * Deletes rows that match both the user id and the mailbox id, so the same Box user linked
     * under another mailbox is kept. Errors are logged and not passed on.
     */
    private void deleteAccountFromDatabase(long box_user_id, long mailboxId)
    {
        Context context = getContext();
        if (context != null)
        {
            try
            {
                final Uri uri = UriHelper.buildProviderUri(TABLE);
                ContentResolver contentResolver = context.getContentResolver();
                final String[] whereArgs = {String.valueOf(box_user_id), String.valueOf(mailboxId)};
                final String where = BOX_ACCOUNT_USER_ID + " = ? AND " + MAILBOX_ID + " = ?";
                int res = contentResolver.delete(uri, where, whereArgs);
                Logger3.debug(LOG_TAG, "deleteAccountFromDataBase(" + TextFormatUtils.maskLongLetters(box_user_id) + ") : number of deleted items is " + res);
            }
            catch (Throwable e)
            {
                Logger3.debugWithException(LOG_TAG, "deleteAccountFromDataBase: error: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Rewrites the app key, the token fields when a token is present, the login and the email of
     * the row matching the user id. The where clause has no mailbox id, so every row for that user
     * is changed, and any count other than one is logged as a warning.
     */
    private void updateAccountInDatabase(BoxCloudAccount account)
    {
        if (account != null)
        {
            Context context = getContext();
            if (context != null)
            {
                try
                {
                    ContentResolver contentResolver = context.getContentResolver();
                    ContentValues values = new ContentValues(7);
                    values.put(BOX_ACCOUNT_APP_KEY, BOX_CLIENT_ID);

                    BoxOAuthToken token = account.getToken();
                    if (token != null)
                    {
                        putNullableValue(values, BOX_ACCOUNT_AUTH_TOKEN, token.getAccessToken());
                        // The expiry is stored as text built by string concatenation, so a null
                        // value becomes the text "null" and not SQL NULL.
                        putNullableValue(values, BOX_ACCOUNT_EXPIRES, "" + token.getExpiresIn());
                        putNullableValue(values, BOX_ACCOUNT_REFRESH_TOKEN, token.getRefreshToken());
                        putNullableValue(values, BOX_ACCOUNT_TOKEN_TYPE, token.getTokenType());
                    }
                    putNullableValue(values, BOX_ACCOUNT_LOGIN_NAME, account.getUserLogin());
                    putNullableValue(values, BOX_ACCOUNT_EMAIL, account.getEmail());

                    int res = contentResolver.update(UriHelper.buildProviderUri(TABLE), values,
                            BOX_ACCOUNT_USER_ID + " = ?", new String[]{"" + account.getUserId()});
                    if (res != 1)
                        Logger3.warn(LOG_TAG, "addAccoutToDataBase: error: userId:" + TextFormatUtils.maskLongLetters(account.getUserId()) + " : updated rows : " + res);
                }
                catch (Throwable e)
                {
                    Logger3.debugWithException(LOG_TAG, "addAccoutToDataBase: error: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Inserts a new row under the current mailbox id with the app key, which
     * loadAccountsFromDatabase later checks. Insert failures are logged and swallowed, so the
     * in-memory account can exist without a row.
     */
    private void insertAccountIntoDatabase(BoxCloudAccount account)
    {
        if (account != null)
        {
            Context context = getContext();
            if (context != null)
            {
                try
                {
                    ContentResolver contentResolver = context.getContentResolver();
                    ContentValues values = new ContentValues(6);
                    values.put(MAILBOX_ID, UserSettings.getInstance().getCurrentMailboxId());
                    values.put(BOX_ACCOUNT_USER_ID, account.getUserId());
                    values.put(BOX_ACCOUNT_APP_KEY, BOX_CLIENT_ID);
                    putNullableValue(values, BOX_ACCOUNT_LOGIN_NAME, account.getUserLogin());
                    putNullableValue(values, BOX_ACCOUNT_EMAIL, account.getUserEmail());

                    BoxOAuthToken token = account.getToken();
                    if (token != null)
                    {
                        putNullableValue(values, BOX_ACCOUNT_AUTH_TOKEN, token.getAccessToken());
                        putNullableValue(values, BOX_ACCOUNT_EXPIRES, "" + token.getExpiresIn());
                        putNullableValue(values, BOX_ACCOUNT_REFRESH_TOKEN, token.getRefreshToken());
                        putNullableValue(values, BOX_ACCOUNT_TOKEN_TYPE, token.getTokenType());
                    }
                    contentResolver.insert(UriHelper.buildProviderUri(TABLE), values);
                }
                catch (Throwable e)
                {
                    Logger3.debugWithException(LOG_TAG, "addAccoutToDataBase: error: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * A null value is written as an explicit SQL NULL; putting it with put() would not compile
     * unambiguously.
     */
    private void putNullableValue(ContentValues values, String key, String val)
    {
        if (val == null)
            values.putNull(key);
        else
            values.put(key, val);
    }

    /**
     * Returning false limits this storage to one linked account.
     */
    @Override
    public boolean isEnabled()
    {
        return false;
    }

    /**
     * TextUtils.equals accepts null, so a null resultStr, like any text other than "active", gives
     * PROVIDER_ERROR.
     */
    private static CloudStorageResult parseStatus(String resultStr)
    {
        if (TextUtils.equals(resultStr, "active"))
            return CloudStorageResult.OK;
        return CloudStorageResult.PROVIDER_ERROR;
    }
}
