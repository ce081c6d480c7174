/*
 * Packs log files into a zip and turns a zipped log back into one text file. zipLogs replaces the
 * target file and streams each listed file into it as a flat entry named after the last path
 * segment. exportLog takes the zip path from a LogFetchThread and extracts it into a new temporary
 * folder under the log directory. It then appends the lines of each extracted file to a new
 * timestamped .dat file and passes the folder to FileHelper.deleteFile. The copy loop polls
 * thread.isRunning(), so a stopped thread leaves a partial export whose path is still returned.
 */
package com.lorsatec.android.logging.diagnostics;

import com.ixlevan.android.LoggingScreen;
import com.lorsatec.android.logging.Logger2;
import com.lorsatec.android.logging.Logger3;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class LogArchiver {

    /**
     * Returns false for a null target, a null list or an empty list without touching the disk.
     * Otherwise an existing target is deleted and an empty one created before zipFiles opens it.
     * Any exception here is logged and reported as false.
     */
    public static boolean zipLogs (String targetFPath, List<String> filePaths) {
        boolean isSuccessful = false;
        if (targetFPath == null || filePaths == null || filePaths.size() <= 0) {
            return false;
        } else {
            try {
                File logArchive = new File(targetFPath);
                if (logArchive.exists()) {
                    logArchive.delete();
                }

                logArchive.createNewFile();

                boolean zipped = zipFiles(filePaths, logArchive.getAbsolutePath());
                File log = new File(targetFPath);

                // Success needs every file zipped and the target file present. A failed zip keeps
                // the entries written before the failure.
                isSuccessful = zipped && log.exists();
            } catch (Exception e) {
                Logger3.warn("[RC]LogsZipper", "zipLogs exception: " + e.toString());
            }
            return isSuccessful;
        }
    }


    // Method used to zip all the required files at once
    private static boolean zipFiles(List<String> filePaths, String zipPath) {
        // Entry names keep only the text after the last "/", so two inputs with the same file name
        // in different folders give a duplicate entry, which ZipOutputStream rejects; the catch
        // then marks the whole zip as failed. A missing input file also stops the loop at that
        // file.
        if (filePaths == null || zipPath == null) {
            return false;
        }
        final int BUFFER = 2048;
        BufferedInputStream origin = null;
        FileOutputStream fileOutputStream = null;
        ZipOutputStream output = null;
        boolean failed = false;
        try {
            fileOutputStream = new FileOutputStream(zipPath);
            output = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));

            byte data[] = new byte[BUFFER];
            //loop through files list
            for (int i = 0; i < filePaths.size(); i++) {
                // origin is replaced for each file and closed at the end of each pass; the finally
                // block only matters for a stream left open by an exception.
                FileInputStream fi = new FileInputStream(filePaths.get(i));

                origin = new BufferedInputStream(fi, BUFFER);

                ZipEntry ze = new ZipEntry(filePaths.get(i).substring(filePaths.get(i).lastIndexOf("/") + 1));

                output.putNextEntry(ze);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    output.write(data, 0, count);
                }

                origin.close();
            }


        } catch (Exception e) {
            failed = true;
            Logger3.debugWithException("[RC]LogsZipper", " zip exception : ", e);
        } finally {
            // Closing the ZipOutputStream first finishes the archive by writing its central
            // directory; without that close the zip is not readable.
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
            }
            try {
                if (origin != null) {
                    origin.close();
                }
            } catch (IOException e) {
            }
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();

                }
            } catch (IOException e) {
            }
        }
        return !failed;
    }


    /**
     * Besides a .dat path, it can return "Log is empty" (a message, not a path) for a null thread,
     * or null when logName is null or the output file cannot be opened. Past that point the .dat
     * path is returned even when extraction or reading failed, so the file may be empty or
     * partial.
     */
    public static String exportLog(LoggingScreen.LogFetchThread thread) {
        String filePath = null;
        if (thread == null) {
            return "Log is empty";
        }

        String logpath = thread.logName;
        File finalLog = null;
        BufferedWriter finlog = null;
        FileWriter fw;
        if (logpath != null) {
            try {
                String desPath = FileHelper.getLogDirPath();
                long time = System.currentTimeMillis();

                try {
                    // The name is the current time in milliseconds, so two exports in the same
                    // millisecond write to the same file.
                    finalLog = new File(desPath + "/" + time + ".dat");
                    fw = new FileWriter(finalLog.getAbsolutePath());
                    finlog = new BufferedWriter(fw);
                } catch (IOException e1) {
                    Logger3.debugWithException("[RC]LogsZipper", " buffered writer exception ", e1);
                    return null;
                }


                if (desPath != null) {
                    String zipFile;
                    File logfile = null;
                    DataInputStream in;
                    BufferedInputStream bis;
                    FileInputStream fis;
                    // Its own timestamp keeps each export's folder separate, and the trailing "/"
                    // lets unzip build entry paths by plain string concatenation.
                    zipFile = desPath + "/tmp" + System.currentTimeMillis() + "/";
                    if (FileHelper.makeDirectory(zipFile)) {
                        unzip(logpath, zipFile);
                        logfile = new File(zipFile);
                        if (logfile.exists() && logfile.isDirectory()) {
                            File[] files = logfile.listFiles();
                            if (files != null && files.length > 0) {
                                for (int i = 0; i < files.length && thread.isRunning(); i++) {
                                    in = null;

                                    bis = null;
                                    fis = null;
                                    try {
                                        // Files whose path contains ".zip", such as a nested
                                        // archive, are not copied.
                                        if (!files[i].getAbsolutePath().contains(".zip")) {
                                            if (thread.isRunning()) {
                                                fis = new FileInputStream(files[i]);
                                                bis = new BufferedInputStream(fis);
                                                in = new DataInputStream(bis);
                                                String s = "";
                                                // Reading goes on while available() reports unread
                                                // bytes. Each line is written back with "\n", so
                                                // CRLF and CR line ends come out as "\n", and a last
                                                // line without a newline gains one.
                                                while (in.available() != 0 && thread.isRunning()) {
                                                    s = in.readLine();  //readLine is deprecated
                                                    if (s != null) {
                                                        assert finlog != null;
                                                        finlog.write(s);
                                                        finlog.write("\n");
                                                    }
                                                }
                                                fis.close();
                                                bis.close();
                                                in.close();
                                            }
                                        }
                                    } catch (Throwable e) {
                                        // A failure on one file stops the whole loop, not just
                                        // that file; lines already written stay in the .dat file.
                                        Logger3.errorWithStack("[RC]LogsZipper", " exception ", e);
                                        break;
                                    } finally {
                                        try {
                                            if (fis != null) {
                                                fis.close();
                                            }
                                            if (bis != null) {
                                                bis.close();
                                            }
                                            if (in != null) {
                                                in.close();
                                            }
                                        } catch (Throwable t) {
                                        }
                                    }
                                }
                            }
                        }

                        // Reached whether or not the copy loop finished, so the extracted folder
                        // goes to FileHelper.deleteFile after a stop or an error too.
                        FileHelper.deleteFile(logfile);
                    }
                }
            } catch (Throwable e) {
                Logger3.errorWithStack("[RC]LogsZipper", " exception ", e);
            } finally {
                if (finlog != null) {
                    try {
                        finlog.close();
                    } catch (Throwable t) {
                        Logger2.errorWithCause("[RC]LogsZipper", " exception ", t);
                    }
                }
            }
            if (finalLog != null) {
                filePath = finalLog.getAbsolutePath();
            }
        }
        return filePath;
    }

    /**
     * Method used to unzip the zipped file provided
     *
     * @param zipPath zipped file path
     * @param dstPath unzipped file path
     */
    private static void unzip(String zipPath, String dstPath) {
        // Each file entry is written to dstPath plus the entry name, one byte at a time. An entry
        // inside a subfolder only succeeds if that folder exists, for example from an earlier
        // directory entry. Any error, including a rejected name, is logged and ends extraction,
        // and entries already written stay on disk.
        if (zipPath == null || dstPath == null) {
            return;
        }

        ZipInputStream zis = null;
        FileOutputStream fout = null;
        FileInputStream fis = null;
        try {
            try {
                fis = new FileInputStream(zipPath);
                zis = new ZipInputStream(fis);
                ZipEntry entry;

                while ((entry = zis.getNextEntry()) != null) {
                    // The name is checked against the working directory ".", not against dstPath.
                    // A name such as "../x.log" resolves outside it and throws, and the catch
                    // below turns that into the end of extraction.
                    checkEntryPath(entry.getName(), ".");
                    String mTrustedFileName = entry.getName();
                    if (!entry.isDirectory()) {
                        // fout is replaced for each entry and closed once the entry is copied; the
                        // finally block only reaches the last one.
                        fout = new FileOutputStream(dstPath + mTrustedFileName);
                        int byteRead = zis.read();

                        while (byteRead != -1) {
                            fout.write(byteRead);
                            byteRead = zis.read();
                        }
                        zis.closeEntry();
                        fout.close();
                    } else {
                        createDirectory(mTrustedFileName, dstPath);
                    }
                }
            } catch (Throwable t) {
                Logger3.debugWithException("[RC]LogsZipper", " decompress ", t);
            } finally {
                try {
                    if (zis != null) {
                        zis.close();
                    }
                    if (fis != null) {
                        fis.close();
                    }
                    if (fout != null) {
                        fout.close();
                    }
                } catch (Throwable t) {
                }
            }
        } catch (Throwable t) {
            Logger3.errorWithStack("[RC]LogsZipper", " unzip ", t);
        }


    }

    /**
     * Directory entries become folders, with any missing parents made by mkdirs; a null name or
     * destination does nothing.
     */
    private static void createDirectory(String dir, String dstPath) throws IOException {
        if (dir == null || dstPath == null) {
            return;
        }
        File d = new File(dstPath + dir);
        if (!d.isDirectory()) {
            d.mkdirs();
        }
    }

    // Rejects entry names whose canonical path lies outside the given directory
    private static String checkEntryPath(String destinationPath, String destinationDirectory) throws IOException {
        // With working directory /data/app, "logs/a.txt" resolves to /data/app/logs/a.txt and
        // passes, while "../a.txt" resolves to /data/a.txt and throws.
        File f = new File(destinationPath);
        String canonicalPath = f.getCanonicalPath();
        File destDir = new File(destinationDirectory);
        if (!canonicalPath.startsWith(destDir.getCanonicalPath())) {
            throw new IllegalStateException("File is outside extraction target directory.");
        }
        return canonicalPath;
    }
}
