/*
 * The flow runs from execute to DropboxGetTreeTask and then to TreeListener. execute checks that
 * the account is linked and starts the task with the shared Dropbox client. The task pages through
 * listFolder and listFolderContinue and converts each metadata entry into a DropboxCloudFile with
 * its name, extension, MIME type, size and modification time. onPostExecute hands the result to
 * onTaskCompletion, which may ask the account to unlink and then reports once. Like the download
 * operation, it uses active and cancelled flags so that a cancelled or already completed listing
 * reports nothing more.
 */
package com.lorsatec.android.cloud.storage.dropbox;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.dropbox.core.DbxException;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.ServerException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.lorsatec.android.cloud.storage.CloudFile;
import com.lorsatec.android.cloud.storage.CloudOperation;
import com.lorsatec.android.cloud.storage.CloudStorageResult;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.cloud.storage.ui.dropbox.DropboxClientFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists the entries of one Dropbox folder, following every page of the listing, and reports them once
 * through TreeListener. It does not descend into subfolders.
 */
public class DropboxGetTreeCloudOperation implements CloudOperation {
    private boolean active = true;
    private boolean cancelled = false;
    private CloudFile.TreeListener callback;
    private DropboxCloudFile folder;
    private DropboxCloudAccount account;
    DropboxGetTreeTask treeTask;
    private Handler handler;

    DropboxGetTreeCloudOperation(DropboxCloudAccount account, DropboxCloudFile folder, CloudFile.TreeListener callback) {
        this.account = account;
        this.folder = folder;
        this.callback = callback;

        // The account must be non-null here, because its storage supplies the handler used for
        // posted completions.
        this.handler = this.account.getDropboxStorage().getHandler();

        // no folder given: start from the Dropbox root
        if (folder == null && this.folder == null) {
            // An empty path is the Dropbox API's name for the root folder. This synthetic entry
            // also serves as the folder passed back to onTreeLoaded.
            this.folder = new DropboxCloudFile();
            this.folder.path = "";
            this.folder.folder = true;
            this.folder.account = this.account;
            this.folder.name = "Dropbox";
            this.folder.extension = "";
            this.folder.mimeType = "";
        }
    }

    @Override
    public boolean isRunning() {
        return active;
    }

    @Override
    public void cancel() {
        // Unlike the download operation, a cancel after completion is ignored, and cancelled stays
        // false in that case.
        if (!active || cancelled) {
            return;
        }
        cancelled = true;
        if (treeTask != null) {
            try {
                // cancel(true) interrupts the listing thread. AsyncTask then calls onCancelled
                // instead of onPostExecute, so no tree is reported.
                treeTask.cancel(true);
            }
            catch (Throwable e) {
                Logger3.errorWithStack("[RC]DropboxGetTreeCloudOperation", "cancel : error : " + e.toString(), e);
            }
        }
    }

    void execute() {
        Logger3.debug("[RC]DropboxGetTreeCloudOperation", "execute : " + folder);
        if (!active || cancelled) {
            return;
        }
        if (!account.isLinked()) {
            // Early failures pass null entries and post the callback, so the listener receives
            // them after execute returns. Results from the task always carry a non-null list.
            notifyCompletion(true, CloudStorageResult.NOT_LINKED, null);
            return;
        }
        try {
            treeTask = new DropboxGetTreeTask(DropboxClientFactory.getClient(), this);
            treeTask.execute();
        }
        catch (Throwable e) {
            Logger3.errorWithStack("[RC]DropboxGetTreeCloudOperation", "execute : task : error : " + e.toString(), e);
            notifyCompletion(true, CloudStorageResult.INTERNAL_ERROR, null);
        }
    }

    private void notifyCompletion(boolean isInvokedFromMainThread, final CloudStorageResult result, final List<CloudFile> entries) {
        Logger3.debug("[RC]DropboxGetTreeCloudOperation", "onCompletion : result " + result.name());
        // Only the first completion is delivered. Clearing active makes every later call return
        // here.
        if (!active || cancelled) {
            return;
        }
        active = false;

        if (isInvokedFromMainThread) {
            if (handler == null) {
                return;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        callback.onTreeLoaded(account, result, folder, entries);
                    }
                    catch (Throwable e) {
                        Logger3.debugWithException("[RC]DropboxGetTreeCloudOperation", "onGetTree : error : " + e.toString(), e);
                    }
                }
            });
        }
        else {
            try {
                callback.onTreeLoaded(account, result, folder, entries);
            }
            catch (Throwable e) {
                Logger3.debugWithException("[RC]DropboxGetTreeCloudOperation", "onGetTree : error : " + e.toString(), e);
            }
        }
    }

    private void onTaskCompletion(CloudStorageResult result, List<CloudFile> entries) {
        if (!active || cancelled) {
            return;
        }
        // The task produces NOT_LINKED only from an InvalidAccessTokenException. In that case the
        // account is asked to unlink before the listener is told.
        if (result == CloudStorageResult.NOT_LINKED ||
            result == CloudStorageResult.UNAUTHORIZED ||
            result == CloudStorageResult.APPLICATION_DISABLED) {
            Logger3.warn("[RC]DropboxGetTreeCloudOperation", "onTaskCompletion : unlink : " + result.name());
            if (account != null) {
                account.requestUnlink();
            }
        }
        // onPostExecute runs on the main thread, so the listener is called directly.
        notifyCompletion(false, result, entries);
    }

    private static class DropboxGetTreeTask extends AsyncTask<Void, Void, Void> {
        private DbxClientV2 client;
        /**
         * CANCELED remains only if the task returned before listing. Every path through the try
         * block assigns another result.
         */
        private CloudStorageResult result = CloudStorageResult.CANCELED;
        private DropboxGetTreeCloudOperation operation;
        /**
         * Filled on the worker thread and handed to the listener after onPostExecute. It stays
         * empty for an empty folder or on failure.
         */
        private ArrayList<CloudFile> entries = new ArrayList<CloudFile>();

        DropboxGetTreeTask(DbxClientV2 client, DropboxGetTreeCloudOperation operation) {
            this.client = client;
            this.operation = operation;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isCancelled()) {
                return null;
            }
            try {
                ListFolderResult folderResult = client.files().listFolder(operation.folder.path);
                if (folderResult == null) {
                    result = CloudStorageResult.INTERNAL_ERROR;
                }
                else {
                    List<Metadata> meta = new ArrayList<Metadata>(folderResult.getEntries());
                    // Each page's cursor fetches the next page until getHasMore is false. A
                    // failure on any page discards the pages already collected, because the
                    // exception skips conversion and entries stays empty.
                    while (folderResult.getHasMore()) {
                        folderResult = client.files().listFolderContinue(folderResult.getCursor());
                        meta.addAll(folderResult.getEntries());
                    }
                    // An empty folder is a success with an empty entries list.
                    if (meta != null && meta.size() == 0) {
                        result = CloudStorageResult.OK; // is empty
                    }
                    else {
                        int folders = 0;
                        int files = 0;

                        MimeTypeMap mime = MimeTypeMap.getSingleton();
                        for (Metadata metadata : meta) {
                            String path = metadata.getPathDisplay();
                            // Entries without a display path are skipped. They are not counted,
                            // and they do not appear in entries.
                            if (path == null) {
                                Logger3.warn("[RC]DropboxGetTreeCloudOperation", "DropboxGetTreeTask : path is null");
                                continue;
                            }
                            DropboxCloudFile file = new DropboxCloudFile();
                            file.account = operation.account;
                            file.path = metadata.getPathDisplay();
                            // The name is the text after the last slash. For example,
                            // "/Docs/Report.PDF" gives "Report.PDF". A path ending in a slash
                            // gives an empty name, which becomes "<Unknown>".
                            file.name = file.path.substring(file.path.lastIndexOf('/') + 1);
                            if (TextUtils.isEmpty(file.name)) {
                                file.name = "<Unknown>";
                            }

                            // Folders get empty extension and MIME type and no size or time.
                            // Anything that is not FolderMetadata is cast to FileMetadata, and a
                            // failed cast ends the whole listing as INTERNAL_ERROR.
                            if (metadata instanceof FolderMetadata) {
                                file.folder = true;
                                file.extension = "";
                                file.mimeType = "";
                                folders++;
                            }
                            else {
                                FileMetadata fileMetadata = (FileMetadata) metadata;
                                // The lookup key is the lower-cased text after the last dot of the
                                // metadata name, as for the extension below. A name with no dot
                                // uses the whole name as the key.
                                String mimeType = mime.getMimeTypeFromExtension(fileMetadata.getName().substring(fileMetadata.getName().lastIndexOf(".") + 1).toLowerCase());
                                file.size = fileMetadata.getSize();
                                String extension = null;
                                // The extension is the lower-cased text after the last dot of the
                                // name. "Report.PDF" gives "pdf", "archive.tar.gz" gives "gz", and
                                // a name without a dot gives "".
                                int extensionPosition = file.name.lastIndexOf('.');
                                if (extensionPosition >= 0) {
                                    extension = file.name.substring(extensionPosition + 1).toLowerCase();
                                }
                                else {
                                    extension = "";
                                }

                                // An unknown extension leaves the MIME type null, which is stored
                                // as "".
                                if (TextUtils.isEmpty(mimeType)) {
                                    mimeType = "";
                                }
                                String extensionLower = extension.toLowerCase();
                                if (TextUtils.isEmpty(extensionLower)) {
                                    extensionLower = "";
                                }

                                if (!TextUtils.isEmpty(extensionLower)) {
                                    extension = extensionLower;
                                }
                                file.mimeType = mimeType;

                                file.extension = extension;

                                // The client-modified time is used. If it is missing, the current
                                // time is stored instead.
                                Date date = fileMetadata.getClientModified();
                                if (date == null) {
                                    date = new Date();
                                }

                                file.modifiedTime = date.getTime();
                                files++;
                            }
                            entries.add(file);
                            Logger3.debug("[RC]DropboxGetTreeCloudOperation", "DropboxGetTreeTask : add to list : " + file.toString());
                        }
                        result = CloudStorageResult.OK;
                        // The folder and file counts are only used for this log line.
                        Logger3.debug("[RC]DropboxGetTreeCloudOperation", "onComplete : folders:" + folders + "; files:" + files + " in " + operation.folder);
                    }
                }
            } catch (InvalidAccessTokenException e) {
                Logger3.warn("[RC]DropboxGetTreeCloudOperation", "DropboxGetTreeTask : " + e.toString());
                result = CloudStorageResult.NOT_LINKED;
            } catch (ServerException e) {
                Logger3.warn("[RC]DropboxGetTreeCloudOperation", "DropboxGetTreeTask : " + e.toString());
                result = CloudStorageResult.SERVICE_UNAVAILABLE;
            } catch (NetworkIOException e) {
                Logger3.warn("[RC]DropboxGetTreeCloudOperation", "DropboxGetTreeTask : " + e.toString());
                result = CloudStorageResult.NETWORK_CONNECTION_ERROR;
            } catch (DbxException e) {
                Logger3.warn("[RC]DropboxGetTreeCloudOperation", "DropboxGetTreeTask : " + e.toString());
                result = CloudStorageResult.SERVICE_UNAVAILABLE;
            } catch (Throwable e) {
                Logger3.errorWithStack("[RC]DropboxGetTreeCloudOperation", "task : error : " + e.toString(), e);
                result = CloudStorageResult.INTERNAL_ERROR;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            try {
                // onPostExecute runs only when the task was not cancelled through AsyncTask.
                operation.onTaskCompletion(result, entries);
            }
            catch (Throwable e) {
                Logger3.debugWithException("[RC]DropboxGetTreeCloudOperation", "DropboxGetTreeTask : onPostExecute : error : " + e.toString(), e);
            }
        }
    }
}
