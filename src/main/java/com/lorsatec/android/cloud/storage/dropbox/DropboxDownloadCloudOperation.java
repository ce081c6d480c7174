/*
 * Downloads one Dropbox file into a local file on a background AsyncTask and reports the outcome
 * once through a FileTransferListener. execute checks the operation's state, link and client
 * before starting DropboxDownloadTask, which streams the download through a ProgressOutputStream
 * whose listener turns byte counts into throttled percentage updates. The operation and its task
 * share the active and cancelled flags: cancel sets cancelled, the first completion clears active,
 * and every callback path checks both so that at most one completion reaches the listener.
 * Progress is posted to the account storage's handler, and completion arrives from onPostExecute.
 */
package com.lorsatec.android.cloud.storage.dropbox;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.ServerException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.lorsatec.android.cloud.storage.CloudFile;
import com.lorsatec.android.cloud.storage.CloudOperation;
import com.lorsatec.android.cloud.storage.CloudStorageResult;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.cloud.storage.ui.dropbox.DropboxClientFactory;
import com.ixlevan.android.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DropboxDownloadCloudOperation implements CloudOperation {
    private DropboxCloudFile cloudFile;
    private CloudFile.FileTransferListener callback;
    private Handler handler;
    /**
     * active stays true until the first completion is delivered and isRunning reports it. cancel
     * leaves it unchanged, so isRunning keeps its value after a cancel.
     */
    private boolean active = true;
    private boolean cancelled = false;
    private DropboxCloudAccount account;
    DropboxDownloadTask downloadTask;
    private File localFile;
    /**
     * Set when the account or its handler cannot be obtained. This includes getAccount throwing or
     * returning something that is not a DropboxCloudAccount, since the ClassCastException is
     * caught with the rest.
     */
    private boolean invalid;

    DropboxDownloadCloudOperation(DropboxCloudFile cloudFile, File localFile, CloudFile.FileTransferListener callback) {
        this.cloudFile = cloudFile;
        this.localFile = localFile;
        this.callback = callback;
        try {
            account = (DropboxCloudAccount) cloudFile.getAccount();
            handler = account.getDropboxStorage().getHandler();
        } catch (Throwable e) {
            account = null;
            handler = null;
        }

        if (account == null || handler == null) {
            this.invalid = true;
        }
    }

    void execute() {
        Logger3.debug("[RC]DropboxDownloadCloudOperation", "execute : " + cloudFile.toString());

        if (invalid) {
            // Delivered inline rather than posted, because an invalid operation may have a null
            // handler and a posted result would otherwise be dropped.
            notifyCompletion(false, CloudStorageResult.INVALID_STATE_ERROR);
            return;
        }

        if (!active || cancelled) {
            return;
        }

        if (!account.isLinked()) {
            // Passing true posts the callback to the handler, so a caller of execute receives the
            // result after execute has returned rather than from inside it.
            notifyCompletion(true, CloudStorageResult.NOT_LINKED);
            return;
        }

        DbxClientV2 client = DropboxClientFactory.getClient();
        if (client == null) {
            Logger3.error("[RC]DropboxDownloadCloudOperation", "execute : api is null");
            notifyCompletion(true, CloudStorageResult.NOT_LINKED);
            return;
        }

        // Folders cannot be downloaded, so this is rejected before any task or file stream is
        // created.
        if (cloudFile.isFolder()) {
            notifyCompletion(true, CloudStorageResult.INTERNAL_ERROR);
            return;
        }

        try {
            // The task keeps a reference to this operation and reads cloudFile, localFile and both
            // flags from it on its worker thread.
            downloadTask = new DropboxDownloadTask(IxleVanApp.getAppContext(), client, this);
            downloadTask.execute();
        }
        catch (Throwable e) {
            Logger3.errorWithStack("[RC]DropboxDownloadCloudOperation", "execute : error : " + e.toString(), e);
            notifyCompletion(true, CloudStorageResult.INTERNAL_ERROR);
        }
    }

    private void notifyCompletion(boolean isInvokedFromMainThread, final CloudStorageResult result) {
        Logger3.debug("[RC]DropboxDownloadCloudOperation", "onCompletion : result " + result.name());
        // The first completion wins: after active is cleared or cancel is called, every later
        // result is dropped, so the listener sees at most one onComplete.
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
                        callback.onComplete(cloudFile, localFile, result);
                    }
                    catch (Throwable e) {
                        Logger3.debugWithException("[RC]DropboxDownloadCloudOperation", "onCompletion : error : " + e.toString(), e);
                    }
                }
            });
        }
        else {
            try {
                callback.onComplete(cloudFile, localFile, result);
            }
            catch (Throwable e) {
                Logger3.debugWithException("[RC]DropboxDownloadCloudOperation", "onCompletion : error : " + e.toString(), e);
            }
        }
    }

    private void onTaskCompletion(CloudStorageResult result) {
        if (!active || cancelled) {
            return;
        }

        // Of these three results the task itself only produces NOT_LINKED, from an
        // InvalidAccessTokenException, which asks the account to unlink before the result is
        // reported.
        if (result == CloudStorageResult.NOT_LINKED ||
            result == CloudStorageResult.UNAUTHORIZED ||
            result == CloudStorageResult.APPLICATION_DISABLED) {
            Logger3.warn("[RC]DropboxDownloadCloudOperation", "onTaskCompletion : unlink : " + result.name());
            if (account != null) {
                account.requestUnlink();
            }
        }
        // onPostExecute already runs on the main thread, so the callback is invoked directly
        // instead of being posted.
        notifyCompletion(false, result);
    }

    @Override
    public boolean isRunning() {
        return active;
    }

    @Override
    public void cancel() {
        if (cancelled) {
            return;
        }
        cancelled = true;
        Logger3.debug("[RC]DropboxDownloadCloudOperation", "cancel : " + cloudFile.toString());
        try {
            // downloadTask is still null if execute has not started a task, or if execute returned
            // early.
            if (downloadTask != null) {
                // cancel(true) interrupts the worker thread. AsyncTask then calls onCancelled
                // instead of onPostExecute, so no completion is reported after a cancel.
                downloadTask.cancel(true);
            }
        } catch (Throwable e) {
            Logger3.debug("[RC]DropboxDownloadCloudOperation", "cancel : error : " + e.toString());
        }
    }

    /**
     * Called from the worker thread. The update is posted so the listener runs on the handler's
     * thread, and it is dropped when no handler exists.
     */
    public void onProgress(final int percent) {
        if (!active || cancelled) {
            return;
        }

        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onProgress(cloudFile, localFile, percent);
                }
                catch (Throwable e) {
                    Logger3.debugWithException("[RC]DropboxDownloadCloudOperation", "onDropboxProgress : error : " + e.toString(), e);
                }
            }
        });
    }

    private static class DropboxDownloadTask extends AsyncTask<Void, Void, Void> {
        private DbxClientV2 client;
        /**
         * CANCELED is the result that remains when the task returns early or the download finishes
         * after the operation was cancelled or completed.
         */
        private CloudStorageResult result = CloudStorageResult.CANCELED;
        private DropboxDownloadCloudOperation operation;
        private FileOutputStream outputStream;
        private Context context;
        /**
         * lastProgress and lastNotifyTime hold the throttling state. They are only touched from
         * the progress listener on the worker thread.
         */
        private int lastProgress;
        private long lastNotifyTime;

        DropboxDownloadTask(Context context, DbxClientV2 client, DropboxDownloadCloudOperation operation) {
            this.operation = operation;
            this.context = context;
            this.client = client;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // This checks the state before any network call. The try block keeps a failure
                // here from preventing the download.
                if (isCancelled() || !operation.active) { // canceled in the mean time
                    return null;
                }
                if (operation.cancelled) { // canceled in the mean time
                    return null;
                }
            } catch (Throwable e) {
            }
            DbxDownloader<FileMetadata> downloader = null;
            try {
                downloader = client.files().download(operation.cloudFile.path);

                // The size from the file metadata becomes the total that every percentage is
                // computed against.
                long size = downloader.getResult().getSize();
                final FileOutputStream out = new FileOutputStream(operation.localFile);
                // Kept in a field so the finally block can close it whichever way the download
                // ends.
                outputStream = out;
                ProgressOutputStream pout = new ProgressOutputStream(size, out, new ProgressOutputStream.Listener() {
                    @Override
                    public void onProgress(long written, long total) {
                        try {
                            // Closing the file on cancel makes the next write into it throw an
                            // IOException, which ends downloader.download early. The resulting
                            // error is then dropped by onTaskCompletion because the operation is
                            // no longer active.
                            if (isCancelled() || !operation.active || operation.cancelled) {
                                if (out != null) {
                                    out.close();
                                }
                            }
                        } catch (Throwable e) {
                        }

                        long current = written;
                        if (current < 0) {
                            current = 0;
                        }

                        if (current > total) {
                            current = total;
                        }

                        try {
                            int percentage = 0;
                            // Example: 250 of 1000 bytes gives 250 * 100 / 1000 = 25. Nothing
                            // written yet gives 0.
                            if (current > 0) {
                                if (total > 0) {
                                    if (current > total) {
                                        current = total; // make max percentage
                                    }
                                    percentage = (int) (current * 100 / total);
                                }
                                else {
                                    // When the size is unknown (zero or less), any written data is
                                    // reported as a fixed 40 percent.
                                    percentage = 40;
                                }
                            }

                            // notify at most once per second and only when the percentage changed
                            long time = SystemClock.elapsedRealtime();
                            // lastNotifyTime starts at 0, so the first changed percentage is sent
                            // at once. After a notification at time t, 30% seen at t+400 is only
                            // logged, and a later 31% at t+1200 is sent. lastProgress starts at 0,
                            // so a 0% update is never sent.
                            boolean notify = time - lastNotifyTime >= 1000;
                            if (notify) {
                                if (lastProgress != percentage) {
                                    lastProgress = percentage;
                                    lastNotifyTime = time;
                                }
                                else {
                                    notify = false;
                                }
                            }
                            if (notify) {
                                Logger3.debug("[RC]DropboxDownloadCloudOperation", "onProgress : " + FileUtils.formatFileSize(written) + "; " + percentage + "%; notify");
                                try {
                                    operation.onProgress(percentage);
                                }
                                catch (Throwable e) {
                                    Logger3.debugWithException("[RC]DropboxDownloadCloudOperation", "onDropboxProgress : error : " + e.toString(), e);
                                }
                            }
                            else {
                                Logger3.debug("[RC]DropboxDownloadCloudOperation", "onProgress : " + FileUtils.formatFileSize(written) + "; " + percentage + "%");
                            }
                        }
                        catch (Throwable e) {
                            Logger3.errorWithStack("[RC]DropboxDownloadCloudOperation", "onProgress : error : " + e.toString(), e);
                        }
                    }
                });
                // This blocks the worker thread until the whole body has been copied through pout
                // into the local file, or until a write fails.
                downloader.download(pout);

                // OK is set only when nothing cancelled or completed the operation while the
                // download was running. Otherwise the CANCELED default remains.
                if (!isCancelled() && operation.active && !operation.cancelled) {
                    result = CloudStorageResult.OK;
                }
            } catch (InvalidAccessTokenException e2) {
                Logger3.warn("[RC]DropboxDownloadCloudOperation", "DropboxGetTreeTask : " + e2.toString());
                result = CloudStorageResult.NOT_LINKED;
            } catch (ServerException e2) {
                Logger3.warn("[RC]DropboxDownloadCloudOperation", "DropboxGetTreeTask : " + e2.toString());
                result = CloudStorageResult.SERVICE_UNAVAILABLE;
            } catch (IOException e2) {
                Logger3.warn("[RC]DropboxDownloadCloudOperation", "DropboxGetTreeTask : " + e2.toString());
                result = CloudStorageResult.NETWORK_CONNECTION_ERROR;
            } catch (DbxException e2) {
                Logger3.warn("[RC]DropboxDownloadCloudOperation", "DropboxGetTreeTask : " + e2.toString());
                result = CloudStorageResult.SERVICE_UNAVAILABLE;
            } catch (Throwable e) {
                Logger3.errorWithStack("[RC]DropboxDownloadCloudOperation", "task : error : " + e.toString(), e);
                result = CloudStorageResult.INTERNAL_ERROR;
            } finally {
                // The file is closed before the downloader, and the field is cleared. Errors on
                // close are ignored so they cannot replace the result already chosen.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Throwable e) {
                    }
                    outputStream = null;
                }
                if (downloader != null) {
                    try {
                        downloader.close();
                    } catch (Throwable e) {
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            try {
                // onPostExecute runs on the main thread, and only when the task was not cancelled
                // through AsyncTask.
                operation.onTaskCompletion(result);
            }
            catch (Throwable e) {
                Logger3.debugWithException("[RC]DropboxDownloadCloudOperation", "DropboxDownloadTask : onPostExecute : error : " + e.toString(), e);
            }
        }
    }
}
