/*
 * Static helpers that turn image files and URIs into bitmaps, files and Fresco requests. One path
 * resolves a content or file URI to a path, decodes it subsampled to a pixel budget, rotates it by
 * the stored orientation and then deletes the source. Another fetches encoded bytes through the
 * Fresco pipeline, writes them to a temp file and reports through ImageSaveCallback. A third
 * copies an image into the MMS directory, re-encoding it as JPEG when it exceeds the size limit.
 * The display helpers measure an image on a background thread, size a SimpleDraweeView to it and
 * attach a resized Fresco request, using a lazily created hierarchy builder shared by every call.
 */
package com.ixlevan.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.internal.Closeables;
import com.facebook.common.memory.PooledByteBuffer;
import com.facebook.common.memory.PooledByteBufferInputStream;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imageformat.ImageFormat;
import com.facebook.imageformat.ImageFormatChecker;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.common.RotationOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.mms.models.ImageItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;

public final class BitmapUtils {

    private BitmapUtils() {}

    /**
     * Rotates the bitmap by the specified degree. If a new bitmap is created, the original bitmap is recycled.
     */
    private static Bitmap rotateBitmap(Bitmap b, int degrees) {
        // Returns the input unchanged when degrees is 0, when the bitmap is null, or when the
        // rotated copy cannot be allocated; in the last case the error is only logged.
        if (degrees != 0 && b != null) {
            Matrix m = new Matrix();
            m.setRotate(degrees, (float) b.getWidth() / 2, (float) b.getHeight() / 2);
            try {
                Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
                // createBitmap may hand back the same instance when nothing changes, so the source
                // is recycled only when a distinct copy was made; recycling the shared instance
                // would leave the caller with an unusable bitmap.
                if (b != b2) {
                    b.recycle();
                    b = b2;
                }
            } catch (OutOfMemoryError ex) {
                Logger3.errorWithStack(TAG, "rotate()", ex);
            }
        }
        return b;
    }

    private static Bitmap decodeSampledBitmap(String filePath, int maxPixels) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions, so the sample size can be chosen before
            // any pixel memory is allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            // An outWidth or outHeight of -1 means the file could not be read as an image, and
            // null is returned.
            if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
                return bitmap;
            }
            // minSideLength is -1, so only the pixel budget limits the size; for example, a
            // 4000x3000 file with maxPixels 3,200,000 gives a raw size of 2, which stays 2 after
            // rounding.
            options.inSampleSize = BitmapUtils.computePowerOfTwoSampleSize(options, -1, maxPixels);
            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            options.inDither = false;
            // RGB_565 stores two bytes per pixel instead of four and drops alpha, which halves the
            // memory of the decoded bitmap.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = BitmapFactory.decodeFile(filePath, options);
        } catch (OutOfMemoryError error) {
            Logger3.error(TAG, "OutOfMemoryError " + error);
        }
        return bitmap;
    }

    /**
     * Computes a sample size satisfying the constraints given by minSideLength and maxNumOfPixels.
     * Sizes up to 8 are rounded up to a power of two, larger ones to a multiple of 8.
     */
    private static int computePowerOfTwoSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        int initialSize = BitmapUtils.computeRawSampleSize(options, minSideLength, maxNumOfPixels);
        int roundedSize;
        // Example: a raw size of 5 doubles through 1, 2, 4 and 8 and returns 8, while a raw size
        // of 13 takes the other branch, (13 + 7) / 8 * 8 = 16.
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }
        return roundedSize;
    }

    /**
     * Derives the factor from two bounds. lowerBound is the smallest factor that keeps w*h/factor²
     * within maxNumOfPixels, and upperBound is the largest factor that keeps both sides at least
     * minSideLength; -1 disables a bound. Example: 4000x3000 with maxNumOfPixels 3,200,000 gives
     * ceil(sqrt(3.75)) = 2, and with minSideLength -1 the upper bound is 128, so 2 is returned.
     */
    private static int computeRawSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
        if (upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }
        // With both limits disabled no subsampling is done; otherwise the limit that was supplied
        // decides, and the minimum side takes precedence when both are given.
        if (maxNumOfPixels == -1 && minSideLength == -1) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }

    /**
     * Translates the EXIF orientation tag into clockwise degrees; mirrored or transposed
     * orientations and an unreadable file all yield 0.
     */
    private static int readExifRotationDegrees(String filePath) {
        int degrees = 0;
        try {
            ExifInterface exif = new ExifInterface(filePath);
            int exifRotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (exifRotation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            Log.e(TAG, "", e);
        }
        return degrees;
    }


    /**
     * Resolves the URI to a file path and a rotation, decodes the file within a budget of width *
     * height * 4 pixels, then deletes the file and returns the bitmap rotated upright. Returns
     * null when no path was found or decoding failed.
     */
    public static Bitmap loadScaledBitmap(Context context, Uri uri, int width, int height) {
        String filePath = null;
        String scheme = uri.getScheme();
        int rotateDegree = 0;
        // For content URIs the path and rotation come from the MediaStore DATA and ORIENTATION
        // columns of the first row, and for file URIs the rotation is read from EXIF; any other
        // scheme leaves the path null.
        if ("content".equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri, QUERY_COLUMNS, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int rotationColumn = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
                filePath = cursor.getString(dataColumn);
                rotateDegree = cursor.getInt(rotationColumn);
            }
            // The cursor is closed whether or not a row was found.
            if (cursor != null) cursor.close();
        } else if ("file".equals(scheme)) {
            filePath = uri.getPath();
            rotateDegree = readExifRotationDegrees(filePath);
        }
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(filePath)) {
            // Example: width 1000 and height 800 give a budget of 3,200,000 pixels.
            bitmap = BitmapUtils.decodeSampledBitmap(filePath, width * height * 4);
            // delete the source file.
            File file = new File(filePath);
            // The file is removed even when decoding returned null.
            if (file.exists())
                file.delete();
        }
        Logger3.info(TAG, "rotateDegree=" + rotateDegree);
        // rotateBitmap passes a null bitmap through, so the caller gets null when decoding failed.
        return rotateBitmap(bitmap, rotateDegree);
    }

    /**
     * Fetches the encoded bytes of image.getUri() through the Fresco pipeline and writes them
     * unchanged to a temp file that FileUtils creates for localDirPath. It then calls onSaved with
     * the file and a MIME type, or onError with the step that failed; the callback may be null.
     */
    public static void saveImage(final ImageItem image,
                                 final ImageSaveCallback imageSaveCallback,
                                 final String localDirPath) {
        final ImagePipeline imagePipeline = Fresco.getImagePipeline();
        Logger3.info(TAG, "image.getImageUri() " + image.getUri());
        // FULL_FETCH as the lowest permitted level lets the request go past the caches to the
        // source itself.
        ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(image.getUri())
                .setAutoRotateEnabled(true)
                .setLocalThumbnailPreviewsEnabled(true)
                .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                .setProgressiveRenderingEnabled(false)
                .build();
        DataSource<CloseableReference<PooledByteBuffer>> dataSource = imagePipeline.fetchEncodedImage(imageRequest, null);
        Logger3.info(TAG, "dataSource " + dataSource);
        // CallerThreadExecutor runs the subscriber on whichever thread delivers the result, so the
        // file write and the callback happen on that thread, which is not necessarily the main
        // thread.
        dataSource.subscribe(new BaseDataSubscriber<CloseableReference<PooledByteBuffer>>() {
            @Override
            protected void onNewResultImpl(DataSource<CloseableReference<PooledByteBuffer>> dataSource) {
                // Intermediate results are ignored, and only the final result is written.
                if (!dataSource.isFinished()) {
                    Logger3.error(TAG, "!dataSource.isFinished() ");
                    return;
                }
                CloseableReference<PooledByteBuffer> ref = dataSource.getResult();
                File file = null;
                ImageFormat imageFormat = null;
                if (ref != null && ref.get() != null) {
                    PooledByteBufferInputStream stream = new PooledByteBufferInputStream(ref.get());
                    try {
                        // The detected format is handed to FileUtils when the temp file is
                        // created, and later becomes the MIME type passed to onSaved.
                        imageFormat = ImageFormatChecker.getImageFormat(stream);
                        Logger3.info(TAG, "imageFormat " + imageFormat);
                        file = FileUtils.createImageTempFile(image, imageFormat, localDirPath);
                        Logger3.info(TAG, "save image to file " + file.getAbsolutePath());
                        FileUtils.writeStreamToFile(stream, file);
                    } catch (IOException ioe) {
                        // A write failure reports SAVE_DATA_TO_LOCAL_ERROR when a directory was
                        // given and SAVE_DATA_TO_INTERNAL_ERROR otherwise; the finally block still
                        // runs before the method returns.
                        file = null;
                        if (imageSaveCallback != null) {
                            if (!TextUtils.isEmpty(localDirPath)) {
                                imageSaveCallback.onError(ImageSaveError.SAVE_DATA_TO_LOCAL_ERROR);
                            } else {
                                imageSaveCallback.onError(ImageSaveError.SAVE_DATA_TO_INTERNAL_ERROR);
                            }
                        }
                        return;
                    } finally {
                        // The stream, the byte-buffer reference and the data source are released
                        // on both the success path and the IOException path, returning the pooled
                        // memory to Fresco.
                        Closeables.closeQuietly(stream);
                        CloseableReference.closeSafely(ref);
                        dataSource.close();
                    }
                } else {
                    // A finished result that holds no bytes is reported the same way as a fetch
                    // failure.
                    if (imageSaveCallback != null) {
                        imageSaveCallback.onError(ImageSaveError.FETCH_FROM_FRESCO_ERROR);
                    }
                    return;
                }
                // Reached only after the data was written to the file.
                if (imageSaveCallback != null) {
                    imageSaveCallback.onSaved(file, BitmapUtils.getMimeType(imageFormat));
                }
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<PooledByteBuffer>> dataSource) {
                dataSource.getFailureCause();
                // Every pipeline failure is reported as FETCH_FROM_FRESCO_ERROR, whatever its
                // cause.
                if (imageSaveCallback != null) {
                    imageSaveCallback.onError(ImageSaveError.FETCH_FROM_FRESCO_ERROR);
                }
            }
        }, CallerThreadExecutor.getInstance());
    }

    /**
     * Builds "image/" plus the format's file extension, so an extension of png yields image/png.
     * Returns an empty string for a null format or for one whose getFileExtension throws
     * UnsupportedOperationException.
     */
    private static String getMimeType(ImageFormat imageFormat) {
        String format = "";
        if (imageFormat == null) return format;
        try {
            format = "image/" + imageFormat.getFileExtension();
        } catch (UnsupportedOperationException uoe) {
            Logger3.error(TAG, "convertImageFormatToString error : " + uoe);
        }
        return format;
    }

    public static boolean isFileOversized(String filePath) {
        long fileSize = FileUtils.getFileSize(new File(filePath));
        // The limit is 20 * 1024 * 1024 = 20,971,520 bytes, and the comparison is strict, so a
        // file of exactly that size is not oversized.
        return fileSize > 20L * 1024 * 1024;
    }



    /**
     * Puts a copy of filePath under a new timestamped subfolder of the MMS directory and returns
     * its path. Files over MAX_MMS_IMAGE_SIZE are decoded subsampled, turned upright from EXIF and
     * re-encoded as JPEG under the limit; smaller files are copied byte for byte. Errors are only
     * logged, and the return value is then the target path if it was already built, otherwise
     * filePath itself.
     */
    public static String copyImageToInternal(Context context,String filePath){

        String dir = FileUtils.getMmsDirPath(context);
        String targetPath = filePath;

        try{
            String fileName = FileUtils.getFileName(filePath);
            targetPath = buildUniquePath(dir,fileName);
            // length() is in bytes, so files above 1,572,864 bytes are re-encoded.
            if (new File(filePath).length() > MAX_MMS_IMAGE_SIZE) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);
                // Example: a 4000x3000 image has 12,000,000 pixels, and 12,000,000 / 4,194,304 =
                // 2, so every second row and column is kept.
                options.inSampleSize = computeSubsampleFactor(options);
                options.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);

                // get the exif and rotate the bitmap
                int exifRotationDegrees = getExifRotation(filePath);
                if (exifRotationDegrees != 0) {
                    Matrix mat = new Matrix();
                    int w = bitmap.getWidth();
                    int h = bitmap.getHeight();
                    // The rotation is about the origin; createBitmap with a matrix shifts the
                    // transformed bounds so that the result starts at 0,0.
                    mat.setRotate(exifRotationDegrees);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, mat, true);
                }
                compressBitmapToFile(bitmap, targetPath, MAX_MMS_IMAGE_SIZE);
            } else {
                FileUtils.copyFileIfAbsent(new File(filePath), new File(targetPath));
            }
        }catch (Exception e){
            Logger3.error(TAG, "copyImageToInternalFile() e:" + e.getMessage());
        }
        return targetPath;

    }

    /**
     * Re-encodes the bitmap as JPEG in memory at quality 90, lowering the quality by 10 until the
     * byte count is no more than fileSizeThredHold, then writes the bytes to path and creates
     * parent directories as needed. An existing file at path is left untouched. The bitmap is
     * recycled at the end, so the caller must not use it afterwards.
     */
    private static void compressBitmapToFile(Bitmap bitmap, String path, double fileSizeThredHold) throws IOException {

        ByteArrayOutputStream fOut = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
        int fileSize= fOut.toByteArray().length;
        //check the file size, if it is still larger than the limit, continue process
        while(fileSize > fileSizeThredHold ){
            fOut.reset();
            quality = quality-10;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fOut);
            fileSize = fOut.toByteArray().length;
        }

        File newFile = new File(path);
        File parent = newFile.getParentFile();
        if ( ! parent.exists() ) {
            parent.mkdirs();
        }

        // The bytes are written only when this call creates the file.
        if (!newFile.exists()) {
            if (newFile.createNewFile()) {
                FileOutputStream fos = new FileOutputStream(path);
                try {
                    fos.write(fOut.toByteArray());
                    fos.flush();
                } finally {
                    fos.close();
                }
            }
        }
        bitmap.recycle();
    }
    /**
     * Uses the same orientation-to-degrees mapping as readExifRotationDegrees; a read error prints
     * the stack trace and yields 0.
     */
    private static int getExifRotation(String filePath) {
        int degrees = 0;
        try {
            ExifInterface exif = new ExifInterface(filePath);
            int exifRotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (exifRotation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degrees;
    }

    /**
     * Yields dir/-<current time in milliseconds>/fileName, so two copies with the same name made
     * in different milliseconds land in different folders.
     */
    private static String buildUniquePath(String mmsDirPath, String fileName) {
        StringBuilder builder = new StringBuilder();
        builder.append(mmsDirPath).append('/');
        builder.append('-').append(System.currentTimeMillis()).append('/');
        builder.append(fileName);
        return builder.toString();
    }

    /**
     * Divides the pixel count by MAX_IMAGE_PIXELS with integer division and never returns less
     * than 1; for example, a 3000x2000 image gives 6,000,000 / 4,194,304 = 1.
     */
    private static int computeSubsampleFactor(BitmapFactory.Options options) {
        long pixels = options.outHeight * options.outWidth;
        long factor = pixels / (MAX_IMAGE_PIXELS);
        return factor > 1 ? (int) factor : 1;
    }

    /**
     * Sizes the view to the image's aspect ratio off the main thread, then loads the image. The
     * view's layout params must be LinearLayout.LayoutParams. A width of 0 or less is replaced by
     * the text_image_width dimension before the task starts, and that width is the task's only
     * argument.
     */
    public static void setTextImageAsync(final Context context, final SimpleDraweeView view, final String path, final boolean noBottomMargin) {
        final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        if (0 >= params.width) params.width = context.getResources().getDimensionPixelSize(R.dimen.text_image_width);
        new AsyncTask<Integer, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Integer... args) {
                int imwidth = args[0];
                return calculateScaledHeight(context, path, imwidth);
            }
            @Override
            protected void onPostExecute(Integer result) {
                setHeight(result);
            }
            // Runs on the main thread from onPostExecute. It applies the computed height, adds the
            // text_message_margin bottom margin unless noBottomMargin is set, and only then
            // requests the image at the final width and height.
            protected void setHeight(int height) {
                params.height = height;
                if(!noBottomMargin){
                    params.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.text_message_margin);
                }
                view.setLayoutParams(params);
                setImageFromPath(view, path, params.width, params.height);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params.width);
    }

    /**
     * Follows the same flow as setTextImageAsync for a view whose params are
     * RelativeLayout.LayoutParams, and leaves the bottom margin unchanged.
     */
    public static void setTextImage(final Context context, final SimpleDraweeView view, final String path) {
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        if (0 >= params.width) params.width = context.getResources().getDimensionPixelSize(R.dimen.text_image_width);
        new AsyncTask<Integer, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Integer... args) {
                int imwidth = args[0];
                return calculateScaledHeight(context, path, imwidth);
            }
            @Override
            protected void onPostExecute(Integer result) {
                setHeight(result);
            }
            protected void setHeight(int height) {
                params.height = height;
                view.setLayoutParams(params);
                setImageFromPath(view, path, params.width, params.height);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params.width);
    }

    /**
     * Shows the URI as a circle. The first call builds the shared hierarchy builder from this
     * context's resources, and a view gets a new hierarchy only when its rounding params are not
     * the shared circleRounding instance, so views already set up keep theirs.
     */
    public static void displayImage(Context context, SimpleDraweeView view, Uri imagePth, int width, int height) {
        if (null == hierarchyBuilder) {
            hierarchyBuilder
                    = GenericDraweeHierarchyBuilder.newInstance(context.getResources())
                    .setRoundingParams(circleRounding);
        }

        if (view.getHierarchy().getRoundingParams() != circleRounding) {
            view.setHierarchy(hierarchyBuilder.build());
        }
        BitmapUtils.setResizedImageRequest(view, imagePth, width, height);
    }

    /**
     * Asks Fresco to decode at about width x height with a fixed rotation of 0, so no automatic
     * rotation is applied. The view's old controller is passed to the builder so it can be reused.
     */
    private static void setResizedImageRequest(SimpleDraweeView view, Uri path, int width, int height) {
        ResizeOptions options = new ResizeOptions(width, height);
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(path)
                .setRotationOptions(RotationOptions.forceRotation(0))
                .setResizeOptions(options)
                .setLocalThumbnailPreviewsEnabled(true)
                .build();
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setAutoPlayAnimations(true)
                .setImageRequest(request)
                .setOldController(view.getController())
                .build();
        view.setController(controller);
    }

    private static void setImageFromPath(SimpleDraweeView view, String path, int width, int height) {
        BitmapUtils.setResizedImageRequest(view, BitmapUtils.fileUri(path), width, height);
    }

    /**
     * Returns the height that keeps the image's aspect ratio at width imwidth, capped at
     * text_image_max_height. Only the bounds are decoded, and width and height are swapped for 90
     * or 270 degree EXIF orientations. Missing dimensions fall back to imwidth and to the cap.
     */
    private static int calculateScaledHeight(Context context, String path, int imwidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int textHeight = context.getResources().getDimensionPixelSize(R.dimen.text_image_max_height);

        int width = options.outWidth;
        int height = options.outHeight;
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                width = options.outHeight;
                height = options.outWidth;
            }
        } catch (Exception e) {
            Logger3.error(TAG, "calculateHeight() e:" + e.getMessage());
        }

        width = (0 >= width) ? imwidth : width;
        height = (0 >= height) ? textHeight : height;
        // The ratio is rounded to two decimals. Example: a 3000x4000 photo at imwidth 600 gives
        // 5.00, so the height is 4000 / 5.00 = 800 before the cap, while an image 300 wide gives
        // 0.50 and doubles its height.
        BigDecimal bdec = new BigDecimal(Integer.toString(width)).divide(new BigDecimal(Integer.toString(imwidth)), 2, BigDecimal.ROUND_HALF_UP);
        int result = (int) (height / bdec.doubleValue());

        // A ratio that rounds to 0.00 makes the division infinite, the int cast turns that into
        // Integer.MAX_VALUE, and the cap then returns textHeight.
        return (result > textHeight) ? textHeight : result;
    }

    /**
     * Creates a local {@link Uri} with a specified resource id.
     *
     * @param resourceId the resource id
     * @return the corresponding resource {@link Uri}
     */
    public static Uri resourceUri(int resourceId) {
        return new Uri.Builder()
                .scheme("res")
                .path(String.valueOf(resourceId))
                .build();
    }

    /**
     * Builds a file-scheme URI carrying the given path, which setImageFromPath hands to Fresco.
     */
    public static Uri fileUri(String path) {
        return new Uri.Builder()
                .scheme("file")
                .path(path)
                .build();
    }

    /*
    * Crops the bitmap to a circle.
    * Bitmap will be recycled after this method
    */
    public static Bitmap circleCrop(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        } else {
            // The output is always ARGB_8888, so the area outside the oval can stay transparent.
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                    bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(),
                    bitmap.getHeight());
            final RectF rectF = new RectF(rect);

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(Color.RED);
            // The oval fills the full bounds, so a non-square bitmap gives an ellipse. Its colour
            // only marks coverage, because SRC_IN below keeps the bitmap's pixels wherever the
            // oval was drawn and leaves the rest transparent.
            canvas.drawOval(rectF, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);

            bitmap.recycle();

            return output;
        }
    }

    /**
     * Receives the outcome of saveImage: onSaved with the written file and a MIME type that may be
     * empty, or onError with the step that failed.
     */
    public interface ImageSaveCallback {
        void onSaved(File savedImage, String mimeType);
        void onError(ImageSaveError errorCode);
    }

     /**
      * FETCH_FROM_FRESCO_ERROR covers pipeline failures and empty results, while the two save
      * errors separate writes with a directory given from writes with an empty one.
      */
     public enum ImageSaveError{
        FETCH_FROM_FRESCO_ERROR,
        SAVE_DATA_TO_INTERNAL_ERROR,
        SAVE_DATA_TO_LOCAL_ERROR
    }
    /**
     * Created on the first displayImage call and reused afterwards; it already carries
     * circleRounding.
     */
    private static GenericDraweeHierarchyBuilder hierarchyBuilder = null;
    /**
     * A single shared instance, so displayImage can test a view's rounding params by reference.
     */
    private static final RoundingParams circleRounding = RoundingParams.asCircle();
    private static final String TAG = "[RC] BitmapUtils";
    /**
     * Projection for the MediaStore query in loadScaledBitmap: the file path and the stored
     * rotation.
     */
    private static final String[] QUERY_COLUMNS = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION};
    /**
     * 4,194,304 pixels; computeSubsampleFactor divides the image's pixel count by this value.
     */
    private static final long MAX_IMAGE_PIXELS = 2048 * 2048;
    /**
     * 1,572,864 bytes. copyImageToInternal re-encodes larger files, and compressBitmapToFile uses
     * this value as its target size.
     */
    private static final long MAX_MMS_IMAGE_SIZE = 1536 * 1024;  // 1.5M
}
