package com.lorsatec.android.logging.diagnostics;

import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.utils.FileUtils;
import com.lorsatec.android.logging.Logger3;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Files of the log collection: the logs directory (runtime log, archives), its temporary folders
 * and the exported user log.
 */
public class FileHelper {
    private static final String TAG = "[RC]LogFileHelper";

    /** The logs directory, created when missing. */
    public static String getLogDirPath() {
        String path = FileUtils.getLogsDirPath();
        makeDirectory(path);
        return path;
    }

    /** The folder where other components of the app write their own logs; null when there is none. */
    public static String getAppLogDirPath() {
        File dir = new File(FileUtils.getInternalRcDirPath() + "applogs");
        return dir.isDirectory() ? dir.getAbsolutePath() : null;
    }

    public static String getLogPath(String fileName) {
        return getLogDirPath() + "/" + fileName;
    }

    /** The archives in the logs directory, newest first. */
    public static String[] listLogFiles() {
        String[] names = new File(getLogDirPath()).list();
        if (names == null) {
            return new String[0];
        }
        List<String> zips = new java.util.ArrayList<String>();
        for (String name : names) {
            if (name.endsWith(".zip")) {
                zips.add(name);
            }
        }
        Collections.sort(zips, Collections.<String>reverseOrder());
        return zips.toArray(new String[zips.size()]);
    }

    /** Writes the app and device summary into the logs directory; null when that fails. */
    public static String exportUserLog() {
        File file = new File(getLogDirPath(), "UserInfo." + TimestampFormatter.currentTimestamp() + ".txt");
        FileWriter writer = null;
        try {
            writer = new FileWriter(file);
            writer.write(AppInfoReport.buildDebugSummary(IxleVanApp.getAppContext()));
            return file.getAbsolutePath();
        } catch (Throwable t) {
            Logger3.errorWithStack(TAG, "exportUserLog", t);
            return null;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
        }
    }

    public static boolean makeDirectory(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    public static void deleteFiles(List<String> paths) {
        for (String path : paths) {
            deleteFile(new File(path));
        }
    }

    /** Deletes a file, or a folder with its content. */
    public static boolean deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }

    public static boolean deleteLogFile(String path) {
        return path != null && new File(path).delete();
    }

    /** Removes the "tmp…" extraction folders that reading archived logs leaves behind. */
    public static void cleanupTempFiles() {
        File[] files = new File(getLogDirPath()).listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory() && file.getName().startsWith("tmp")) {
                deleteFile(file);
            }
        }
    }
}
