/*
 * Holds the metadata of one Dropbox file or folder and starts downloads for it. Fields are
 * package-visible and set directly, since only the implicit constructor exists. DropboxCloudFileID
 * wraps a file so it can cross a Parcel. It writes the path, type, name, size and the owning
 * account's id and name. On reading it builds a new DropboxCloudFile and reattaches the account
 * held by the storage, or an unlinked account built from the parcelled id and name.
 */
package com.lorsatec.android.cloud.storage.dropbox;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lorsatec.android.cloud.storage.CloudAccount;
import com.lorsatec.android.cloud.storage.CloudFile;
import com.lorsatec.android.cloud.storage.CloudOperation;
import com.lorsatec.android.cloud.storage.CloudStorage;
import com.lorsatec.android.cloud.storage.impl.CloudStorageManager;
import com.lorsatec.android.logging.AppLogger;
import com.ixlevan.android.utils.ui.TextFormatUtils;

import java.io.File;

public class DropboxCloudFile implements CloudFile
{
   String path;
   String name;
   String extension;
   long size;
   long modifiedTime;
   boolean folder;
   String mimeType;
   DropboxCloudAccount account;
   /**
    * Created lazily by getFileId and cached; it holds a reference to this same object.
    */
   DropboxCloudFileID fileId;

   @Override
   public boolean isFolder()
   {
      return this.folder;
   }

   @Override
   public String getName()
   {
      return this.name;
   }

   @Override
   public CloudAccount getAccount()
   {
      return this.account;
   }

   @Override
   public ID getFileId()
   {
      // Example: two getFileId calls on one file return the same ID instance.
      if(this.fileId == null)
      {
         this.fileId = new DropboxCloudFileID(this);
      }

      return this.fileId;
   }

   @Override
   public long getSize()
   {
      return this.size;
   }

   @Override
   public long getModifiedTime()
   {
      return this.modifiedTime;
   }

   @Override
   public String getExtension()
   {
      return this.extension;
   }

   @Override
   public CloudOperation download(File file, FileTransferListener listener)
   {
      // Both arguments are required; the operation is started before it is returned.
      if(listener != null && file != null)
      {
         DropboxDownloadCloudOperation op = new DropboxDownloadCloudOperation(this, file, listener);
         op.execute();
         return op;
      }
      else
      {
         throw new IllegalArgumentException("DropboxCloudFile : download() : invalid parameters");
      }
   }

   @Override
   public String toString()
   {
      StringBuffer sb = new StringBuffer("DropboxCloudFile");
      sb.append(":");
      if(this.folder)
      {
         sb.append(" folder;");
      }
      else
      {
         sb.append(" file;");
      }

      if(!TextUtils.isEmpty(this.name))
      {
         sb.append(" name:").append(this.name).append(";");
      }

      if(!TextUtils.isEmpty(this.extension))
      {
         sb.append(" ext:\"").append(this.extension).append("\";");
      }

      if(!TextUtils.isEmpty(this.mimeType))
      {
         sb.append(" mime:\"").append(this.mimeType).append("\";");
      }

      // Size is always printed, even when 0; modifiedTime is never included.
      sb.append(" size:\"").append(this.size).append("\";");
      if(this.account == null)
      {
         sb.append(" account:null");
      }
      else
      {
         // Only the account's linked flag is printed, not its identity.
         sb.append(" account_linked:\"").append(this.account.isLinked()).append("\";");
      }

      sb.append(" path:").append(this.path).append(";");
      return sb.toString();
   }

   public static class DropboxCloudFileID implements ID
   {
      public static final Parcelable.Creator<DropboxCloudFileID> CREATOR = new Parcelable.Creator() {
         @Override
         public DropboxCloudFileID createFromParcel(Parcel in) {
            return readCloudFileId(in);
         }

         @Override
         public DropboxCloudFileID[] newArray(int size) {
            return newCloudFileIdArray(size);
         }

         public DropboxCloudFileID readCloudFileId(Parcel in) {
            return new DropboxCloudFileID(in);
         }

         public DropboxCloudFileID[] newCloudFileIdArray(int size) {
            return new DropboxCloudFileID[size];
         }
      };
      private DropboxCloudFile file;

      public DropboxCloudFileID(DropboxCloudFile file) {
         this.file = file;
      }

      /**
       * The field order must match writeToParcel exactly: path, extension, folder as int,
       * mimeType, name, size, user id, display name. modifiedTime is not parcelled, so a restored
       * file reports 0.
       */
      public DropboxCloudFileID(Parcel in) {
         this.file = new DropboxCloudFile();
         this.file.path = in.readString();
         this.file.extension = in.readString();
         // Any non-zero int reads as a folder; writeToParcel writes 1 or 0.
         this.file.folder = 0 != in.readInt();
         this.file.mimeType = in.readString();
         this.file.name = in.readString();
         this.file.size = in.readLong();
         String accountId = in.readString();
         String displayName = in.readString();
         // Prefers the account held by the storage, so the restored file shares its linked state.
         this.file.account = this.findAccount(accountId);
         if(this.file.account == null) {
            DropboxCloudStorage storage = null;

            try {
               // Failures are swallowed; the fallback account then gets a null storage, and its
               // getTree throws IllegalArgumentException.
               storage = (DropboxCloudStorage)CloudStorageManager.getInstance().getStorage(CloudStorage.StorageType.Dropbox);
            } catch (Throwable ignored) {
            }

            // fall back to an unlinked account built from the parcelled data
            this.file.account = new DropboxCloudAccount(storage, accountId, displayName);
         }

      }

      @Override
      public int describeContents() {
         return 0;
      }

      @Override
      public void writeToParcel(Parcel dest, int flags) {
         dest.writeString(this.file.path);
         dest.writeString(this.file.extension);
         dest.writeInt(this.file.folder?1:0);
         dest.writeString(this.file.mimeType);
         dest.writeString(this.file.name);
         dest.writeLong(this.file.size);
         // The file must have a non-null account; its user id and display name are the two strings
         // the reader uses to find or rebuild it.
         dest.writeString(this.file.account.getUserId());
         dest.writeString(this.file.account.getDisplayName());
      }

      /**
       * Same lookup as DropboxAccountID.getAccount: any exception is logged with the id masked and
       * null is returned.
       */
      private DropboxCloudAccount findAccount(String accountId) {
         DropboxCloudAccount account = null;

         try {
            DropboxCloudStorage storage = (DropboxCloudStorage)CloudStorageManager.getInstance().getStorage(CloudStorage.StorageType.Dropbox);
            account = storage.findAccount(accountId);
         } catch (Throwable t) {
            AppLogger.debugWithException("DropboxCloudFile", "DropboxCloudFileID.getAccount(" + TextFormatUtils.maskLetters(accountId) + "):error:" + t.toString(), t);
         }

         return account;
      }

      @Override
      public CloudFile getFile() {
         // For an ID read from a Parcel this is the rebuilt file, whose fileId field is null, so
         // its getFileId creates a fresh ID rather than returning this one.
         return this.file;
      }
   }
}
