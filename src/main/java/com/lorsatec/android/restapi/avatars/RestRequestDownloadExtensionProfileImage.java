/*
 * Downloads an extension's profile image in one of three sizes by appending a size suffix to the
 * image URI. On an image reply, it decodes the bitmap, saves it through ProfileImageOperator,
 * removes stale images and reports the server's remaining rate limit to the optional listener. It
 * then broadcasts photo_changed with the mailbox id and etag. onCompletion broadcasts an update on
 * result 0 and otherwise reports to the listener. The listener constructor fills
 * mProfileImageInfo; the other constructor leaves both the listener and mProfileImageInfo null.
 */
package com.lorsatec.android.restapi.avatars;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestRequest;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.model.extensioninfo.ProfileImage;
import com.ixlevan.android.profile.ProfileImageInfo;
import com.ixlevan.android.profile.ProfileImageOperator;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.apache.http.Header;

public class RestRequestDownloadExtensionProfileImage extends RestRequest {

    public static final String PROFILE_SMALL_SIZE = "/90x90";
    public static final String PROFILE_MEDIUM_SIZE = "/195x195";
    public static final String PROFILE_LARGE_SIZE = "/584x584";
    private static final String TAG = "[RC] RestRequestDownloadProfileImage";
    private static final String X_RATE_LIMIT_REMAINING = "X-Rate-Limit-Remaining";
    /**
     * Fallback count that getLimitRemaining returns when the rate-limit header is absent or
     * unreadable.
     */
    private static final int X_RATE_LIMIT_LIMIT = 80;
    private IUpdateProfileImageListener mIUpdateProfileImageListener;
    private ProfileImageInfo mProfileImageInfo;
    private ProfileImage mProfileImage;
    private String mExtMailboxId;
    private PicSize mPicSize;

    public enum PicSize {
        SMALL, MEDIUM, LARGE
    }

    public RestRequestDownloadExtensionProfileImage(ProfileImageInfo profileImageInfo, IUpdateProfileImageListener listener) {
        super(HttpMethod.GET, TAG, LogHttp.ALL, LogHttp.ALL);
        mProfileImageInfo = profileImageInfo;
        // The info's image name is passed in as the mailbox id, so it is used for saving files and
        // in the photo_changed broadcast.
        initData(profileImageInfo.getProfileImage(), profileImageInfo.getImageName(), profileImageInfo.getPicSize(), listener);

    }

    public RestRequestDownloadExtensionProfileImage(ProfileImage profileImage, String extMailboxId, PicSize picSize) {
        super(HttpMethod.GET, TAG, LogHttp.ALL, LogHttp.ALL);

        // With no listener, the rate-limit reports are skipped and only the broadcasts happen.
        initData(profileImage, extMailboxId, picSize, null);
    }

    private void initData(ProfileImage profileImage, String extMailboxId, PicSize picSize, IUpdateProfileImageListener listerner) {
        mProfileImage = profileImage;
        mExtMailboxId = extMailboxId;
        mPicSize = picSize;
        mIUpdateProfileImageListener = listerner;
    }


    @Override
    public void onCompletion() {
        Logger3.info(TAG, "onCompletion()");
        // A zero result broadcasts the extension-image update. Any other result goes to the
        // listener, with 0 as the remaining count for HTTP 429 and 40 for every other code.
        if (getResult() == 0) {
            IxleVanApp.getAppContext().sendBroadcast(new Intent("com.ixlevan.android.intent.action.ACTION_PROFILE_EXTENSION_IMAGE_UPDATED"));
        } else if (mIUpdateProfileImageListener != null) {
            mIUpdateProfileImageListener.onUpdate(mProfileImageInfo, getHttpCode() == 429 ? 0 : 40);
        }
    }

    @Override
    public void onResponse(Reader reader, InputStream inputStream, String contentType, String responseEncoding, long responseLength, Header[] headers) throws IOException {
        Logger3.info(TAG, "onResponse()...");
        if (SharedState.debugEnabled) {
            Logger3.info(TAG, "onResponse(): contentType = " +
                    contentType + "; contentEncoding = " + responseEncoding + "; length = " +
                    responseLength + "this.mPicSize=" + mPicSize);
        }
        // Only replies whose content type mentions image are handled; anything else saves nothing
        // and sends no photo_changed broadcast. The new image is saved under the current etag
        // before older files for the same mailbox and size are removed.
        if (inputStream != null && contentType.contains("image")) {
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

            ProfileImageOperator.saveImageFiles(mProfileImage.getEtag(), bitmap, mProfileImage, mExtMailboxId, mPicSize);
            ProfileImageOperator.removeStaleImages(mProfileImage.getEtag(), mExtMailboxId, mPicSize);
            if (mIUpdateProfileImageListener != null) {
                mIUpdateProfileImageListener.onUpdate(mProfileImageInfo, getLimitRemaining(headers));
            }
            notifyPhotoUpdate();
        }
    }

    /**
     * Returns the first header named exactly X-Rate-Limit-Remaining, parsed as an int. A value of
     * 12 gives 12, while a missing header or a value such as abc gives the fallback 80; the parse
     * failure is logged.
     */
    private int getLimitRemaining(Header[] headers) {
        try {
            if (headers != null && headers.length > 0) {
                for (Header header : headers) {
                    if (header.getName().equals(X_RATE_LIMIT_REMAINING)) {
                        return Integer.parseInt(header.getValue());
                    }
                }
            }
        } catch (Exception e) {
            Logger3.error(TAG, "getLimitRemaining exception:" + e.getMessage());
        }
        return X_RATE_LIMIT_LIMIT;
    }

    @Override
    public String getAcceptType() {
        return null;
    }

    @Override
    public String getURI() {
        return getRequestPath();
    }

    /**
     * Appends the size suffix to the image URI, so MEDIUM turns base into base/195x195, and a null
     * size yields null. getURI and getPath both return this value.
     */
    private String getRequestPath() {
        String path = null;
        if (mPicSize == PicSize.MEDIUM) {
            path = mProfileImage.getUri() + PROFILE_MEDIUM_SIZE;
        } else if (mPicSize == PicSize.SMALL) {
            path = mProfileImage.getUri() + PROFILE_SMALL_SIZE;
        } else if (mPicSize == PicSize.LARGE) {
            path = mProfileImage.getUri() + PROFILE_LARGE_SIZE;
        }
        return path;
    }

    @Override
    public String getPath() {
        return getRequestPath();
    }

    private void notifyPhotoUpdate() {
        Intent intent = new Intent("com.ixlevan.android.intent.action.photo_changed");
        // Long.valueOf needs the mailbox id to be a decimal number; otherwise it throws
        // NumberFormatException out of onResponse.
        intent.putExtra("EXT_MAIL_BOX_ID", Long.valueOf(mExtMailboxId));
        intent.putExtra("PROFILE_IMAGE_ETAG", mProfileImage.getEtag());
        IxleVanApp.getAppContext().sendBroadcast(intent);
    }

    private String getImageUri(String uri, String size) {
        if (TextUtils.isEmpty(uri) && !TextUtils.isEmpty(mProfileImage.getEtag())) {
            uri = mProfileImage.getUri() + size;
        }
        return uri;
    }

    public interface IUpdateProfileImageListener {
        void onUpdate(ProfileImageInfo imageInfo, int xRateLimitRemaining);
    }


}
