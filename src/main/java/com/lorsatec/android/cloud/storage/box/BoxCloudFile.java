/*
 * Holds the fixed metadata of one Box file or folder and the BoxCloudAccount it belongs to, and
 * starts downloads through a Box download operation. BoxCloudFileID is the parcelable handle. It
 * either wraps an existing file or rebuilds a new one from a parcel. A rebuilt file is attached to
 * the account the Box storage knows for the parceled user id, or to an unlinked placeholder
 * account when none is found.
 */
package com.lorsatec.android.cloud.storage.box;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lorsatec.android.cloud.storage.CloudAccount;
import com.lorsatec.android.cloud.storage.CloudFile;
import com.lorsatec.android.cloud.storage.CloudOperation;
import com.lorsatec.android.cloud.storage.CloudStorage;
import com.lorsatec.android.cloud.storage.impl.CloudStorageManager;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.utils.ui.TextFormatUtils;

import java.io.File;

/** Represents a Box cloud file. Stores all not-variable information about cloud file  **/
public class BoxCloudFile implements CloudFile {

    //region Private implementation

    String name;
    /**
     * Fields are package-private so the parcel constructor of BoxCloudFileID can fill them
     * directly.
     */
    String extension;
    String mimeType;
    BoxCloudAccount account;
    boolean folder;
    long size;
    long modifiedTime;
    long boxId;
    int state;
    private BoxCloudFileID fileId;

    //endregion

    //region Construction and initialization

    public BoxCloudFile() {

        state = 0;
    }

    //endregion

    //region Special properties

    /**
     * Returns true if it is a folder, false otherwise
     */
    public boolean isFolder() {
        return folder;
    }

    /** Gets the file or folder name **/
    @Override
    public String getName() {
        return name;
    }

    /** Gets the account the entry belongs to **/
    @Override
    public CloudAccount getAccount() {
        return account;
    }

    @Override
    public CloudFile.ID getFileId() {
        // The handle is created on first request and cached, so repeated calls return the same
        // BoxCloudFileID wrapping this instance.
        if (fileId == null) {
            fileId = new BoxCloudFileID(this);
        }

        return fileId;
    }

    @Override
    public long getSize() {
        return size;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    @Override
    public String getExtension() {
        return extension;
    }

    @Override
    public String toString() {
        // Yields text such as BoxCloudFile: file; boxid:7; name:a; ext:"txt";
        // account_linked:"true"; and skips an empty name, extension or MIME type.
        StringBuffer result = new StringBuffer("BoxCloudFile");
        result.append(":");
        if (folder)
            result.append(" folder;");
        else
            result.append(" file;");
        result.append(" boxid:").append(boxId).append(";");

        if (!TextUtils.isEmpty(name))
            result.append(" name:").append(name).append(";");

        if (!TextUtils.isEmpty(extension))
            result.append(" ext:\"").append(extension).append("\";");

        if (!TextUtils.isEmpty(mimeType))
            result.append(" mime:\"").append(mimeType).append("\";");

        if (account == null)
            result.append(" account:null");
        else
            result.append(" account_linked:\"").append(account.isLinked()).append("\";");

        return result.toString();
    }

    //endregion

    //region Operations

    @Override
    public  CloudOperation download(File file, CloudFile.FileTransferListener listener) {
        // Both arguments are required, otherwise IllegalArgumentException is thrown. execute()
        // starts the download before the operation is returned.
        if (listener == null || file == null)
            throw new IllegalArgumentException("BoxCloudFile : download() : invalid parameters");

        BoxDownloadCloudOperation download = new BoxDownloadCloudOperation(this, file, listener);
        download.execute();
        return download;
    }

    //endregion

    //region CloudFile.ID protocol implementation

    /**
     * Represents the handle for file entry. Contains file id, name, extension and account id.
     */
    public static class BoxCloudFileID implements CloudFile.ID {

        private BoxCloudFile file;

        public BoxCloudFileID(BoxCloudFile boxFile) {
            file = boxFile;
        }

        /**
         * Fields are read in the exact order writeToParcel writes them; modifiedTime and state are
         * not carried, so the rebuilt file, always a new object, reports a modified time of 0.
         */
        public BoxCloudFileID(Parcel parcel) {
            file = new BoxCloudFile();
            file.boxId = parcel.readLong();
            file.extension = parcel.readString();
            file.folder = (parcel.readInt() != 0);
            file.mimeType = parcel.readString();
            file.name = parcel.readString();
            file.size = parcel.readLong();

            // The account's user id, login and email follow the file fields and are used to find
            // or recreate the owning account.
            long userId = parcel.readLong();
            String userName = parcel.readString();
            String email = parcel.readString();

            // A live account from the Box storage is preferred; only when the lookup yields null
            // is an unlinked placeholder built from the parceled values.
            file.account = findAccount(userId);
            if (file.account == null) {
                BoxCloudStorage boxCloudStorage = null;
                try {
                    // A failed storage lookup leaves the storage null, giving an account whose
                    // getTree throws.
                    boxCloudStorage = (BoxCloudStorage) CloudStorageManager.getInstance().getStorage(CloudStorage.StorageType.Box);
                } catch (Throwable ex) {
                }

                file.account = new BoxCloudAccount(boxCloudStorage, userId, userName, email);
            }
        }

        //region Parcelable effect

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes the file's metadata followed by its account's id, login and email; the file
            // must have a non-null account or this throws NullPointerException.
            dest.writeLong(file.boxId);
            dest.writeString(file.extension);
            dest.writeInt(file.folder ? 1 : 0);
            dest.writeString(file.mimeType);
            dest.writeString(file.name);
            dest.writeLong(file.size);

            dest.writeLong(file.account.getUserId());
            dest.writeString(file.account.getUserLogin());
            dest.writeString(file.account.getUserEmail());
        }

        public static final Parcelable.Creator<BoxCloudFileID> CREATOR = new Parcelable.Creator<BoxCloudFileID>() {

            @Override
            public BoxCloudFileID createFromParcel(Parcel source) {
                return new BoxCloudFileID(source);
            }

            @Override
            public BoxCloudFileID[] newArray(int size) {
                return new BoxCloudFileID[size];
            }
        };
        //endregion

        @Override
        public CloudFile getFile() {
            // Returns the wrapped file, which for a parcel-built handle is the rebuilt copy rather
            // than the instance that was written.
            return file;
        }

        //region Account 

        private BoxCloudAccount findAccount(long userId) {
            // Any failure, such as the manager returning no Box storage, is logged with the user
            // id masked and gives null, which makes the parcel constructor fall back to a
            // placeholder account.
            BoxCloudAccount account = null;

            try {
                BoxCloudStorage storage = (BoxCloudStorage) CloudStorageManager.getInstance().getStorage(CloudStorage.StorageType.Box);
                account = storage.findAccount(userId);
            } catch (Throwable ex) {
                Logger3.debugWithException("BoxCloudFile", "BoxCloudFileID.getAccount(" + TextFormatUtils.maskLongLetters(userId) + "):error:" + ex.toString(), ex);
            }

            return account;
        }
        //endregion
    }

    //endregion
}
