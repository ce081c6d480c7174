// Stand-in for Fresco's RotationOptions: a fixed angle that replaces the image's own rotation.
package com.facebook.imagepipeline.common;

public class RotationOptions {
    public final int forcedAngle;

    private RotationOptions(int forcedAngle) {
        this.forcedAngle = forcedAngle;
    }

    public static RotationOptions forceRotation(int angle) {
        return new RotationOptions(angle);
    }
}
