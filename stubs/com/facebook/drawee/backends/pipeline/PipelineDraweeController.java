// Stand-in for Fresco's PipelineDraweeController: loads its request through the ImagePipeline
// stand-in and hands the bitmap to the view it is attached to, telling its listener.
package com.facebook.drawee.backends.pipeline;

import android.graphics.Bitmap;

import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;

public class PipelineDraweeController implements DraweeController {
    private final ImagePipeline pipeline;
    private final ImageRequest request;
    private final ControllerListener<? super ImageInfo> listener;
    private SimpleDraweeView view;

    PipelineDraweeController(ImagePipeline pipeline, ImageRequest request, ControllerListener<? super ImageInfo> listener) {
        this.pipeline = pipeline;
        this.request = request;
        this.listener = listener;
    }

    @Override
    public void onAttach(SimpleDraweeView view) {
        this.view = view;
        if (request == null) {
            return;
        }
        final String id = String.valueOf(System.identityHashCode(this));
        pipeline.fetchBitmap(request, new ImagePipeline.BitmapCallback() {
            @Override
            public void onBitmap(final Bitmap bitmap) {
                if (PipelineDraweeController.this.view == null) {
                    return;
                }
                PipelineDraweeController.this.view.showBitmap(bitmap);
                if (listener != null) {
                    // The animatable is always null here, whereas Fresco passes one for animated
                    // images.
                    listener.onFinalImageSet(id, new ImageInfo() {
                        @Override
                        public int getWidth() {
                            return bitmap.getWidth();
                        }

                        @Override
                        public int getHeight() {
                            return bitmap.getHeight();
                        }
                    }, null);
                }
            }

            @Override
            public void onFailure(Throwable cause) {
                if (listener != null && PipelineDraweeController.this.view != null) {
                    listener.onFailure(id, cause);
                }
            }
        });
    }

    @Override
    public void onDetach() {
        // Detaching only forgets the view: a fetch already started still finishes and its bitmap
        // is dropped, whereas Fresco's controller releases its request.
        view = null;
    }
}
