// Stand-in for Fresco's GenericDraweeHierarchyBuilder.
package com.facebook.drawee.generic;

import android.content.res.Resources;

public class GenericDraweeHierarchyBuilder {
    private RoundingParams roundingParams;

    /**
     * The resources are ignored here; only the rounding params are kept.
     */
    public static GenericDraweeHierarchyBuilder newInstance(Resources resources) {
        return new GenericDraweeHierarchyBuilder();
    }

    public GenericDraweeHierarchyBuilder setRoundingParams(RoundingParams roundingParams) {
        this.roundingParams = roundingParams;
        return this;
    }

    public GenericDraweeHierarchy build() {
        return new GenericDraweeHierarchy(roundingParams);
    }
}
