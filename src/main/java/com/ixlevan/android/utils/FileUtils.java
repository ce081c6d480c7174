/*
 * Builds app storage paths, maps file names to MIME types, copies and writes files, and hands
 * files to the gallery, share sheets and viewers. Most paths start from the app files directory,
 * which is fetched once and cached, or from the external storage root, with the current user id
 * from GeneralSettings appended. The copy helpers read through a 500 KB buffer, log failures
 * instead of throwing them, and close their streams in finally blocks. Saving an image goes from
 * saveImage through BitmapUtils to insertImageToGallery on success, or to the storage-full dialog
 * on error.
 */
package com.ixlevan.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.facebook.imageformat.ImageFormat;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.logging.ReleaseLogger;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.faxout.FaxFileTypes;
import com.ixlevan.android.mms.models.ImageItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FileUtils {

    /**
     * Prefix and separator used by buildFileName to form message file names.
     */
    private static String messagePrefix = "rc_msg_";
    private static String extensionSeparator = ".";
    /**
     * Read once when the class loads. If external storage is unavailable it becomes empty, so the
     * external helpers then return root-relative paths such as "/rc/".
     */
    private static final String externalStoragePath = Environment.getExternalStorageDirectory() == null ? "" : Environment.getExternalStorageDirectory().getPath();
    /**
     * Volatile so that a value stored by one thread is seen by others. Until the first
     * getAppFilesDir call it is null.
     */
    private static volatile File cachedFilesDir = null;

    /**
     * Calls getFilesDir on the application context only on the first call, then returns the cached
     * File. The application context must therefore exist before any path helper here runs.
     */
    private static File getAppFilesDir() {
        if (cachedFilesDir == null) {
            cachedFilesDir = IxleVanApp.getAppContext().getFilesDir();
        }
        return cachedFilesDir;
    }

    /**
     * Lowercase extension to MIME type table used in both directions: by getContentType and by the
     * reverse scan in getExtensionFromContentType.
     */
    private static final Map<String, String> mimeTypes = new HashMap<String, String>() {
        {
            put("jpg", "image/jpeg");
            put("jpeg", "image/jpeg");
            put("png", "image/png");
            put("bmp", "image/bmp");
            put("gif", "image/gif");
            put("tif", "image/tiff");
            put("tiff", "image/tiff");
            put("svg", "image/svg+xml");
            put("3gp", "video/3gpp");
            put("mp4", "video/mp4");
            put("mpeg", "video/mpeg");
            put("avi", "video/msvideo");
            put("wmv", "video/x-ms-wmv");
            put("mov", "video/quicktime");
            put("flv", "video/x-flv");
            put("mp3", "audio/mpeg");
            put("vcf", "text/vcard");
            put("vcard", "text/vcard");
            put("zip", "application/zip");
            put("gzip", "application/gzip");
            put("rtf", "application/rtf");
            put("html", "text/html");
            put("txt", "text/plain");
        }
    };

    /**
     * Returns null when the name has no dot, when the text after the last dot is empty, or when
     * that text is not in the table. For example "Photo.JPG" lowercases to "jpg" and gives
     * "image/jpeg", while "notes." gives an empty extension and so null.
     */
    public static String getContentType(String fileName) {
        String contentType = null;

        String ext = getFileExtension(fileName);

        if (ext == null) {
            Logger3.info("[RC] FileUtils", "getContentType: ext == null, fileName:" + fileName);
        } else {
            ext = ext.toLowerCase();
            if (!TextUtils.isEmpty(ext) && mimeTypes.containsKey(ext)) {
                contentType = mimeTypes.get(ext);
            } else {
                Logger3.info("[RC] FileUtils", "getContentType: unknown content type, fileName:" + fileName);
            }
        }
        return contentType;
    }

    /**
     * Scans the table for the first value that matches ignoring case. Types shared by two keys,
     * such as "image/jpeg", return whichever key the HashMap iterates to first. "video/x-msvideo"
     * is not a table value, so it is mapped to "avi" separately.
     */
    public static String getExtensionFromContentType(String contentType) {
        if (contentType != null) {
            for (Map.Entry<String, String> entry : mimeTypes.entrySet()) {
                if (entry.getValue().equalsIgnoreCase(contentType)) {
                    return entry.getKey();
                }
            }

            if (contentType.equalsIgnoreCase("video/x-msvideo")) {
                return "avi";
            }

            Logger3.error("[RC] FileUtils", "getExtensionFromContentType: unknown contentType: " + contentType);

        } else {
            Logger3.error("[RC] FileUtils", "getExtensionFromContentType: contentType is null");
        }

        return null;
    }

    /**
     * Joins the pieces with no checks. For example ("/d", "42", "jpg") gives "/d/rc_msg_42.jpg",
     * and a null extension becomes the text "null".
     */
    public static String buildFileName(String dirName, String messageId, String extension) {
        return dirName + "/" + messagePrefix + messageId + extensionSeparator + extension;
    }

    public static String buildFileNameForPath(String dirName, String messageId, String extension) {
        return buildFileName(dirName, messageId, extension);
    }

    /**
     * The per-user helpers below append the numeric user id to a base path that already ends in
     * "/". User 42 gives, for example, "<files>/rc/42", with no trailing slash.
     */
    public static String getExternalUserDirPath(Context context) {
        return FileUtils.getExternalRcDirPath() + getUserId(context);
    }

    public static String getInternalUserDirPath(Context context) {
        return FileUtils.getInternalRcDirPath() + getUserId(context);
    }

    public static String getExternalImageDirPath(Context context) {
        return FileUtils.getExternalImageDirPath() + getUserId(context);
    }

    public static String getInternalImageDirPath(Context context) {
        return FileUtils.getInternalImageDirPath() + getUserId(context);
    }

    public static String getMmsDirPath(Context context) {
        return FileUtils.getInternalMmsDirPath() + getUserId(context);
    }

    /**
     * Gives a path with a trailing slash under the current user's MMS directory, such as
     * "<files>/rc_mms/42/name/". It does not create the directory.
     */
    public static String getSubDirPath(String dirName) {
        return getMmsDirPath(IxleVanApp.getAppContext()) + "/" + dirName + "/";
    }

    /**
     * Has no trailing slash, unlike the base directory helpers.
     */
    public static String getLogsDirPath() {
        return getInternalRcDirPath() + "logs";
    }

    public static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The base directory helpers all end in "/" so callers can append names directly. The internal
     * ones depend on getAppFilesDir, and the external ones on the root captured at class load.
     */
    public static String getPicturesDirPath() {
        return getAppFilesDir() + "/pictures/";
    }

    public static String getInternalRcDirPath() {
        return getAppFilesDir() + "/rc/";
    }

    public static String getExternalRcDirPath() {
        return externalStoragePath + "/rc/";
    }

    public static String getInternalImageDirPath() {
        return getAppFilesDir() + "/rc_image/";
    }

    public static String getExternalImageDirPath() {
        return externalStoragePath + "/rc_image/";
    }

    public static String getInternalMmsDirPath() {
        return getAppFilesDir() + "/rc_mms/";
    }

    /**
     * Null or empty paths give false instead of building a File.
     */
    public static boolean fileExists(String filePath) {
        return !TextUtils.isEmpty(filePath) && new File(filePath).exists();
    }

    public static String getFilesDirPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator;
    }

    /**
     * The database file is named after the user id alone, such as "<files>/42", in the root of the
     * files directory.
     */
    public static String getDbFilePath(Context context) {
        return getDbFilePath(context, GeneralSettings.getInstance().getCurrentUser());
    }

    public static String getDbFilePath(Context context, long newUserId) {
        return getFilesDirPath(context) + newUserId;
    }

    public static String getTempDbPath(Context context) {
        return getFilesDirPath(context) + "rcm_tmp.db";
    }

    public static boolean dbFileExists(Context context) {
        return new File(getDbFilePath(context)).exists();
    }

    /**
     * The internal ".nomedia" marker is always attempted, the external one only when storage is
     * mounted. Any Throwable, including a security failure, is logged and swallowed.
     */
    public static void createNoMediaFiles() {
        try {
            createNoMediaFile(new File(getInternalRcDirPath() + ".nomedia"));

            if (isStorageMounted()) {
                createNoMediaFile(new File(getExternalRcDirPath() + ".nomedia"));
            } else {
                ReleaseLogger.warn("[RC] FileUtils", "nomedia: SDcard not accessable");
            }

        } catch (Throwable e) {
            Logger3.warn("[RC] FileUtils", "nomedia: " + e.getMessage());
        }
    }

    /**
     * Does nothing if the marker already exists. Otherwise it creates the missing parent folders
     * first, because createNewFile fails when the parent directory is absent.
     */
    private static void createNoMediaFile(File noMediaFile) {
        if (!noMediaFile.exists()) {
            File parentFolder = noMediaFile.getParentFile();

            if (parentFolder != null) {
                if (parentFolder.exists() || parentFolder.mkdirs()) {
                    try {
                        noMediaFile.createNewFile();

                    } catch (IOException e) {
                        Logger3.warn("[RC] FileUtils", "nomedia: it's not possible to create the file: " + e.getMessage());
                    }

                } else {
                    Logger3.warn("[RC] FileUtils", "nomedia: it's not possible to create the file folder: " +
                            noMediaFile.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Returns the suffix of the first entry in the directory whose name starts with
     * "rc_attachment_". For example "rc_attachment_ab12" yields "ab12". It returns null if the
     * path does not exist or no entry matches.
     */
    private static String findAttachmentName(String path) {

        File dir = new File(path);
        String token = null;
        if (dir.exists()) {
            File[] files = dir.listFiles();
            // The order of entries from listFiles is not defined, so with several matching entries
            // the one chosen is not fixed.
            if (files.length > 0) {
                for (File file : files) {
                    String name = file.getName();
                    if (name.startsWith("rc_attachment_")) {
                        return name.substring("rc_attachment_".length(), name.length());
                    }
                }
            }
        }

        return token;
    }

    /**
     * Gives "<files>/new_rc_attachment/<uid>/". It does not create the directory.
     */
    public static String getNewAttachmentDirPath(Context context) {
        String path = getAppFilesDir() + File.separator + "new_rc_attachment";

        return path + File.separator + getUserId(context) + File.separator;
    }

    /**
     * rc_attachment_%token%/%uid%/
     */
    public static String getAttachmentDirPath(Context context) {
        // The token found under the external files directory becomes part of the directory name.
        // If nothing is found, the name falls back to the bare prefix "rc_attachment_" with no
        // token.
        String path = IxleVanApp.getAppContext().getExternalFilesDir(null) + File.separator + "rc_attachment_";
        String token = findAttachmentName(IxleVanApp.getAppContext().getExternalFilesDir(null) + File.separator);

        return path + (token == null ? "" : token) + File.separator + getUserId(context) + File.separator;
    }

    /**
     * Creates the draft directory as a side effect before returning it, so callers can open output
     * streams in it right away. The mkdirs result is not checked.
     */
    public static String getDraftDirPath(Context context) {
        String path = getInternalUserDirPath(context) + File.separator + "rc_draft" + File.separator;
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }

    /**
     * The context argument is ignored. The id always comes from the current user in
     * GeneralSettings.
     */
    private static long getUserId(Context context) {
        return GeneralSettings.getInstance().getCurrentUser();
    }

    /**
     * Chooses the destination by where the source lives. Files in the app files directory, but
     * outside the rc and new-attachment trees, go to "<files>/<subPath>". Files in the external
     * attachment directory go there too. Anything else goes to the user's draft directory. An
     * empty path does nothing.
     */
    public static void copyFileToStorage(String filePath, String subPath) {
        if (!TextUtils.isEmpty(filePath)) {
            File src = new File(filePath);
            File dst;

            // The internal rc tree is itself inside the files directory, so it has to be excluded
            // here explicitly or it would take the first branch.
            if (filePath.startsWith(getAppFilesDir().getAbsolutePath()) && !filePath.startsWith(getInternalRcDirPath())
                    && !filePath.startsWith(getNewAttachmentDirPath(IxleVanApp.getAppContext()))) {
                dst = new File(getAppFilesDir().getAbsolutePath(), subPath);
            } else if (filePath.startsWith(getAttachmentDirPath(IxleVanApp.getAppContext()))) {
                dst = new File(getAppFilesDir().getAbsolutePath(), subPath);

            } else {
                dst = new File(getDraftDirPath(IxleVanApp.getAppContext()) + subPath);
            }

            copyFile(src, dst);
        }
    }

    /**
     * Works only for an existing, readable regular file; otherwise it returns silently. The
     * destination is truncated or created, but its parent directory must already exist. The loop
     * stops when read returns 0 or -1.
     */
    public static void copyFile(File src, File dst) {
        if (src.exists() && src.isFile() && src.canRead()) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(src);
                out = new FileOutputStream(dst);

                byte[] buf = new byte[500 * 1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }

            } catch (Exception e) {
                Logger3.error("[RC] FileUtils", e.getMessage());
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }

                    // Runs after both streams are closed, whether or not the copy succeeded.
                    System.gc();
                } catch (Exception e) {
                    Logger3.error("[RC] FileUtils", e.getMessage());
                }
            }
        }
    }

    /**
     * Same copy loop as copyFile, but the destination is always the user's draft directory with
     * subPath appended. getDraftDirPath creates that directory first.
     */
    public static void copyFileToDraftDir(File src, String subPath) {
        if (src.exists() && src.isFile() && src.canRead()) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(src);
                out = new FileOutputStream(new File(getDraftDirPath(IxleVanApp.getAppContext()) + subPath));

                byte[] buf = new byte[500 * 1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }

            } catch (Exception e) {
                Logger3.error("[RC] FileUtils", e.getMessage());
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }

                    System.gc();
                } catch (Exception e) {
                    Logger3.error("[RC] FileUtils", e.getMessage());
                }
            }
        }
    }

    /**
     * Leaves the source stream open, so closing it is the caller's job. A null stream or an empty
     * subPath writes nothing.
     */
    public static void writeStreamToDraftDir(InputStream src, String subPath) {
        if (src != null && !TextUtils.isEmpty(subPath)) {
            OutputStream out = null;
            try {
                out = new FileOutputStream(new File(getDraftDirPath(IxleVanApp.getAppContext()) + subPath));

                byte[] buf = new byte[500 * 1024];
                int len;
                while ((len = src.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }

            } catch (Exception e) {
                Logger3.error("[RC] FileUtils", e.getMessage());
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (Exception e) {
                    Logger3.error("[RC] FileUtils", e.getMessage());
                }
            }
        }
    }

    /**
     * Creates the destination's parent directories first. It copies only when createNewFile
     * reports that it created the destination just now. An existing destination is never touched,
     * and the call then ends without error.
     */
    public static void copyFileIfAbsent(File src, File dst) {
        if (src.exists() && src.isFile() && src.canRead()) {
            InputStream in = null;
            OutputStream out = null;
            try {

                File tmpDir = dst.getParentFile();
                if (!tmpDir.exists()) {
                    tmpDir.mkdirs();
                }

                if (!dst.exists() && dst.createNewFile()) {
                    in = new FileInputStream(src);
                    out = new FileOutputStream(dst);

                    byte[] buf = new byte[500 * 1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                }
            } catch (Exception e) {
                Logger3.error("[RC] FileUtils", e.getMessage());
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }

                    System.gc();
                } catch (Exception e) {
                    Logger3.error("[RC] FileUtils", e.getMessage());
                }
            }
        }
    }

    /**
     * Picks the unit from the base-1024 logarithm. For 1536 bytes, log10(1536)/log10(1024) is
     * about 1.06, which truncates to 1, so the result is 1536/1024 formatted as "1.5 KB". For 1000
     * bytes the group is 0, giving "1,000 B".
     */
    public static String formatFileSize(long bytes) {
        String s = null;
        // Zero and negative sizes return null. Any error caught below also gives null.
        if (bytes > 0) {
            String[] units = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};
            try {
                int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
                DecimalFormat dec = new DecimalFormat("#,##0.#");
                s = dec.format(bytes / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
            } catch (Throwable e) {
            }
        }

        return s;
    }

    /**
     * Returns false for directories and missing paths, because isFile is false for both.
     */
    public static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        return file.isFile() && file.exists() && file.delete();
    }

    /**
     * Reads up to four leading bytes, which it consumes from the caller's stream, and turns them
     * into uppercase hex. It returns the extension of the first FaxFileTypes signature contained
     * in that hex. Bytes that were not read stay zero. If nothing matches it returns null.
     */
    public static String getFileTypeByStream(InputStream inputStream) {
        byte[] byteArray = new byte[4];
        try {
            inputStream.read(byteArray, 0, byteArray.length);
        } catch (IOException e) {
            Logger3.errorWithStack("[RC] FileUtils", "error getFileTypeByStream", e);
        }
        String s = TimeFormatUtils.toHexString(byteArray).toUpperCase();

        Set<Map.Entry<String, String>> entrySet = FaxFileTypes.signatureToExtension.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            String key = entry.getKey();
            if (s.contains(key)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Loads the whole file into memory. The input stream is closed even when copying throws.
     */
    public static byte[] readFileBytes(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copyStream(in, out);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Copies in 1 KB chunks until end of stream. It closes neither stream.
     */
    public static void copyStream(InputStream src, OutputStream dst) throws IOException {
        byte[] buf = new byte[1024];
        while (true) {
            int bytes = src.read(buf);
            if (bytes == -1) {
                return;
            }

            dst.write(buf, 0, bytes);
        }
    }

    /**
     * The content URI uses the package name as the FileProvider authority, and its MIME type is
     * taken from the content resolver. Granting read permission lets the chosen app open the URI.
     * Any failure, such as a file outside the provider's configured paths, is logged and nothing
     * is shown.
     */
    public static void shareFile(Context context, File sourceFile) {
        try {
            Log.d("[RC] FileUtils", "shareToOtherApp " + sourceFile);
            Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName(), sourceFile);

            Log.d("[RC] FileUtils", "contentUri " + contentUri);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            ContentResolver cR = context.getContentResolver();
            String type = cR.getType(contentUri);
            shareIntent.setDataAndType(contentUri, type);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(shareIntent, context.getResources().getText(R.string.open_in)));
        } catch (Exception e) {
            Logger3.error("[RC] FileUtils", "Catched the crash: " + e.getMessage());

        }
    }

    /**
     * The caller passes the extension already lowercased and dotted. A ".jpeg" format also accepts
     * names ending in ".jpg".
     */
    private static boolean endsWithExtension(String name, String extension) {
        final String tmpName = name.toLowerCase();
        return tmpName.endsWith(extension) || (".jpeg".equals(extension) && tmpName.endsWith(".jpg"));
    }

    /**
     * Strips the name's existing extension when it matches the target format, so the new extension
     * is not doubled. The temp file goes in localDirPath, or in the user's MMS directory when that
     * path is empty.
     */
    public static File createImageTempFile(ImageItem imageItem, ImageFormat format, String localDirPath) throws IOException {

        String name = imageItem.name;
        String ext = "." + format.getFileExtension();
        ext = ext.toLowerCase();

        if (endsWithExtension(name, ext)) {
            name = name.substring(0, name.lastIndexOf("."));
        }

        File dir;
        if (TextUtils.isEmpty(localDirPath)) {
            dir = new File(FileUtils.getMmsDirPath(IxleVanApp.getAppContext()));
        } else {
            dir = new File(localDirPath);
        }

        // File.createTempFile rejects prefixes shorter than three characters. For example "ab.jpg"
        // saved as ".jpeg" is stripped to "ab" and padded to "ab--".
        return File.createTempFile(name.length() < 3 ? name + "--" : name, ext, dir);
    }

    /**
     * Always closes the output file, but leaves the input stream open. Errors are rethrown
     * unchanged to the caller.
     */
    public static void writeStreamToFile(InputStream input, File file) throws IOException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[4 * 1024]; // or other buffer size
                int read;

                while ((read = input.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.flush();

            } finally {
                out.close();
            }
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        }
    }

    /**
     * The target is the public Pictures directory. If it cannot be created, nothing is saved and
     * no callback runs.
     */
    public static void saveImage(final Context context, ImageItem imageItem) {
        Log.e("[RC] FileUtils", "saveImageToGallery " + imageItem.name + ", url = " + imageItem.getUri());

        final File dir = FileUtils.getAlbumStorageDir("");
        if (dir != null) {
            // On success the saved file is registered with the gallery. On error the storage-full
            // dialog may be shown.
            BitmapUtils.saveImage(imageItem, new BitmapUtils.ImageSaveCallback() {
                @Override
                public void onSaved(File file, String fileName) {
                    if (file != null) {
                        Log.e("[RC] FileUtils", "shareImage file != null");
                        insertImageToGallery(context, file, fileName);
                    }
                }

                @Override
                public void onError(BitmapUtils.ImageSaveError error) {
                    showStorageFullDialog(context, error);
                }
            }, dir.getAbsolutePath());
        }
    }

    /**
     * No dialog appears for FETCH_FROM_FRESCO_ERROR or when the context is not an Activity.
     * Otherwise the dialog is posted to the UI thread, so it can be raised from whatever thread
     * the callback runs on.
     */
    private static void showStorageFullDialog(final Context context, BitmapUtils.ImageSaveError error) {
        boolean showToast = error != BitmapUtils.ImageSaveError.FETCH_FROM_FRESCO_ERROR;
        if (showToast && context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    new AlertDialog.Builder(context)
                            .setTitle(R.string.storage_is_full)
                            .setMessage(R.string.storage_is_full_message)
                            .setPositiveButton(R.string.dialog_btn_ok, null)
                            .show();

                }
            });
        }
    }

    /**
     * Inserts a MediaStore row that stores the file's absolute path and the current time as the
     * date taken. It broadcasts a scan only when the insert returns a URI. The toast is shown
     * whenever the file name is non-empty, even if the insert returned null.
     */
    public static void insertImageToGallery(final Context context, File file, String fileName) {
        Log.d("[RC] FileUtils", "saveImageToGallery " + fileName);
        if (!TextUtils.isEmpty(fileName)) {
            final ContentValues contentValues = new ContentValues();
            long currentTime = System.currentTimeMillis();
            contentValues.put(MediaStore.Images.Media.DATE_TAKEN, currentTime);
            contentValues.put(MediaStore.Images.Media.MIME_TYPE, fileName);
            contentValues.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            ContentResolver contentResolver = context.getContentResolver();
            Uri imagePath = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            Log.d("[RC] FileUtils", "saveImageToGallery imagePath " + imagePath);
            if (imagePath != null) {
                Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imagePath);
                context.sendBroadcast(scanFileIntent);
            }
            showPhotoSavedToast(context);
        }
    }

    /**
     * Shown only for Activity contexts, posted to the UI thread.
     */
    private static void showPhotoSavedToast(final Context context) {
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.photo_saevd, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * An empty album name means the Pictures root itself. The method returns null if the path is
     * not a directory and mkdirs fails, which also happens when a plain file already sits at that
     * path.
     */
    public static File getAlbumStorageDir(String albumName) {
        File file = null;
        if (albumName.isEmpty()) {
            file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        } else {
            file = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), albumName);
        }
        Log.d("[RC] FileUtils", "getAlbumStorageDir " + file);
        if (!file.exists() || !file.isDirectory()) {
            if (!file.mkdirs()) {
                Log.e("[RC] FileUtils", "Directory not created");
                return null;
            }
        }
        return file;
    }

    /**
     * Returns 0 for a missing file or on any error. Otherwise it returns the stream's available()
     * estimate rather than File.length, and logs both values.
     */
    public static long getFileSize(File f) {
        long size = 0;
        FileInputStream fis = null;
        try {
            if (!f.exists())
                return size;

            fis = new FileInputStream(f);
            size = fis.available();
            Log.e("[RC] FileUtils", "available:" + size + "==length:" + f.length());
        } catch (Exception e) {
            Logger3.error("[RC] FileUtils", "getFileSize() e:" + e.getMessage());
        } finally {
            if (fis != null)
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return size;
    }

    /**
     * Looks only at the last dot in the whole string, and returns what follows it without the dot.
     * "a.tar.gz" gives "gz", "a." gives "", and a name with no dot gives null.
     */
    public static String getFileExtension(String fileName) {
        String extension = null;
        if (fileName != null) {
            int index = fileName.lastIndexOf(".");
            if (index != -1) {
                extension = fileName.substring(index + 1);
            }
        }
        return extension;
    }


    /**
     * With no "/" in the path, lastIndexOf returns -1, so the whole string is returned.
     */
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf("/") + 1);
    }

    /**
     * File.lastModified returns 0 for a missing file.
     */
    public static long getFileLastModified(String path) {
        File file = new File(path);
        return file.lastModified();
    }

    /**
     * Renames the directory that contains filePath, not the file itself. It returns false if the
     * rename fails.
     */
    public static boolean renameParentDir(String filePath, String dest) {
        return new File(filePath).getParentFile().renameTo(new File(dest));
    }

    public static boolean renameFile(String filePath, String fileDst) {
        return new File(filePath).renameTo(new File(fileDst));
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity context. When no app can handle
     * the URI and MIME type, an alert is shown instead of throwing.
     */
    public static void openFile(Context context, String path, String mimeType) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName(), new File(path));
        intent.setDataAndType(uri, mimeType);

        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            AppAlertDialog.showAlert(context, R.string.rc_documents_no_app_title, R.string.no_support_app_message);
        }
    }


    /**
     * A missing file has lastModified 0, so it formats the epoch start in the device's locale and
     * time zone.
     */
    public static String getFileModifiedDate(String path) {
        File file = new File(path);
        return (new Date(file.lastModified()).toLocaleString());
    }

}
