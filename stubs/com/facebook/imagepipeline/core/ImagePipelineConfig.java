// Stand-in for Fresco's ImagePipelineConfig.
package com.facebook.imagepipeline.core;

import android.content.Context;

public class ImagePipelineConfig {
    final boolean downsampleEnabled;

    private ImagePipelineConfig(Builder builder) {
        downsampleEnabled = builder.downsampleEnabled;
    }

    /**
     * The context is ignored, and only the downsample switch is kept.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private boolean downsampleEnabled;

        /** With it, ResizeOptions decode images smaller than their source. */
        public Builder setDownsampleEnabled(boolean downsampleEnabled) {
            this.downsampleEnabled = downsampleEnabled;
            return this;
        }

        public ImagePipelineConfig build() {
            return new ImagePipelineConfig(this);
        }
    }
}
