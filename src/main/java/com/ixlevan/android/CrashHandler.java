/*
 * Installs itself as the default uncaught-exception handler in front of the previous one and
 * forwards crashes to it. A SQLiteFullException is the exception to this: the handler logs the
 * free internal storage, shows a storage error toast repeatedly on a new Looper thread and
 * swallows the exception.
 */
package com.ixlevan.android;

import android.content.Context;
import android.database.sqlite.SQLiteFullException;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.widget.Toast;

import com.appdynamics.eumagent.runtime.f;

import java.io.File;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler INSTANCE = new CrashHandler();
    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    /**
     * The handler is installed only when a previous default exists, and uncaughtException forwards
     * to it unless the storage-full warning is shown. When none exists, crashes keep their usual handling.
     */
    public void install(Context context) {
        this.context = context;
        if (Thread.getDefaultUncaughtExceptionHandler() == this) {
            return; // installed already: forwarding to itself would never end
        }
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (this.defaultHandler != null)
            Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (this.defaultHandler != null) {
            if (!handleStorageFull(ex)) {
                defaultHandler.uncaughtException(thread, ex);
            }
        }
    }

    private boolean handleStorageFull(Throwable ex) {
        boolean result = false;
        if (ex != null && ex instanceof SQLiteFullException) {
            String storageSize = getInternalStorageSize();
            f.a("Internal Storage Size=" + storageSize);

            new Thread() {
                @Override
                public void run() {
                    // Toast needs a thread with a Looper, and Looper.loop keeps this thread
                    // running so the queued toasts can be shown.
                    Looper.prepare();
                    // Queues five LONG toasts back to back.
                    for (int i = 0; i < 5; ++i) {
                        Toast.makeText(context, R.string.encryption_storage_error_text, Toast.LENGTH_LONG).show();
                    }
                    Looper.loop();
                }
            }.start();
            // Returning true stops uncaughtException from calling the previous handler.
            result = true;
        }
        return result;
    }

    private String getInternalStorageSize() {
        String storageSize = "error";
        try {
            File dataDir = Environment.getDataDirectory();
            StatFs statFs = new StatFs(dataDir.getPath());
            long blockSize = statFs.getBlockSize();
            long freeBlocksCount = statFs.getAvailableBlocks();
            // Free bytes are block size times available blocks; any failure leaves the string as
            // "error".
            storageSize = formatByteSize(blockSize * freeBlocksCount);
        } catch (Exception ex) {

        }
        return storageSize;
    }

    private String formatByteSize(long byteSize) {
        String unit = "Byte";
        long freeSize = byteSize;
        // Integer division truncates and MB is the largest unit: 5,000,000 bytes gives 4882 KB and
        // then "4MB", and 3 GiB gives "3072MB".
        if (freeSize >= 1024) {
            unit = "KB";
            freeSize = freeSize / 1024;
            if (freeSize >= 1024) {
                unit = "MB";
                freeSize = freeSize / 1024;
            }
        }
        return freeSize + unit;
    }
}
