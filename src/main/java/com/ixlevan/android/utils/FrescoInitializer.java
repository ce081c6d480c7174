/*
 * Initialises Fresco with downsampling enabled, so images requested with resize options are
 * decoded at reduced size. This must run before drawee views load images.
 */
package com.ixlevan.android.utils;

import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;

public class FrescoInitializer {
    public static void initialize(Context context) {
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(context)
                .setDownsampleEnabled(true)
                .build();
        Fresco.initialize(context, config);
    }
}
