/*
 * Loads images from a MediaStore URI on a thread-pool AsyncTask, newest first, optionally filtered
 * by path prefix and capped by a limit. It returns ImageItems whose files exist and are non-empty.
 * A loading flag lets only one task run at a time and is cleared when the result is delivered.
 * Adding the first change listener registers a ContentObserver on the URI that forwards changes to
 * notifyChanged, and removing the last listener unregisters it.
 */
package com.ixlevan.android.mms.loader;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.mms.models.ImageItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalImageLoader extends ImageLoader {

    public static final Uri DEFAULT_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    private final Uri uri;
    private final String selection;
    private final Integer limit;

    /**
     * Set by load and cleared in onImagesLoaded. While it is true, further load calls are ignored,
     * and their callbacks never receive a result.
     */
    private boolean loading = false;
    private ContentObserver observer;

    /**
     * The selection is a path prefix, as handled in MediaQueries.query.
     */
    public LocalImageLoader(Uri uri, String selection, int limit) {
        this.uri = uri;
        this.selection = selection;
        this.limit = limit;
    }

    public LocalImageLoader() {
        this(DEFAULT_URI, "", -1);
    }

    public LocalImageLoader(int limit) {
        this(DEFAULT_URI, "", limit);
    }

    public Integer getLimit() {
        return limit;
    }

    public Uri getUri() {
        return uri;
    }

    public class LoadLocalImagesTask extends AsyncTask<Void, Void, List<ImageItem>> {

        private final Context context;
        private final ResultCallback callback;

        public LoadLocalImagesTask(Context context, ResultCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected List<ImageItem> doInBackground(Void... voids) {
            return loadImages(voids);
        }

        protected List<ImageItem> loadImages(Void... voids) {
            List<ImageItem> list = new ArrayList<>();
            MediaQueries.ImageCursor images = MediaQueries.query(context, uri,
                    MediaQueries.PROJECTION,
                    selection,
                    limit);
            if (images == null) {
                Logger3.debug("LoadLocalImagesTask", "Empty images");

            } else {
                try {
                if (images.cursor.moveToFirst()) {
                    do {
                        ImageItem image = images.readImage();
                        // Rows whose file is missing or zero-length are skipped, so the list can
                        // be shorter than the number of rows read.
                        File imageFile = new File(image.path);
                        if (imageFile.exists() && imageFile.length() > 0) {
                            list.add(image);
                        }
                        if (!images.cursor.moveToNext()) {
                            break;
                        }

                        // Counts kept images, not rows. A positive limit is also sent as LIMIT in
                        // the query. A limit of 0 adds no LIMIT there, but this test then breaks
                        // after the first row, so at most one image is returned.
                        if (limit != -1 && list.size() >= limit) {
                            break;
                        }

                    } while (true);
                }
                } finally {
                    // The finally block closes the cursor even if reading a row or checking a file
                    // throws.
                    images.cursor.close();
                }
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<ImageItem> images) {
            onImagesLoaded(images);
        }

        /**
         * Runs on the main thread. loading is cleared only after the callback returns, so a load
         * call made from inside the callback is still ignored.
         */
        protected void onImagesLoaded(List<ImageItem> images) {
            super.onPostExecute(images);
            if (callback != null) {
                callback.onResult(images);
            }
            loading = false;
        }
    }

    // region Load local images, loader callbacks

    @Override
    public void load(Context context, ImageLoader.ResultCallback callback) {
        // This will simulate loader like as standard loader manager,
        if (!loading) {
            // The flag is set on the calling thread before the task starts, so a second call made
            // right away is skipped.
            loading = true;
            new LoadLocalImagesTask(context, callback)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void addListener(Context context, ImageLoader.ChangeListener listener) {
        super.addListener(context, listener);
        // Only one observer is registered, however many listeners are added.
        if (observer == null) {
            registerObserver(context);
        }
    }

    @Override
    public void removeListener(Context context, ImageLoader.ChangeListener listener) {
        super.removeListener(context, listener);
        // The observer is unregistered only once no listeners remain; removing a listener that was
        // never added still reaches this check.
        if (listeners.size() < 1 && observer != null) {
            unregisterObserver(context);
            observer = null;
        }
    }

    private void registerObserver(Context context) {
        // new Handler() binds to the calling thread's Looper. addListener must therefore run on a
        // thread that has one, and onChange, and with it every listener, runs on that thread.
        observer = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                notifyChanged();
            }
        };
        // Passing true also reports changes to URIs below this one.
        context.getContentResolver().registerContentObserver(uri, true, observer);
    }

    private void unregisterObserver(Context context) {
        context.getContentResolver().unregisterContentObserver(observer);
    }

    //endregion

}
