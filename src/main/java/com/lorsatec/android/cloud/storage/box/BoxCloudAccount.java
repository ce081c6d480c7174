/*
 * Models one Box user as a CloudAccount, holding the login, user id, OAuth token and linked flag.
 * Tree loading goes to Box-specific operations and unlinking goes to the owning BoxCloudStorage.
 * Linked accounts are built from a token and Box user or from stored values, while unlinked
 * placeholders are built from a user id, name and email alone. updateCredentials refreshes an
 * account in place. BoxAccountID is the parcelable handle that resolves back to a live account
 * through the shared manager by user id.
 */
package com.lorsatec.android.cloud.storage.box;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.box.boxandroidlibv2.dao.BoxAndroidUser;
import com.box.boxjavalibv2.dao.BoxOAuthToken;
import com.lorsatec.android.cloud.storage.CloudAccount;
import com.lorsatec.android.cloud.storage.CloudFile;
import com.lorsatec.android.cloud.storage.CloudOperation;
import com.lorsatec.android.cloud.storage.CloudStorage;
import com.lorsatec.android.cloud.storage.CloudStorageResult;
import com.lorsatec.android.cloud.storage.impl.CloudStorageManager;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.utils.ui.TextFormatUtils;

/**
 * Box cloud account implementation
 */

public class BoxCloudAccount implements CloudAccount {

    //region Private implementation
    private String userName;
    private String email;
    private BoxAccountID accountId;
    private boolean linked;
    private BoxCloudStorage storage;
    private long userId;
    private BoxOAuthToken token;
    private long refreshTime;
    //endregion

    //region Construction and initialization

    BoxCloudAccount(BoxCloudStorage storage, long userId, String userName, String email) {
        // Builds an account that stays unlinked, with no token and a refresh time of 0;
        // BoxCloudFileID uses it when a parceled user id matches no known account.
        this.userName = userName;
        this.email = email;
        this.storage = storage;
        this.userId = userId;
        this.accountId = new BoxAccountID(this.userId);
    }

    /**
     * Both user name and email take the Box login; the user id comes from Long.parseLong on the
     * Box id string, so a non-numeric id throws NumberFormatException.
     */
    BoxCloudAccount(BoxCloudStorage storage, BoxOAuthToken token, BoxAndroidUser user, long refreshTime) {
        this.storage = storage;
        linked = true;
        userName = user.getLogin();
        email = user.getLogin();
        this.storage = storage;
        linked = true;

        this.userId = Long.parseLong(user.getId());
        this.accountId = new BoxAccountID(userId);
        this.refreshTime = refreshTime;
        this.token = token;
        if (com.lorsatec.android.config.SharedState.debugEnabled)
            Logger3.verbose("[RC]BoxCloudAccount", "Created : " + toString());
    }

    /**
     * Rebuilds a linked account from already known values, keeping the given token and refresh
     * time as they are.
     */
    BoxCloudAccount(BoxCloudStorage storage, long userId, BoxOAuthToken token, String userName, String email, long refreshTime) {
        this.userName = userName;
        this.email = email;
        this.storage = storage;
        // This is linked account
        linked = true;
        this.userId = userId;
        this.accountId = new BoxAccountID(userId);
        this.token = token;
        this.refreshTime = refreshTime;
        if (com.lorsatec.android.config.SharedState.debugEnabled)
            Logger3.verbose("[RC]BoxCloudAccount", "  Created : " + toString());
    }

    /** Updates credentials; returns true if anything changed **/
    boolean updateCredentials(BoxAndroidUser user, BoxOAuthToken token) {

        // Each check sets changed, so the result is true if any of name, email, token or linked
        // flag differed; for example an unlinked account given the same login and token still
        // returns true after being marked linked.
        boolean changed = false;

        if (!TextUtils.equals(userName, user.getLogin())) {
            userName = user.getLogin();
            changed = true;
        }

        if (!TextUtils.equals(email, user.getLogin())) {
            email = user.getLogin();
            changed = true;
        }

        // The token is replaced when none is held, even by null, or when a non-null new token
        // carries a different access token; a null new token never clears an existing one.
        if (this.token == null || (token != null && !TextUtils.equals(this.token.getAccessToken(), token.getAccessToken()))) {
            this.token = token;
            changed = true;
        }

        if (!linked) {
            linked = true;
            changed = true;
        }

        return changed;
    }

    //endregion

    //region Special properties

    String getUserLogin() {

        return userName;
    }

    String getUserEmail() {

        return email;
    }

    public long getMailboxId() {
        return refreshTime;
    }

    BoxOAuthToken getToken() {
        return token;
    }

    @Override
    public String toString() {
        // Produces text of the form BoxAccount(userId:42;name:...;email:...).
        StringBuffer stringBuffer = new StringBuffer("BoxAccount(");
        stringBuffer.append("userId:").append(this.userId);
        stringBuffer.append(";");
        stringBuffer.append("name:").append(this.userName);
        stringBuffer.append(";");
        stringBuffer.append("email:").append(this.email);
        stringBuffer.append(")");
        return stringBuffer.toString();
    }

    //endregion

    //region CloudAccount protocol implementation

    @Override
    public CloudOperation getTree(CloudFile folder, CloudFile.TreeListener listener) {
        // A null folder is allowed and passed on as null; a non-null folder must be a
        // BoxCloudFile, and a missing listener or storage throws IllegalArgumentException instead
        // of returning a result.
        if (listener == null || (folder != null && !(folder instanceof BoxCloudFile)))
            throw new IllegalArgumentException("[RC]BoxCloudAccount : getTree() : invalid listener");
        if (this.storage == null)
            throw new IllegalArgumentException("[RC]BoxCloudAccount : getTree() : forbidden operation");

        // The storage is prepared before the operation is built; execute() starts it before it is
        // returned, as the CloudOperation contract requires.
        this.storage.checkUiThread();
        BoxGetTreeCloudOperation operation = new BoxGetTreeCloudOperation((BoxCloudFile) folder, listener, this);
        operation.execute();
        return operation;
    }

    long getUserId() {
        return userId;
    }

    @Override
    public CloudStorage getStorage() {
        return storage;
    }


    public BoxCloudStorage getBoxStorage() {
        return storage;
    }


    @Override
    public boolean isLinked() {
        return linked;
    }

    BoxUnlinkingOperation unlinkOperation;

    @Override
    public CloudStorageResult unlink(AccountResultListener listener) {
        // Reports NOT_LINKED without calling anything when no storage is set or the account is
        // unlinked; otherwise the storage produces the result and receives the listener.
        if (storage == null || !linked)
            return CloudStorageResult.NOT_LINKED;
        else
            return storage.unlinkAccount(this, listener);
    }

    void markUnlinked() {
        linked = false;
    }

    /**
     * Hands this account to the storage's onAccountUnlinked; does nothing for an account built
     * without a storage.
     */
    void removeFromStorage() {
        if (this.storage != null)
            this.storage.onAccountUnlinked(this);
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public ID getAccountId() {
        return accountId;
    }

    /** Represent the handle for account. Contains userId. */
    public static class BoxAccountID implements CloudAccount.ID {

        private long userId;

        public BoxAccountID(long userId) {
            this.userId = userId;
        }

        public BoxAccountID(Parcel parcel) {
            this.userId = parcel.readLong();
        }

        //region Parcelable effect

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the user id is parceled, so the handle restores to whatever account the storage
            // holds for that id at read time.
            dest.writeLong(userId);
        }

        public static final Parcelable.Creator<BoxAccountID> CREATOR = new Parcelable.Creator<BoxAccountID>() {

            @Override
            public BoxAccountID createFromParcel(Parcel source) {
                return new BoxAccountID(source);
            }

            @Override
            public BoxAccountID[] newArray(int size) {
                return new BoxAccountID[size];
            }
        };
        //endregion

        //region ID protocol implementation

        @Override
        public CloudAccount getAccount() {
            // Asks the shared manager's Box storage for the account with this user id; any
            // failure, including a missing storage or a wrong storage type, is logged with the id
            // masked and yields null.
            BoxCloudAccount account = null;

            try {
                BoxCloudStorage storage = (BoxCloudStorage) CloudStorageManager.getInstance().getStorage(CloudStorage.StorageType.Box);
                account = storage.findAccount(userId);
            } catch (Throwable ex) {
                Logger3.debugWithException("[RC]BoxCloudAccount", "BoxAccountID.getAccount(" + TextFormatUtils.maskLongLetters(userId) + "):error:" + ex.toString(), ex);
            }

            return account;
        }
        //endregion
    }

    //endregion
}
