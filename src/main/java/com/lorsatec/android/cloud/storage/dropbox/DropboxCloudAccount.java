/*
 * Represents one Dropbox user for the cloud-storage layer and holds the identity fields that
 * account and file IDs resolve against. Instances come in two kinds. Linked ones are built from a
 * Dropbox Account or from stored fields. Unlinked ones are built from just an id and a name, and
 * updateAccount refreshes any instance and marks it linked again. Unlinking through
 * unlink(listener) or requestUnlink goes to the owning DropboxCloudStorage, while markUnlinked
 * only clears the local flag. DropboxAccountID is the parcelable handle that resolves back to a
 * live account through the CloudStorageManager singleton.
 */
package com.lorsatec.android.cloud.storage.dropbox;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dropbox.core.v2.users.Account;
import com.lorsatec.android.cloud.storage.CloudAccount;
import com.lorsatec.android.cloud.storage.CloudFile;
import com.lorsatec.android.cloud.storage.CloudOperation;
import com.lorsatec.android.cloud.storage.CloudStorage;
import com.lorsatec.android.cloud.storage.CloudStorageResult;
import com.lorsatec.android.cloud.storage.impl.CloudStorageManager;
import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.AppLogger;
import com.ixlevan.android.utils.ui.TextFormatUtils;

public class DropboxCloudAccount implements CloudAccount
{
   private String userId;
   private DropboxCloudStorage storage;
   /**
    * Rebuilt whenever userId changes, so it always wraps the current userId.
    */
   private DropboxAccountID accountId;
   private String displayName;
   /**
    * Null for accounts built from an id and name or from stored fields, until updateAccount fills
    * it.
    */
   private Account account;
   /**
    * Stays 0 for accounts built by the id-and-name constructor.
    */
   private long timestamp;
   private String email;
   private String photoUrl;
   /**
    * Read by isLinked; set true by the two linking constructors and updateAccount, and false by
    * markUnlinked.
    */
   boolean linked;

   /**
    * Linked account built from a live Dropbox Account; the display name comes from its name
    * object, and email and photoUrl stay null.
    */
   DropboxCloudAccount(DropboxCloudStorage storage, Account account, long timeStamp)
   {
      this.storage = storage;
      this.linked = true;
      this.userId = account.getAccountId();
      this.accountId = new DropboxAccountID(this.userId);
      this.displayName = account.getName().getDisplayName();
      this.timestamp = timeStamp;
      this.account = account;
      if(SharedState.debugEnabled) {
         AppLogger.verbose("[RC]DropboxCloudAccount", "Created : " + this.toString());
      }
   }

   /**
    * Unlinked account with no Account, email, photo or timestamp; DropboxCloudFileID builds one
    * when a parcelled file's account id is not found in the storage.
    */
   DropboxCloudAccount(DropboxCloudStorage storage, String accountId, String displayName) {
      this.storage = storage;
      this.linked = false;
      this.userId = accountId;
      this.accountId = new DropboxAccountID(this.userId);
      this.displayName = displayName;
      if(SharedState.debugEnabled) {
         AppLogger.verbose("[RC]DropboxCloudAccount", "  Created : " + this.toString());
      }
   }

   /**
    * Linked account rebuilt from stored fields without a Dropbox Account object, so account stays
    * null until updateAccount runs.
    */
   DropboxCloudAccount(DropboxCloudStorage storage, String accountId, String email, String photoUrl, String displayName, long timeStamp)
   {
      this.email = email;
      this.photoUrl = photoUrl;
      this.storage = storage;
      this.linked = true;
      this.userId = accountId;
      this.accountId = new DropboxAccountID(this.userId);
      this.displayName = displayName;
      this.timestamp = timeStamp;
      if(SharedState.debugEnabled) {
         AppLogger.verbose("[RC]DropboxCloudAccount", "  Created : " + this.toString());
      }
   }

   /**
    * Always marks the account linked. Returns true if the Account, user id or display name
    * changed. accountId is rebuilt when userId changes.
    */
   boolean updateAccount(Account account)
   {
      boolean bUpdated = false;
      this.linked = true;
      // The argument must be non-null because it is dereferenced below. Example: on the first call
      // after the stored-fields constructor, this.account is null, so the Account is stored and
      // true is returned even when id and name already match.
      if(this.account == null || !this.account.equals(account))
      {
         this.account = account;
         bUpdated = true;
      }

      if(!TextUtils.equals(this.userId, account.getAccountId()))
      {
         this.userId = account.getAccountId();
         this.accountId = new DropboxAccountID(this.userId);
         bUpdated = true;
      }

      if(!TextUtils.equals(this.displayName, account.getName().getDisplayName()))
      {
         this.displayName = account.getName().getDisplayName();
         bUpdated = true;
      }

      return bUpdated;
   }

   @Override
   public CloudOperation getTree(CloudFile treeFile, CloudFile.TreeListener treeListener)
   {
      // A null treeFile is accepted and passed through as is; a null listener or a file that is
      // not a DropboxCloudFile throws IllegalArgumentException.
      if(treeListener != null && (treeFile == null || treeFile instanceof DropboxCloudFile))
      {
         if(this.storage == null)
         {
            throw new IllegalArgumentException("[RC]DropboxCloudAccount : getTree() : forbidden operation");
         }
         else
         {
            // Runs before the operation is created, so the storage's thread check applies to every
            // tree request.
            this.storage.checkUiThread();
            // The operation is started before it is returned, so the caller gets a handle it can
            // cancel.
            DropboxGetTreeCloudOperation op = new DropboxGetTreeCloudOperation(this, (DropboxCloudFile)treeFile, treeListener);
            op.execute();
            return op;
         }
      }
      else
      {
         throw new IllegalArgumentException("[RC]DropboxCloudAccount : getTree() : invalid listener");
      }
   }

   String getDisplayName()
   {
      return this.displayName;
   }

   String getSavedEmail()
   {
      return email;
   }

   String getPhotoUrl()
   {
      return photoUrl;
   }

   @Override
   public String toString()
   {
      return "DropboxAccount(userId:" + this.userId + ";name:" + this.displayName + ")";
   }

   String getUserId()
   {
      return this.userId;
   }

   @Override
   public CloudStorage getStorage()
   {
      return this.storage;
   }

   DropboxCloudStorage getDropboxStorage()
   {
      return this.storage;
   }

   @Override
   public boolean isLinked()
   {
      return this.linked;
   }

   @Override
   public CloudStorageResult unlink(AccountResultListener unlinkListener)
   {
      boolean result = false;
      // Returns OK only when a storage exists, the account is linked and storage.unlinkAccount
      // returns true; every other case reports NOT_LINKED. The listener argument is not called
      // here.
      if(this.storage != null && this.linked)
      {
         result = this.storage.unlinkAccount(this);
      }

      return result?CloudStorageResult.OK:CloudStorageResult.NOT_LINKED;
   }

   void requestUnlink()
   {
      // Same storage call as unlink(listener), but without the linked check and with the result
      // discarded.
      if(this.storage != null)
      {
         this.storage.unlinkAccount(this);
      }

   }

   void unlink()
   {
      // Only clears the local flag; unlike requestUnlink it never reaches the storage.
      this.markUnlinked();
   }

   void markUnlinked()
   {
      this.linked = false;
   }

   @Override
   public String getUserName() {
      return this.displayName;
   }

   @Override
   public String getEmail() {
      // Always null; the stored address is available only through getSavedEmail.
      return null;
   }

   @Override
   public ID getAccountId() {
      return this.accountId;
   }

   public long getTimestamp()
   {
      return this.timestamp;
   }

   public static class DropboxAccountID implements CloudAccount.ID
   {
      /**
       * Delegates to helpers that rebuild an ID from its single parcelled string.
       */
      public static final Parcelable.Creator<DropboxAccountID> CREATOR = new Parcelable.Creator() {
         @Override
         public DropboxAccountID createFromParcel(Parcel in) {
            return readAccountId(in);
         }

         @Override
         public DropboxAccountID[] newArray(int size) {
            return newAccountIdArray(size);
         }

         public DropboxAccountID readAccountId(Parcel in) {
            return new DropboxAccountID(in);
         }

         public DropboxAccountID[] newAccountIdArray(int size) {
            return new DropboxAccountID[size];
         }
      };
      private String accountId;

      public DropboxAccountID(String accountId) {
         this.accountId = accountId;
      }

      /**
       * Reads the one string that writeToParcel writes, so both sides must stay in step.
       */
      public DropboxAccountID(Parcel in) {
         this.accountId = in.readString();
      }

      @Override
      public int describeContents() {
         return 0;
      }

      @Override
      public void writeToParcel(Parcel dest, int flags) {
         dest.writeString(this.accountId);
      }

      @Override
      public CloudAccount getAccount() {
         DropboxCloudAccount account = null;

         try {
            // The lookup runs again on every call; any exception from it is logged with the id
            // masked and yields null.
            DropboxCloudStorage storage = (DropboxCloudStorage)CloudStorageManager.getInstance().getStorage(CloudStorage.StorageType.Dropbox);
            account = storage.findAccount(this.accountId);
         } catch (Throwable t) {
            AppLogger.debugWithException("[RC]DropboxCloudAccount", "DropboxAccountID.getAccount(" + TextFormatUtils.maskLetters(this.accountId) + "):error:" + t.toString(), t);
         }

         return account;
      }
   }
}
