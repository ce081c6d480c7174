/*
 * Holds app-wide static values: version markers built from four numeric parts, default screen
 * metrics of 480 by 800 at density 1, and the string keys used for thumbnail width, height and
 * group type.
 */
package com.ixlevan.android;

import com.ixlevan.android.utils.AppVersion;

/**
 * Version constants, default screen metrics and thumbnail keys.
 */
public final class DisplayConfig {

    public static final AppVersion VERSION_6_6 = new AppVersion(6, 6, 0, 0);
    public static final AppVersion VERSION_7_5 = new AppVersion(7, 5, 0, 0);
    // 10.1 Version constant
    public static final AppVersion VERSION_10_1 = new AppVersion(10, 1, 0, 0);
    public static final AppVersion VERSION_7_3 = new AppVersion(7, 3, 0, 0);
    public static final AppVersion VERSION_7_5_ALT = new AppVersion(7, 5, 0, 0);
    public static final AppVersion VERSION_8_1 = new AppVersion(8, 1, 0, 0);
    public static final AppVersion VERSION_8_0 = new AppVersion(8, 0, 0, 0);
    public static final AppVersion VERSION_6_0_1 = new AppVersion(6, 0, 1, 0);
    public static final AppVersion VERSION_6_2 = new AppVersion(6, 2, 0, 0);
    /**
     * These metrics are public and not final, so any code may overwrite them at runtime, and every
     * reader sees whatever value was assigned last.
     */
    public static int screenWidth = 480;
    public static int screenHeight = 800;
    public static float screenDensity = 1f;
    /**
     * The three keys are also non-final, so a caller that replaces one changes the key for every
     * later lookup.
     */
    public static String thumbWidthKey = "K_I_THUMB_WIDTH";
    public static String thumbHeightKey = "K_I_THUMB_HEIGHT";
    public static String groupTypeKey = "K_I_GROUP_TYPE";
}
