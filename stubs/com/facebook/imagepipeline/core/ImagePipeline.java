// Stand-in for Fresco's ImagePipeline, in plain Java: reads an image's bytes (a resource, a file
// or content uri, or a network uri kept in a disk cache under the app's cache folder), decodes
// them with BitmapFactory (downsampled to the request's ResizeOptions, turned by its rotation),
// and keeps decoded bitmaps in a memory cache. Local images load on the caller's thread, network
// ones on a worker thread, with the bitmap handed to the main thread.
package com.facebook.imagepipeline.core;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.facebook.common.memory.PooledByteBuffer;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImagePipeline {
    public interface BitmapCallback {
        void onBitmap(Bitmap bitmap);

        void onFailure(Throwable cause);
    }

    private final Context context;
    private final ImagePipelineConfig config;
    private final File diskCache;
    private final ExecutorService worker = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LruCache<String, Bitmap> memoryCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };

    public ImagePipeline(Context context, ImagePipelineConfig config) {
        this.context = context;
        this.config = config;
        this.diskCache = new File(context.getCacheDir(), "image_cache");
    }

    public void clearCaches() {
        memoryCache.evictAll();
        File[] files = diskCache.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public boolean isInBitmapMemoryCache(Uri uri) {
        String prefix = uri.toString() + "#";
        for (String key : memoryCache.snapshot().keySet()) {
            if (key.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public boolean isInDiskCacheSync(Uri uri) {
        return diskFile(uri).exists();
    }

    public void evictFromCache(Uri uri) {
        String prefix = uri.toString() + "#";
        for (String key : memoryCache.snapshot().keySet()) {
            if (key.startsWith(prefix)) {
                memoryCache.remove(key);
            }
        }
        diskFile(uri).delete();
    }

    /** The encoded bytes of the request's image, fetched on a worker thread. */
    public DataSource<CloseableReference<PooledByteBuffer>> fetchEncodedImage(final ImageRequest request, Object callerContext) {
        final DataSource<CloseableReference<PooledByteBuffer>> dataSource = new DataSource<>();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    dataSource.setResult(CloseableReference.of(new PooledByteBuffer(readBytes(request.getSourceUri()))));
                } catch (Throwable t) {
                    dataSource.setFailure(t);
                }
            }
        });
        return dataSource;
    }

    public void fetchBitmap(final ImageRequest request, final BitmapCallback callback) {
        final String key = request.getSourceUri() + "#" + request.getResizeOptions();
        Bitmap cached = memoryCache.get(key);
        if (cached != null) {
            callback.onBitmap(cached);
            return;
        }
        if (isNetwork(request.getSourceUri()) && !isInDiskCacheSync(request.getSourceUri())) {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap;
                    try {
                        bitmap = decode(request, key);
                    } catch (final Throwable t) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(t);
                            }
                        });
                        return;
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onBitmap(bitmap);
                        }
                    });
                }
            });
            return;
        }
        // Here the callback runs before fetchBitmap returns, whereas Fresco decodes on its
        // background executors.
        try {
            callback.onBitmap(decode(request, key));
        } catch (Throwable t) {
            callback.onFailure(t);
        }
    }

    private Bitmap decode(ImageRequest request, String key) throws IOException {
        byte[] bytes = readBytes(request.getSourceUri());
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (config.downsampleEnabled && request.getResizeOptions() != null) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            int sample = 1;
            while (options.outWidth / (sample * 2) >= request.getResizeOptions().width
                    && options.outHeight / (sample * 2) >= request.getResizeOptions().height) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (bitmap == null) {
            throw new IOException("Cannot decode " + request.getSourceUri());
        }
        int degrees = request.getRotationOptions() != null ? request.getRotationOptions().forcedAngle
                : request.isAutoRotateEnabled() ? exifDegrees(bytes) : 0;
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        memoryCache.put(key, bitmap);
        return bitmap;
    }

    private static int exifDegrees(byte[] bytes) {
        try {
            switch (new ExifInterface(new ByteArrayInputStream(bytes)).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    private static boolean isNetwork(Uri uri) {
        return "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
    }

    private File diskFile(Uri uri) {
        return new File(diskCache, Integer.toHexString(uri.toString().hashCode()));
    }

    private byte[] readBytes(Uri uri) throws IOException {
        InputStream in;
        if ("res".equals(uri.getScheme())) {
            in = context.getResources().openRawResource(Integer.parseInt(uri.getLastPathSegment()));
        } else if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
            in = new java.io.FileInputStream(uri.getPath());
        } else if (isNetwork(uri)) {
            File cached = diskFile(uri);
            if (!cached.exists()) {
                byte[] bytes = readAll(new URL(uri.toString()).openStream());
                diskCache.mkdirs();
                try (FileOutputStream out = new FileOutputStream(cached)) {
                    out.write(bytes);
                }
                return bytes;
            }
            in = new java.io.FileInputStream(cached);
        } else {
            // Any other scheme goes to the ContentResolver, which opens content, android.resource
            // and file uris. Asset and data uris therefore fail here, though Fresco loads them.
            ContentResolver resolver = context.getContentResolver();
            in = resolver.openInputStream(uri);
            if (in == null) {
                throw new IOException("Cannot open " + uri);
            }
        }
        return readAll(in);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
