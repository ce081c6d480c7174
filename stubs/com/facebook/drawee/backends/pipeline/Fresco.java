// Stand-in for Fresco's entry point (com.facebook.drawee.backends.pipeline.Fresco). The served
// Fresco 1.13.0 keeps every encoded image in native memory (libimagepipeline.so, built for
// Android's ABIs only), so no image decodes under Robolectric on the JVM; this plain Java
// pipeline decodes with BitmapFactory instead.
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.core.ImagePipelineConfig;

public class Fresco {
    private static ImagePipeline imagePipeline;

    public static void initialize(Context context, ImagePipelineConfig config) {
        imagePipeline = new ImagePipeline(context.getApplicationContext(), config);
    }

    public static ImagePipeline getImagePipeline() {
        if (imagePipeline == null) {
            throw new NullPointerException("Fresco was not initialized!");
        }
        return imagePipeline;
    }

    public static PipelineDraweeControllerBuilder newDraweeControllerBuilder() {
        return new PipelineDraweeControllerBuilder(getImagePipeline());
    }
}
