/*
 * Loads images into Fresco drawee views, resized to a requested pixel size and auto-rotated from
 * their orientation metadata. It also tests whether a picked image item carries the fixed camera
 * marker path.
 */
package com.ixlevan.android.utils;

import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.ixlevan.android.mms.models.ImageItem;

public class ImageLoader {
    private ImageLoader() {
    }

    /**
     * Exact, case-sensitive match of the item path against the camera marker path.
     */
    public static boolean isCameraImage(ImageItem imageItem) {
        return imageItem.path.equals("/CAMERA/CAMERA");
    }

    /**
     * Public entry point that always loads without a listener. Width and height become Fresco
     * ResizeOptions, which take effect together with the downsampling set up in FrescoInitializer.
     */
    public static void loadImage(Uri uri, SimpleDraweeView draweeView, int width, int height) {
        loadImageWithListener(uri, draweeView, width, height, null);
    }

    private static void loadImageWithListener(Uri uri,
                                              SimpleDraweeView draweeView,
                                              int width,
                                              int height,
                                              ControllerListener<ImageInfo> listener
    ) {
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setAutoRotateEnabled(true)
                .setResizeOptions(new ResizeOptions(width, height))
                .build();
        // Passing the view's current controller lets Fresco reuse it instead of allocating a new
        // one for each load. Animated images start playing on their own.
        PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setAutoPlayAnimations(true)
                .setOldController(draweeView.getController());
        // A null listener is replaced by a no-op BaseControllerListener, so a listener is always
        // set.
        if (listener == null) listener = new BaseControllerListener<ImageInfo>();
        controller.setControllerListener(listener);
        draweeView.setController(controller.build());
    }

}
