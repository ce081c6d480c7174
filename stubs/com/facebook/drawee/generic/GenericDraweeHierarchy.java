// Stand-in for Fresco's GenericDraweeHierarchy: how a SimpleDraweeView draws its image (here only
// whether it is cut to a circle).
package com.facebook.drawee.generic;

public class GenericDraweeHierarchy {
    private final RoundingParams roundingParams;

    GenericDraweeHierarchy(RoundingParams roundingParams) {
        this.roundingParams = roundingParams;
    }

    public RoundingParams getRoundingParams() {
        return roundingParams;
    }
}
