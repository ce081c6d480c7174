package com.lorsatec.android.locale;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One app locale (language and region), given by its code such as "en_US" or "es_419".
 */
public class ExemptActivity {
    private final String code;
    private final boolean isDefault;
    private final Locale locale;

    public ExemptActivity(String code, boolean isDefault) {
        this.locale = parseLocale(code);
        this.code = locale.getLanguage() + "_" + locale.getCountry();
        this.isDefault = isDefault;
    }

    /** "en_US", "en-US" or "en" to a Locale; null for an empty string. */
    public static Locale parseLocale(String code) {
        if (TextUtils.isEmpty(code)) {
            return null;
        }
        String[] parts = code.split("[_-]");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }

    public Locale getLocale() {
        return locale;
    }

    /** "en_US": the form of the legal files' folders. */
    public String getCode() {
        return code;
    }

    public String getLanguageCode() {
        return code;
    }

    /** "en-US": the form of the ui_locales parameter. */
    public String getLocaleCode() {
        return code.replace('_', '-');
    }

    public String getLanguage() {
        return locale.getLanguage();
    }

    public boolean isDefault() {
        return isDefault;
    }

    public String getDisplayName(Context context) {
        return locale.getDisplayName(locale);
    }

    public String getName(Context context) {
        return getDisplayName(context);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ExemptActivity && code.equals(((ExemptActivity) o).code);
    }

    @Override
    public int hashCode() {
        return code.hashCode();
    }

    @Override
    public String toString() {
        return code;
    }
}
