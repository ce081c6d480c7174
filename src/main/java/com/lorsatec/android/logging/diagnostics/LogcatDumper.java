/*
 * Copies the device log buffer into a new timestamped file under an existing directory by running
 * the logcat command, then returns that file's path. It returns null when the path is null or not
 * a directory, or when any step throws.
 */
package com.lorsatec.android.logging.diagnostics;

import android.util.Log;

import java.io.File;

public class LogcatDumper {

    /**
     *
     * @param storagePath       path for log
     * @return                  path to logcat dump
     */
    public static String dumpLogcat(final String storagePath) {
        String result = null;

        // A null path skips everything and returns null.
        if (storagePath != null) {
            try {
                final File storageFile = new File(storagePath);
                if (!storageFile.exists() || !storageFile.isDirectory()) {
                    // no such directory
                    return result;
                }
                // The name follows the pattern logcatdump.<timestamp>.logcat inside the given
                // directory.
                File logcatFile = new File(storagePath + "/logcatdump." + TimestampFormatter.currentTimestamp() + ".logcat");

                // A file with the same name is removed first, so the dump starts from an empty
                // file.
                if (logcatFile.exists()) {
                    logcatFile.delete();
                }

                // lets create "empty" file
                logcatFile.createNewFile();

                // -d dumps the current buffer and exits, and -v time adds a timestamp to each
                // line.
                final String cmd = "logcat -d -v time -f" + logcatFile.getAbsolutePath();
                final Runtime runtime = Runtime.getRuntime();
                if (runtime != null) {
                    final Process process = runtime.exec(cmd);
                    if (process != null) {
                        // The method blocks until logcat has finished writing, and the path is
                        // returned only after that.
                        process.waitFor();
                        process.destroy();
                        result = logcatFile.getAbsolutePath();
                    }
                }
            } catch (Exception ex) {
                Log.e("[RC]LogcatDumper", "dumpLogcatLogOnStorage: " + ex.toString());
            }
        }
        return result;
    }
}
