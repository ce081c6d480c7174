package com.lorsatec.android.cloud.storage;

import android.os.Parcelable;

import java.io.File;
import java.util.List;

/** Represents a cloud file or folder. **/
public interface CloudFile {

    // Public interface

    /** Checks if the entity is a folder or a file. Returns true if it a folder, false otherwise **/
    boolean isFolder();

    /** Gets the file or folder name **/
    String getName();

    /** Gets the account the entry belongs to **/
    CloudAccount getAccount();

    /** Gets immutable file identifier **/
    CloudFile.ID getFileId();

    /** Gets the file size **/
    long getSize();

    /** Gets the file modification time **/
    long getModifiedTime();

    /** Gets the file extension **/
    String getExtension();

    /**
     * Downloads the file to the given local file asynchronously.
     */
    CloudOperation download(File file, FileTransferListener listener);


    // Nested types

    public interface TreeListener {
        /**
         * Reports the outcome of getTree for the requested folder together with its entries.
         */
        void onTreeLoaded(CloudAccount account, CloudStorageResult result, CloudFile folder, List<CloudFile> subTree);
    }

    /**
     * Parcelable handle for a file; the Box handle carries enough fields to rebuild the file after
     * unparcelling.
     */
    public interface ID extends Parcelable {
        /**
         * Returns the file the handle wraps or rebuilt from its parcel.
         */
        CloudFile getFile();
    }

    /**
     * Represents file downloading operations contract.
     */
    public interface FileTransferListener {
        // Progress
        /** Is called when progress is changed. */
        void onProgress(CloudFile entry, File localFile, int progress);

        /** Is called when the operation is finished. */
        void onComplete(CloudFile entry, File localFile, CloudStorageResult result);
    }
}
