/*
 * Wraps MediaStore image queries for the loaders. query builds an optional path-prefix LIKE filter
 * and a newest-first order with an optional row limit. It returns the cursor together with its
 * column indexes, which readImage uses to build one ImageItem per row. createFolder and
 * addToFolder build FolderItems for FoldersLoader, and addToFolder reuses a folder whose path
 * matches the image's parent directory. Callers own the returned cursor and close it.
 */
package com.ixlevan.android.mms.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.ixlevan.android.mms.imagepicker.ImagePickerConfig;
import com.ixlevan.android.mms.models.FolderItem;
import com.ixlevan.android.mms.models.FolderList;
import com.ixlevan.android.mms.models.ImageItem;
import com.ixlevan.android.utils.FileUtils;

import java.io.File;

public class MediaQueries {

    /**
     * Columns that both loaders request; readImage reads only the id, data path, display name and
     * date added.
     */
    public static final String[] PROJECTION = new String[]{
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media._ID};

    /**
     * Column indexes are resolved once per query, so readImage does no name lookups per row.
     * readImage reads whatever row the cursor is on, so callers position the cursor first.
     */
    public static class ImageCursor {
        Cursor cursor;
        int idColumn;
        int dataColumn;
        int nameColumn;
        int dateColumn;

        public ImageItem readImage() {
            long id = cursor.getLong(idColumn);
            String path = cursor.getString(dataColumn);
            String name = cursor.getString(nameColumn);
            long date = cursor.getLong(dateColumn);
            return new ImageItem(id, name, path, date);
        }
    }

    protected static ImageCursor query(Context context, Uri uri, String[] projection, String selection, int limit) {
        String[] selectionArgs = null;
        if (!TextUtils.isEmpty(selection)) {
            // Path prefix is bound as an argument, not concatenated into the SQL
            selectionArgs = new String[]{selection + "%"};
            selection = MediaStore.Images.Media.DATA + " LIKE ?";
        } else {
            selection = "";
        }
        String limitOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";
        // The limit rides on the sort order, giving for example date_added DESC LIMIT 20; zero and
        // negative values add nothing.
        if (limit > 0) {
            limitOrder += " LIMIT " + limit;
        }
        Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, limitOrder);
        if (cursor != null) {
            ImageCursor images = new ImageCursor();
            images.cursor = cursor;
            images.idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            images.dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            images.nameColumn = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
            images.dateColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
            return images;
        }
        // Returns null when the resolver gives no cursor, and both loaders check for that case.
        return null;
    }

    protected static FolderItem createFolder(String name, String cover) {
        FolderItem folderCamera = new FolderItem(name, "", cover);
        // The synthetic folder is hidden and has an empty path; when the camera is enabled, its
        // first entry is the camera item, ahead of any images.
        folderCamera.setHidden(true);
        if (ImagePickerConfig.showCamera) {
            folderCamera.addImage(ImagePickerConfig.cameraItem);
        }
        return folderCamera;
    }

    protected static FolderItem addToFolder(ImageItem image, FolderList folders) {
        // Folders are matched by the parent directory's absolute path. For example,
        // /sdcard/DCIM/a.jpg goes into the folder for /sdcard/DCIM, which, when new, is named by
        // FileUtils.getFileName and uses a.jpg as its cover.
        String folderPath = new File(image.path).getParentFile().getAbsolutePath();
        FolderItem folder = folders.getFolderByPath(folderPath);
        if (folder == null) {
            folder = new FolderItem(FileUtils.getFileName(folderPath), folderPath, image.path);
            folders.addFolder(folder);
        }
        return folder;
    }
}
