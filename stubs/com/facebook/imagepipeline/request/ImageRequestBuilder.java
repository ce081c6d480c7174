// Stand-in for Fresco's ImageRequestBuilder. Thumbnails, progressive rendering and request levels
// change nothing here: the whole image is always fetched and decoded at once.
package com.facebook.imagepipeline.request;

import android.net.Uri;

import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.common.RotationOptions;

public class ImageRequestBuilder {
    private final Uri source;
    private ResizeOptions resizeOptions;
    private RotationOptions rotationOptions;
    private boolean autoRotateEnabled;

    private ImageRequestBuilder(Uri source) {
        this.source = source;
    }

    public static ImageRequestBuilder newBuilderWithSource(Uri uri) {
        return new ImageRequestBuilder(uri);
    }

    public ImageRequestBuilder setAutoRotateEnabled(boolean enabled) {
        autoRotateEnabled = enabled;
        return this;
    }

    public ImageRequestBuilder setRotationOptions(RotationOptions rotationOptions) {
        this.rotationOptions = rotationOptions;
        return this;
    }

    public ImageRequestBuilder setResizeOptions(ResizeOptions resizeOptions) {
        this.resizeOptions = resizeOptions;
        return this;
    }

    public ImageRequestBuilder setLocalThumbnailPreviewsEnabled(boolean enabled) {
        return this;
    }

    public ImageRequestBuilder setLowestPermittedRequestLevel(ImageRequest.RequestLevel level) {
        return this;
    }

    public ImageRequestBuilder setProgressiveRenderingEnabled(boolean enabled) {
        return this;
    }

    /**
     * This builds even with a null source, which Fresco's build rejects by throwing; here the null
     * uri fails later, when the pipeline reads its scheme.
     */
    public ImageRequest build() {
        return new ImageRequest(source, resizeOptions, rotationOptions, autoRotateEnabled);
    }
}
