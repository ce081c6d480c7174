/*
 * Keeps profile avatar images as local JPEG files named "<etag>_<ownerId>" plus a size suffix, and
 * keeps them in step with the server. Cache checks read the etag back out of those file names to
 * decide whether a download is needed, and they delete files left over from an older etag. Uploads
 * take a bitmap or the legacy per-user file, send a REST upload on a freshly authenticated session
 * and pass the result on to the caller's callback. Display helpers pick a file, sometimes falling
 * back from large to medium to small, and hand its URI to BitmapUtils. fetchProfileImage drives
 * syncing: it migrates the legacy file first, then compares the stored etag with the given one
 * before requesting a download.
 */
package com.ixlevan.android.profile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.avatars.RestRequestDownloadExtensionProfileImage;
import com.lorsatec.android.restapi.avatars.RestRequestDownloadProfileImage;
import com.lorsatec.android.restapi.avatars.RestRequestUploadProfileImage;
import com.lorsatec.android.restapi.encryption.SetServerKeyRequest;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.StreamUtils;
import com.ixlevan.android.model.extensioninfo.ProfileImage;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.utils.BitmapUtils;
import com.ixlevan.android.utils.FileHelper;
import com.ixlevan.android.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Stores, uploads, downloads and displays profile avatar images. */
public final class ProfileImageOperator {

    private static final String TAG = "[RC] ProfileImageOperator";

    /**
     * The legacy avatar name carries only the user id, with no etag: user 42 gives "<external rc
     * dir>42_logo.jpg". It returns null when storage is not mounted, which is why callers test the
     * result with TextUtils.isEmpty.
     */
    private static String getCurrentImagePath() {
        if (!FileUtils.isStorageMounted()) {
            return null;
        }
        return FileUtils.getExternalRcDirPath() + String.format("%s_logo.jpg", String.valueOf(GeneralSettings.getInstance().getCurrentUser()));
    }

    /** Whether the legacy avatar file of the current user exists. */
    public static boolean hasCachedImage() {
        String path = getCurrentImagePath();
        return !TextUtils.isEmpty(path) && isReadableFile(new File(path));
    }

    /**
     * A true result means a readable legacy file was found and its deletion was requested; the
     * result of File.delete itself is not consulted.
     */
    public static boolean deleteCurrentImage() {
        String path = getCurrentImagePath();
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (isReadableFile(file)) {
                file.delete();
                return true;
            }
        }
        return false;
    }

    /**
     * The external directory is searched as a fallback only while storage is mounted.
     */
    private static String getCachedEtag(String ownerId, RestRequestDownloadExtensionProfileImage.PicSize picSize) {
        return getCachedEtagWithFallback(ownerId, picSize, FileUtils.isStorageMounted());
    }

    /**
     * The internal image directory always comes first. External storage is searched only if the
     * internal search finds nothing and useExternal is true, so a cached internal etag hides any
     * external one.
     */
    private static String getCachedEtagWithFallback(String ownerId, RestRequestDownloadExtensionProfileImage.PicSize picSize, boolean useExternal) {
        File imageDir = new File(FileUtils.getInternalImageDirPath(IxleVanApp.getAppContext()));
        String etag = findEtagInDirectory(imageDir, ownerId, picSize);
        if (etag != null || !useExternal) {
            return etag;
        }
        imageDir = new File(FileUtils.getExternalImageDirPath(IxleVanApp.getAppContext()));
        return findEtagInDirectory(imageDir, ownerId, picSize);
    }

    // File names have the form <etag>_<ownerId>[_medium|_large]_logo.jpg
    private static String findEtagInDirectory(File dir, String ownerId, RestRequestDownloadExtensionProfileImage.PicSize picSize) {
        // File.list returns null when the directory does not exist or cannot be read, so a missing
        // cache simply means no etag.
        String[] files = dir.list();
        if (files == null) {
            return null;
        }
        for (String fileName : files) {
            // indexOf finds the first ".jpg", so a temp name such as "e1_42_medium_logo.jpg.temp"
            // is cut to "e1_42_medium_logo" and is parsed like a finished file.
            int dot = fileName.indexOf(".jpg");
            if (dot == -1) {
                continue;
            }
            // Splitting "e1_42_logo" on underscores gives ["e1","42","logo"], so parts[0] is the
            // etag and parts[1] the owner id; an etag that itself contains "_" would shift these
            // positions.
            String[] parts = fileName.substring(0, dot).split("_");
            if (parts.length > 1 && ownerId.equals(parts[1])) {
                boolean matchLarge = picSize == RestRequestDownloadExtensionProfileImage.PicSize.LARGE && fileName.contains("large_logo");
                // SMALL matches only the plain "_logo" name: "e1_42_logo.jpg" matches, while
                // "e1_42_medium_logo.jpg" and "e1_42_large_logo.jpg" do not.
                boolean matchDefault = picSize == RestRequestDownloadExtensionProfileImage.PicSize.SMALL && !fileName.contains("medium_logo") && !fileName.contains("large_logo");
                boolean matchMedium = picSize == RestRequestDownloadExtensionProfileImage.PicSize.MEDIUM && fileName.contains("medium_logo");
                if (matchLarge || matchDefault || matchMedium) {
                    // The first match in listing order wins; File.list promises no order, so with
                    // several etags cached for one owner and size, any of them may be returned.
                    return parts[0];
                }
            }
        }
        return null;
    }

    /**
     * Only the internal image directory is scanned, and etag must be non-null because it is
     * dereferenced for each candidate. At most one stale etag is removed per call, because the
     * loop returns after the first deletion.
     */
    public static void removeStaleImages(String etag, String ownerId, RestRequestDownloadExtensionProfileImage.PicSize picSize) {
        File imageDir = new File(FileUtils.getInternalImageDirPath(IxleVanApp.getAppContext()));
        String[] files = imageDir.list();
        if (files == null) {
            return;
        }
        for (String fileName : files) {
            int dot = fileName.indexOf(".jpg");
            if (dot == -1) {
                continue;
            }
            String[] parts = fileName.substring(0, dot).split("_");
            if (parts.length > 1) {
                String ownerId2 = parts[1];
                if (ownerId.equals(ownerId2)) {
                    String etag2 = parts[0];
                    // Files that already carry the current etag are kept; only a differing etag
                    // counts as stale.
                    if (!etag.equals(etag2)) {
                        boolean matchLarge = picSize == RestRequestDownloadExtensionProfileImage.PicSize.LARGE && fileName.contains("large_logo");
                        boolean matchMedium = picSize == RestRequestDownloadExtensionProfileImage.PicSize.MEDIUM && fileName.contains("medium_logo");
                        boolean matchDefault = picSize == RestRequestDownloadExtensionProfileImage.PicSize.SMALL && !fileName.contains("medium_logo") && !fileName.contains("large_logo");
                        if (matchMedium || matchDefault || matchLarge) {
                            // The size test only selects the stale etag, but deleteImageFiles then
                            // removes the small, medium and large files for that etag together.
                            // For example, with current etag "e2" and size MEDIUM, finding
                            // "e1_42_medium_logo.jpg" also deletes "e1_42_logo.jpg" and
                            // "e1_42_large_logo.jpg".
                            deleteImageFiles(ownerId2, etag2);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * The three names are rebuilt from the etag and owner id in the internal directory and deleted
     * if they exist; ".temp" files are not part of this set.
     */
    private static void deleteImageFiles(String ownerId, String etag) {
        String fileName = etag + "_" + ownerId + "_logo.jpg";
        String mediumFileName = etag + "_" + ownerId + "_medium_logo.jpg";
        String largeFileName = etag + "_" + ownerId + "_large_logo.jpg";
        File logoFile = new File(FileUtils.getInternalImageDirPath(IxleVanApp.getAppContext()) + "/" + fileName);
        File mediumFile = new File(FileUtils.getInternalImageDirPath(IxleVanApp.getAppContext()) + "/" + mediumFileName);
        File largeFile = new File(FileUtils.getInternalImageDirPath(IxleVanApp.getAppContext()) + "/" + largeFileName);
        if (logoFile.exists()) {
            logoFile.delete();
        }
        if (mediumFile.exists()) {
            mediumFile.delete();
        }
        if (largeFile.exists()) {
            largeFile.delete();
        }
    }

    public static boolean isDownloadNeeded(String etag, String ownerId, RestRequestDownloadExtensionProfileImage.PicSize picSize, String uri) {
        // A null flag makes the lookup depend on whether storage is currently mounted.
        return isDownloadNeededWithFlag(etag, ownerId, picSize, uri, null);
    }

    /**
     * The three-state useExternal works like this: null follows the mount state, while true or
     * false forces the external fallback on or off. With no server etag or no uri there is nothing
     * to fetch, so the result is false. Otherwise, server "b" against cached "a" gives true,
     * cached "b" gives false, and no cached file gives true.
     */
    public static boolean isDownloadNeededWithFlag(String etag, String ownerId, RestRequestDownloadExtensionProfileImage.PicSize picSize, String uri, Boolean useExternal) {
        if (TextUtils.isEmpty(etag) || TextUtils.isEmpty(uri)) {
            Logger3.verbose(TAG, "etag = null or uri == null, so we not need download pic");
            return false;
        }
        String cachedEtag = null;
        if (useExternal == null) {
            cachedEtag = getCachedEtag(ownerId, picSize);
        } else {
            cachedEtag = getCachedEtagWithFallback(ownerId, picSize, useExternal);
        }
        if (cachedEtag == null) {
            Logger3.verbose(TAG, "isNeedDownloadExtensionPic pic hasn't downloaded");
            return true;
        }
        if (cachedEtag.equals(etag)) {
            Logger3.verbose(TAG, "isNeedDownloadExtensionPic etag is the same");
            return false;
        }
        Logger3.verbose(TAG, "isNeedDownloadExtensionPic there is new eTag");
        return true;
    }

    public static String getProfileImagePath() {
        long userId = GeneralSettings.getInstance().getCurrentUser();
        // The record is read from the provider on the calling thread; with no record, the empty
        // etag yields the name "_<userId>_logo.jpg".
        File imageFile = getProfileImageFile(RcmProviderHelper.getProfileImage(IxleVanApp.getAppContext(), userId));
        return imageFile != null ? imageFile.getAbsolutePath() : null;
    }

    private static File getProfileImageFile(ProfileImage profileImage) {
        long userId = GeneralSettings.getInstance().getCurrentUser();
        // A null record or a null etag both reduce to an empty etag; for example, user 42 gets
        // "_42_logo.jpg".
        return getDefaultImageFile(profileImage != null ? profileImage.getEtag() : "", userId);
    }

    private static File getDefaultImageFile(String etag, long ownerId) {
        // Whether storage is mounted is passed to FileHelper as its useExternal flag, so the
        // chosen location can change when storage is mounted or unmounted.
        return getImageFile(etag, ownerId, FileUtils.isStorageMounted());
    }

    private static File getMediumImageFile(String etag, long ownerId) {
        return FileHelper.resolveFile(buildImageName(etag, ownerId, "_medium_logo.jpg"), FileUtils.isStorageMounted());
    }

    public static String getImagePath(String etag, long ownerId, boolean useExternal) {
        return FileHelper.resolvePath(buildImageName(etag, ownerId, "_logo.jpg"), useExternal);
    }

    public static File getImageFile(String etag, long ownerId, boolean useExternal) {
        return FileHelper.resolveFile(buildImageName(etag, ownerId, "_logo.jpg"), useExternal);
    }

    public static String getMediumImagePath(String etag, long ownerId) {
        return FileHelper.resolvePath(buildImageName(etag, ownerId, "_medium_logo.jpg"), FileUtils.isStorageMounted());
    }

    private static File getLargeImageFile(String etag, long ownerId) {
        return FileHelper.resolveFile(buildImageName(etag, ownerId, "_large_logo.jpg"), FileUtils.isStorageMounted());
    }

    private static File getCurrentUserImageFile(String etag) {
        return getOriginalImageFile(etag, GeneralSettings.getInstance().getCurrentUser());
    }

    /**
     * The "Raw", "Original" and temp getters use FileHelper.resolveInternalFile, while the display
     * getters above use the mount-dependent resolveFile; saveImageFiles writes through these
     * internal ones.
     */
    public static File getOriginalImageFile(String etag, long ownerId) {
        return FileHelper.resolveInternalFile(buildImageName(etag, ownerId, "_logo.jpg"));
    }

    private static File getMediumImageFileRaw(String etag, long ownerId) {
        return FileHelper.resolveInternalFile(buildImageName(etag, ownerId, "_medium_logo.jpg"));
    }

    private static File getLargeImageFileRaw(String etag, long ownerId) {
        return FileHelper.resolveInternalFile(buildImageName(etag, ownerId, "_large_logo.jpg"));
    }

    public static File getTempImageFile(String etag, long ownerId) {
        // ".temp" is appended after ".jpg", for example "e1_42_logo.jpg.temp", so the finished
        // name is the temp name with that suffix dropped.
        return FileHelper.resolveInternalFile(buildImageName(etag, ownerId, "_logo.jpg").concat(".temp"));
    }

    private static File getTempMediumImageFile(String etag, long ownerId) {
        return FileHelper.resolveInternalFile(buildImageName(etag, ownerId, "_medium_logo.jpg").concat(".temp"));
    }

    private static File getTempLargeImageFile(String etag, long ownerId) {
        return FileHelper.resolveInternalFile(buildImageName(etag, ownerId, "_large_logo.jpg").concat(".temp"));
    }

    /**
     * Returns true only when a readable legacy file exists and no etag is known yet; in that case
     * an upload has been started and the caller stops. True comes back as soon as the request is
     * handed off, before the upload finishes. When an etag already exists, the legacy file is
     * deleted and false lets the normal download path run.
     */
    private static boolean migrateOldAvatar(ProfileImage profileImage) throws IOException {
        String oldAvatarPath = getCurrentImagePath();
        if (TextUtils.isEmpty(oldAvatarPath)) return false;

        final File oldAvatarFile = new File(oldAvatarPath);
        if (!isReadableFile(oldAvatarFile)) return false;

        if (profileImage == null || TextUtils.isEmpty(profileImage.getEtag())) {
            uploadAvatarFile(null, oldAvatarFile, false, new RestRequestUploadProfileImage.AvatarUploadCallback() {
                @Override
                public void onSuccess(String etag) {
                    try {
                        // The callback runs later, so the legacy file is checked again before it
                        // is copied to "<newEtag>_<userId>_logo.jpg" in internal storage and
                        // removed.
                        if (oldAvatarFile.exists()) {
                            File newFile = getCurrentUserImageFile(etag);
                            StreamUtils.copyFile(oldAvatarFile, newFile);
                            oldAvatarFile.delete();
                        }
                    } catch (IOException e) {
                        Logger3.infoWithException(TAG, "migrateOldAvatar()", e);
                    }
                }

                @Override
                public void onError(SetServerKeyRequest.ErrorCode errorCode) {
                    Logger3.info(TAG, "migrateOldAvatar() fail.");
                }
            });
        } else {
            oldAvatarFile.delete();
            return false;
        }
        return true;
    }

    /**
     * A null file counts as not readable, so callers can pass resolver results straight in.
     */
    private static boolean isReadableFile(File file) {
        if (file == null) return false;
        if (!file.exists()) return false;
        if (!file.isFile()) return false;
        if (!file.canRead()) return false;
        return true;
    }

    /**
     * The bitmap is sent as JPEG at quality 100 in memory. A null bitmap, or any exception during
     * compression or sending, ends the call with nothing but a log entry, and the callback is not
     * invoked.
     */
    public static void uploadAvatar(ProfileImage profileImage, Bitmap bitmap, RestRequestUploadProfileImage.AvatarUploadCallback uploadCallback) {
        if (bitmap == null) {
            return;
        }
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] bytes = baos.toByteArray();
            sendAvatarUpload(profileImage, bytes, uploadCallback);
        } catch (Exception e) {
            Logger3.infoWithException(TAG, "uploadAvatar()", e);
        } finally {
            StreamUtils.closeStream(baos);
        }
    }

    private static void uploadAvatarFile(ProfileImage profileImage, File imageFile, boolean compress, RestRequestUploadProfileImage.AvatarUploadCallback uploadCallback) throws IOException {
        // An unreadable file or a null byte array returns silently without calling the callback,
        // while an IOException from reading propagates to the caller.
        if (!isReadableFile(imageFile)) return;
        byte[] bytes = FileUtils.readFileBytes(imageFile);
        if (bytes == null) {
            return;
        }
        sendAvatarUpload(profileImage, bytes, uploadCallback);
    }

    private static void sendAvatarUpload(ProfileImage profileImage, byte[] bytes, final RestRequestUploadProfileImage.AvatarUploadCallback uploadCallback) {
        // The file is resolved before the request, from the etag known at that time, so on success
        // it points at the now outdated image of the current user.
        final File file = getProfileImageFile(profileImage);
        GeneralSettings.getInstance().getCurrentUser();
        RestRequestUploadProfileImage request = new RestRequestUploadProfileImage(bytes, new RestRequestUploadProfileImage.AvatarUploadCallback() {
            @Override
            public void onSuccess(String etag) {
                // The previous image file is deleted before the caller hears the new etag, so
                // nothing displays the old avatar under the old name after a successful upload.
                if (isReadableFile(file)) {
                    file.delete();
                }
                if (uploadCallback != null) {
                    uploadCallback.onSuccess(etag);
                }
            }

            @Override
            public void onError(SetServerKeyRequest.ErrorCode errorCode) {
                if (uploadCallback != null) {
                    uploadCallback.onError(errorCode);
                }
            }
        });
        // Each upload creates and authenticates its own session. If the session is null or
        // sendRequest returns false, the failure is only logged and neither callback method runs.
        RestSession restSession = RestSession.createSessionAndAuth();
        boolean result = restSession != null && restSession.sendRequest(request);
        if (!result) {
            Logger3.error(TAG, "restSession is " + (restSession == null ? "null" : "not null"));
        }
    }

    /**
     * ownerId must parse as a long, and profileImage must be non-null because its etag is read.
     * Large is tried first, then medium; the small file is used even if it does not exist, and
     * showImageFile then shows nothing.
     */
    public static void displayImage(SimpleDraweeView imageView, ProfileImage profileImage, String ownerId, int width, int height) {
        if (TextUtils.isEmpty(ownerId)) {
            Logger3.error(TAG, "displayImage mailBoxId=null");
            return;
        }

        File file = getLargeImageFile(profileImage.getEtag(), Long.parseLong(ownerId));
        if (file == null || !file.exists()) {
            file = getMediumImageFile(profileImage.getEtag(), Long.parseLong(ownerId));
        }
        if (file == null || !file.exists()) {
            file = getDefaultImageFile(profileImage.getEtag(), Long.parseLong(ownerId));
        }
        showImageFile(imageView, file, width, height);
    }

    /**
     * This method does not fall back to another size: the requested size is used or nothing is
     * shown, and a null size leaves file null.
     */
    public static void displayImageBySize(SimpleDraweeView imageView, ProfileImage profileImage, String ownerId, RestRequestDownloadExtensionProfileImage.PicSize size, int width, int height) {
        File file = null;
        if (TextUtils.isEmpty(ownerId)) {
            Logger3.error(TAG, "displayImage mailBoxId=null");
            return;
        }
        if (size == RestRequestDownloadExtensionProfileImage.PicSize.MEDIUM) {
            file = getMediumImageFile(profileImage.getEtag(), Long.parseLong(ownerId));
        } else if (size == RestRequestDownloadExtensionProfileImage.PicSize.SMALL) {
            file = getDefaultImageFile(profileImage.getEtag(), Long.parseLong(ownerId));
        } else if (size == RestRequestDownloadExtensionProfileImage.PicSize.LARGE) {
            file = getLargeImageFile(profileImage.getEtag(), Long.parseLong(ownerId));
        }
        if (file != null) {
            Logger3.verbose(TAG, "loadImage file name= " + file.getName());
            showImageFile(imageView, file, width, height);
        }
    }

    public static boolean hasStoragePermission(Activity activity) {
        // Before API 23 permissions are granted at install time, so a runtime check is only needed
        // from Marshmallow on.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The same large, medium, small fallback as displayImage, decoded synchronously;
     * BitmapFactory.decodeFile returns null when the chosen file is missing or cannot be decoded.
     */
    public static Bitmap loadImage(ProfileImage profileImage, String ownerId) {
        if (TextUtils.isEmpty(ownerId)) {
            Logger3.error(TAG, "loadImage mailBoxId=null");
            return null;
        }
        File file = getLargeImageFile(profileImage.getEtag(), Long.parseLong(ownerId));
        if (file == null || !file.exists()) {
            file = getMediumImageFile(profileImage.getEtag(), Long.parseLong(ownerId));
        }
        if (file == null || !file.exists()) {
            file = getDefaultImageFile(profileImage.getEtag(), Long.parseLong(ownerId));
        }
        if (file == null || TextUtils.isEmpty(file.getPath())) return null;
        return BitmapFactory.decodeFile(file.getPath());
    }

    /**
     * A null size leaves file null, and showImageFile ignores it because a null file is not
     * readable.
     */
    public static void displayImageForEtag(SimpleDraweeView imageView, String etag, long ownerId, RestRequestDownloadExtensionProfileImage.PicSize size, int width, int height) {
        File file = null;
        if (size == RestRequestDownloadExtensionProfileImage.PicSize.MEDIUM) {
            file = getMediumImageFile(etag, ownerId);
        } else if (size == RestRequestDownloadExtensionProfileImage.PicSize.SMALL) {
            file = getDefaultImageFile(etag, ownerId);
        } else if (size == RestRequestDownloadExtensionProfileImage.PicSize.LARGE) {
            file = getLargeImageFile(etag, ownerId);
        }
        showImageFile(imageView, file, width, height);
    }

    public static void loadCurrentProfileImage(SimpleDraweeView imageView, int width, int height) {
        // The provider read happens in the background and the view is updated in onPostExecute on
        // the main thread.
        new ProfileImageLoadTask(imageView, width, height).execute();
    }

    /**
     * The provider lookup runs in the background. With no readable file the view falls back to the
     * profile drawable; otherwise the image is requested as a square sized by
     * header_profile_width.
     */
    @SuppressLint("StaticFieldLeak")
    public static void loadCurrentUserImage(final SimpleDraweeView imageView) {
        new AsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... voids) {
                long userId = GeneralSettings.getInstance().getCurrentUser();
                return getProfileImageFile(RcmProviderHelper.getProfileImage(IxleVanApp.getAppContext(), userId));
            }

            @Override
            protected void onPostExecute(File file) {
                showProfile(file);
            }

            protected void showProfile(File file) {
                if (!isReadableFile(file)) {
                    imageView.setImageResource(R.drawable.profile);
                    return;
                }
                Resources resources = imageView.getResources();
                int size = resources.getDimensionPixelSize(R.dimen.header_profile_width);
                showImageFile(imageView, file, size, size);
            }
        }.execute();
    }

    /**
     * Keeps a strong reference to the view until the task finishes, and shows a default photo
     * drawable when the current user has no image file.
     */
    private static class ProfileImageLoadTask extends AsyncTask<Void, Void, ProfileImage> {

        private SimpleDraweeView imageView;
        private int width;
        private int height;

        public ProfileImageLoadTask(SimpleDraweeView imageView, int width, int height) {
            this.imageView = imageView;
            this.width = width;
            this.height = height;
        }

        protected ProfileImage doInBackground(Void... voids) {
            long userId = GeneralSettings.getInstance().getCurrentUser();
            return RcmProviderHelper.getProfileImage(IxleVanApp.getAppContext(), userId);
        }

        protected void onPostExecute(ProfileImage profileImage) {
            showProfileImage(profileImage);
        }

        protected void showProfileImage(ProfileImage profileImage) {
            File file = getProfileImageFile(profileImage);
            if (file != null && file.exists()) {
                showImageFile(imageView, file, width, height);
            } else {
                BitmapUtils.displayImage(imageView.getContext(), imageView,
                        BitmapUtils.resourceUri(R.drawable.ic_event_photo_default), width, height);
            }
        }

    }

    /**
     * Nothing is shown for unreadable files. The view's context must be an Activity because of the
     * cast, and loading is skipped while that activity is finishing so that no image is requested
     * for a closing screen.
     */
    private static void showImageFile(SimpleDraweeView imageView, File file, int width, int height) {
        if (isReadableFile(file)) {
            Activity activity = (Activity) imageView.getContext();
            if (activity == null || activity.isFinishing()) {
                Logger3.verbose(TAG, "displayImage activity is finish");
                return;
            }
            Logger3.verbose(TAG, "displayImage() file name:" + file.getName());
            BitmapUtils.displayImage(activity, imageView, BitmapUtils.fileUri(file.getPath()), width, height);
        }
    }

    public static void saveImage(String etag, Bitmap bitmap) {
        if (bitmap != null) {
            // The file is always named for the current user in internal storage, whatever owner
            // the bitmap belongs to.
            File file = getCurrentUserImageFile(etag);
            writeBitmap(file, bitmap);
        }
    }

    /**
     * mailBoxId is the owner id and must parse as a long. The etag comes from profileImage; the
     * etag parameter is not read here. A MEDIUM bitmap is also written as the small file, so that
     * a small image exists whenever a medium one is saved.
     */
    public static void saveImageFiles(String etag, Bitmap bitmap, ProfileImage profileImage, String mailBoxId, RestRequestDownloadExtensionProfileImage.PicSize size) {
        if (bitmap != null) {
            if (TextUtils.isEmpty(mailBoxId)) {
                Logger3.error(TAG, "saveImage mailBoxId=null");
                return;
            }
            File tempFile;
            File defaultTempFile;
            File targetFile;
            File defaultFile;
            if (size == RestRequestDownloadExtensionProfileImage.PicSize.MEDIUM) {
                tempFile = getTempMediumImageFile(profileImage.getEtag(), Long.parseLong(mailBoxId));
                defaultTempFile = getTempImageFile(profileImage.getEtag(), Long.parseLong(mailBoxId));
                targetFile = getMediumImageFileRaw(profileImage.getEtag(), Long.parseLong(mailBoxId));
                defaultFile = getOriginalImageFile(profileImage.getEtag(), Long.parseLong(mailBoxId));
            } else if (size == RestRequestDownloadExtensionProfileImage.PicSize.SMALL) {
                tempFile = getTempImageFile(profileImage.getEtag(), Long.parseLong(mailBoxId));
                targetFile = getOriginalImageFile(profileImage.getEtag(), Long.parseLong(mailBoxId));
                defaultTempFile = null;
                defaultFile = null;
            } else if (size == RestRequestDownloadExtensionProfileImage.PicSize.LARGE) {
                tempFile = getTempLargeImageFile(profileImage.getEtag(), Long.parseLong(mailBoxId));
                targetFile = getLargeImageFileRaw(profileImage.getEtag(), Long.parseLong(mailBoxId));
                defaultTempFile = null;
                defaultFile = null;
            } else {
                defaultTempFile = null;
                defaultFile = null;
                tempFile = null;
                targetFile = null;
            }
            // Write to a temp file first, then move it into place
            writeBitmap(tempFile, bitmap);
            // renameTo can fail, for example across filesystems or onto an existing target; the
            // temp file is then removed and the bitmap is written directly to the final name.
            if (!tempFile.renameTo(targetFile)) {
                tempFile.delete();
                writeBitmap(targetFile, bitmap);
            }
            // defaultFile is set only in the MEDIUM branch, and it goes through the same
            // temp-then-rename steps.
            if (defaultFile != null) {
                writeBitmap(defaultTempFile, bitmap);
                if (!defaultTempFile.renameTo(defaultFile)) {
                    defaultTempFile.delete();
                    writeBitmap(defaultFile, bitmap);
                }
            }
        }
    }

    /**
     * Any existing file is deleted first and missing parent directories are created. The bitmap is
     * written as JPEG at quality 100, and exceptions are logged rather than thrown, so a failed
     * write can leave an empty or partial file behind.
     */
    public static void writeBitmap(File file, Bitmap bitmap) {
        if (file == null) return;
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream fileOutputStream = null;
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
            fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
        } catch (Exception e) {
            Logger3.errorWithStack(TAG, "displayImage()", e);
        } finally {
            StreamUtils.closeStream(fileOutputStream);
        }
    }

    /**
     * Reads the stored record for ownerId on the calling thread and syncs it, logging instead of
     * throwing any IOException.
     */
    public static void downloadProfileImage(Context context, long ownerId) {
        ProfileImage profileImage = RcmProviderHelper.getProfileImage(context, ownerId);
        try {
            fetchProfileImage(profileImage);
        } catch (IOException e) {
            Logger3.errorWithStack(TAG, "downloadProfileImage", e);
        }
    }

    public static void fetchProfileImage(ProfileImage profileImage) throws IOException {
        // Migration must run first: while a legacy file is being uploaded, a download would fetch
        // an image that is about to be replaced.
        boolean isMigrated = migrateOldAvatar(profileImage);
        if (isMigrated) return;

        long userId = GeneralSettings.getInstance().getCurrentUser();
        ProfileImage currentProfileImage = RcmProviderHelper.getProfileImage(IxleVanApp.getAppContext(), userId);
        // When the current user has no stored etag, a download is requested at once, even if
        // profileImage is null or has no etag.
        if (currentProfileImage == null || TextUtils.isEmpty(currentProfileImage.getEtag())) {
            requestProfileImage(profileImage);
            return;
        }
        if (profileImage == null || TextUtils.isEmpty(profileImage.getEtag())) return;
        File file = getImageFile(profileImage.getEtag(), userId, FileUtils.isStorageMounted());
        // Nothing is done when the stored etag equals the given one and that file is readable; a
        // missing or unreadable file triggers a fresh download even when the etags match.
        if (TextUtils.equals(currentProfileImage.getEtag(), profileImage.getEtag()) && isReadableFile(file)) {
            return;
        }
        requestProfileImage(profileImage);
    }

    private static void requestProfileImage(ProfileImage profileImage) {
        // Unlike uploads, this reuses the current user's existing session; without one, nothing is
        // sent and nothing is logged.
        RestSession restSession = RestSession.get(GeneralSettings.getInstance().getCurrentUser());
        if (restSession != null) {
            restSession.sendRequest(new RestRequestDownloadProfileImage(profileImage));
        }
    }

    /**
     * A null etag becomes empty: (null, 42, "_logo.jpg") gives "_42_logo.jpg", and ("e1", 42,
     * "_medium_logo.jpg") gives "e1_42_medium_logo.jpg".
     */
    private static String buildImageName(String etag, long ownerId, String extension) {
        return new StringBuilder(etag == null ? "" : etag).append("_").append(ownerId).append(extension).toString();
    }

    /**
     * Every member is static, so instances are never needed.
     */
    private ProfileImageOperator() {
    }

}
