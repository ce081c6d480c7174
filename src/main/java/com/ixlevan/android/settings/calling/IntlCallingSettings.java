package com.ixlevan.android.settings.calling;

/**
 * Calling settings that depend on the region. Free-text call replies go out only in the region
 * whose language the canned replies are written in.
 */
public final class IntlCallingSettings {
    /** Locale code (language_COUNTRY) of that region. */
    private static final String REPLY_REGION = "en_US";

    private IntlCallingSettings() {
    }

    public static String getIntlCallingEnabled() {
        return REPLY_REGION;
    }
}
