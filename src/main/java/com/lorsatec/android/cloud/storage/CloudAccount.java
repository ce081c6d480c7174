package com.lorsatec.android.cloud.storage;

import android.os.Parcelable;

/**
 * Accounts are addressed by their ID handle, which can be parcelled and resolved back to the live
 * account later.
 */
public interface CloudAccount {

    // Public interface

    /** Gets cloud account user name **/
    String getUserName();

    /** Gets cloud account user email **/
    String getEmail();

    /** Gets the parent cloud storage instance **/
    CloudStorage getStorage();

    /** Gets the permanent handle of this account **/
    ID getAccountId();

    /** Check if the cloud account is linked **/
    boolean isLinked();

    /** Gets the content of the given folder asynchronously **/
    CloudOperation getTree(CloudFile folder, CloudFile.TreeListener listener);

    /**
     * Unlinks the current account from the storage asynchronously.
     * Returns `CloudStorageResult::NOT_LINKED` if the account is not linked.
     */
    CloudStorageResult unlink(AccountResultListener listener);

    // Nested types

    /** Represents parcelable handles for cloud accounts. */
    interface ID extends Parcelable {
        /**
         * Resolves the handle to the current account object; the Box handle returns null when no
         * matching account is found.
         */
        CloudAccount getAccount();
    }

    /** Represents an operation result of an linking / unlinking process */
    interface AccountResultListener {
        /**
         * Receives the outcome of an unlink() call that did not return early with NOT_LINKED.
         */
        void onResult(CloudAccount account, CloudStorageResult result);
    }
}
