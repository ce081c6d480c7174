/*
 * Downloads a profile image from the URI held by the given ProfileImage and stores it under that
 * image's etag. onResponse decodes and saves the bitmap only when the content type mentions image.
 * onCompletion broadcasts an update only when the result is 0, and a failure produces no callback
 * or broadcast. The request asks for high priority.
 */
package com.lorsatec.android.restapi.avatars;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestRequest;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.model.extensioninfo.ProfileImage;
import com.ixlevan.android.profile.ProfileImageOperator;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.apache.http.Header;

public class RestRequestDownloadProfileImage extends RestRequest {

    private static final String TAG = "[RC] " + RestRequestDownloadProfileImage.class.getSimpleName();
    private static final String BASE_URL_PATH = "/restapi/v1.0/account/~/extension/~/profile-image";
    private final ProfileImage mProfileImage;

    public RestRequestDownloadProfileImage(ProfileImage profileImage) {
        super(HttpMethod.GET, TAG, LogHttp.ALL, LogHttp.ALL);
        this.mProfileImage = profileImage;
    }

    @Override
    public void onCompletion() {
        Logger3.info(TAG, "onCompletion()");
        if (getResult() == 0) {
            IxleVanApp.getAppContext().sendBroadcast(new Intent("com.ixlevan.android.intent.action.ACTION_PROFILE_IMAGE_UPDATED"));
        }
    }

    @Override
    public void onResponse(Reader reader, InputStream inputStream, String contentType, String responseEncoding, long responseLength, Header[] headers) throws IOException {
        Logger3.info(TAG, "onResponse()...");
        if (SharedState.debugEnabled) {
            Logger3.info(TAG, "onResponse(): contentType = " +
                    contentType + "; contentEncoding = " + responseEncoding + "; length = " +
                    responseLength);
        }
        // Non-image or missing bodies are ignored, so nothing is saved and any stored image stays
        // as it was.
        if (inputStream != null && contentType.contains("image")) {
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            ProfileImageOperator.saveImage(mProfileImage.getEtag(), bitmap);
        }
    }

    @Override
    public String getPath() {
        return BASE_URL_PATH;
    }

    /**
     * Returns the image's own URI, while getPath returns the fixed profile-image path.
     */
    @Override
    public String getURI() {
        return mProfileImage.getUri();
    }

    @Override
    public HttpPriority getHttpPriority() {
        return HttpPriority.HIGH;
    }
}
