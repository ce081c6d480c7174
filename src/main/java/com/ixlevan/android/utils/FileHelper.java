package com.ixlevan.android.utils;

import android.content.Context;

import com.ixlevan.android.IxleVanApp;

import java.io.File;

/**
 * Paths of the current user's files: downloaded message attachments and the image folder
 * (internal, or external storage when asked for).
 */
public class FileHelper {

    /** Where a message's attachment is downloaded (see RestRequestGetMessageAttachment). */
    public static String getMessageFilePath(Context context, String messageId, String extension) {
        return FileUtils.buildFileNameForPath(FileUtils.getInternalUserDirPath(context), messageId, extension);
    }

    public static String resolvePath(String fileName, boolean useExternal) {
        Context context = IxleVanApp.getAppContext();
        String dir = useExternal ? FileUtils.getExternalImageDirPath(context) : FileUtils.getInternalImageDirPath(context);
        return dir + File.separator + fileName;
    }

    public static File resolveFile(String fileName, boolean useExternal) {
        return new File(resolvePath(fileName, useExternal));
    }

    public static File resolveInternalFile(String fileName) {
        return resolveFile(fileName, false);
    }
}
