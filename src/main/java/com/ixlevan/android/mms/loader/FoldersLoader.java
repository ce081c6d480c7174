/*
 * Loads device images into folders on a thread-pool AsyncTask and passes the FolderList to the
 * callback on the main thread. Each row from MediaQueries.query goes into a synthetic all-images
 * folder created for the first row, and also into the folder for its parent directory. The pass
 * stops once the all-images folder grows past the limit inherited from LocalImageLoader, which
 * also supplies the URI. The base class's path-prefix selection is not applied here.
 */
package com.ixlevan.android.mms.loader;

import android.content.Context;
import android.os.AsyncTask;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.mms.models.FolderItem;
import com.ixlevan.android.mms.models.FolderList;
import com.ixlevan.android.mms.models.ImageItem;

public class FoldersLoader extends LocalImageLoader {

    public class LoadFoldersTask extends AsyncTask<Void, Void, FolderList> {

        private final Context context;
        private final ResultCallback callback;

        public LoadFoldersTask(Context context, ResultCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected FolderList doInBackground(Void... voids) {
            return loadFolders(voids);
        }

        protected FolderList loadFolders(Void... voids) {
            // Stays null when the query gives no cursor or no rows, so the callback receives null
            // rather than an empty FolderList.
            FolderList folderList = null;
            FolderItem allImagesFolder = null;

            MediaQueries.ImageCursor images = MediaQueries.query(context, getUri(),
                    MediaQueries.PROJECTION,
                    "",
                    getLimit());
            if (images == null) {
                Logger3.debug("LoadFolderAndImagesTask", "Empty images");

            } else {
                if (images.cursor.moveToFirst()) {
                    folderList = new FolderList();
                    do {
                        ImageItem image = images.readImage();
                        // True only for the first row, because the all-images folder is added
                        // right away. That folder takes the first image's path as its cover and
                        // becomes index 0, the current folder.
                        if (folderList.getFolders().isEmpty()) {
                            // All images items
                            allImagesFolder = MediaQueries.createFolder(context.getString(R.string.all_images), image.path);
                            folderList.addFolder(allImagesFolder);
                            folderList.setCurrentIndex(0);
                        }

                        if (allImagesFolder != null) {
                            // Every image is added twice: here to the all-images folder, and below
                            // to its parent-directory folder.
                            allImagesFolder.addImage(image);
                        }

                        FolderItem folder = MediaQueries.addToFolder(image, folderList);
                        folder.addImage(image);

                        // stop once the "all images" folder holds more than the limit
                        if (allImagesFolder != null) {
                            // The size includes the camera item when createFolder added it. With
                            // limit 10 and the camera shown, the loop breaks after 10 images (size
                            // 11); without the camera, it breaks after 11. A limit of -1 never
                            // breaks here.
                            if (getLimit() != -1 && allImagesFolder.images.size() > getLimit()) {
                                break;
                            }
                        }

                        if (!images.cursor.moveToNext()) {
                            break;
                        }

                    } while (true);
                }
                images.cursor.close();
            }
            return folderList;
        }

        @Override
        protected void onPostExecute(FolderList folderList) {
            onFoldersLoaded(folderList);
        }

        /**
         * Runs on the main thread through onPostExecute; a null callback drops the result.
         */
        protected void onFoldersLoaded(FolderList folderList) {
            super.onPostExecute(folderList);
            if (callback != null) {
                callback.onResult(folderList);
            }
        }
    }

    @Override
    public void load(Context context, ImageLoader.ResultCallback callback) {
        // Each call starts a new task on the shared pool. There is no loading guard like the one
        // in LocalImageLoader.load, so overlapping calls each run their own query.
        new LoadFoldersTask(context, callback)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
