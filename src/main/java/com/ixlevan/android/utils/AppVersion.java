/*
 * Holds a four-part numeric version (major, minor, patch, revision) and orders versions part by
 * part. parse turns a dotted string into an instance and falls back to ZERO for blank or unusable
 * input. Both ways of building an instance clamp negative parts to zero, so every instance holds
 * non-negative numbers. equals, compareTo and hashCode all rest on the same four fields, and
 * toVersionString writes them back in dotted form.
 */
package com.ixlevan.android.utils;

import android.text.TextUtils;

/**
 * Helper class that can encapsulate app versioning details and compare versions to them.
 */
public class AppVersion implements Comparable {

    /**
     * Zero valued domain version.
     */
    public static final AppVersion ZERO = new AppVersion(0, 0, 0, 0);


    /**
     * Helps to get any String and check if it represents valid version.
     *
     * @param versionStr such as "12.1.2.2524" or similar.
     * @return AppVersion ZERO if string is not a valid version.
     */
    public static AppVersion parse(String versionStr) {
        // Starts as ZERO so that if anything below throws, the Throwable handler leaves ZERO as
        // the result.
        AppVersion version = ZERO;

        if (versionStr == null || TextUtils.isEmpty(versionStr.trim())) {
            return ZERO;
        }

        try {
            AppVersion valid = new AppVersion();

            final String separator = "\\.";
            final int total_parts = 4;
            // The separator is a regex, so the dot is escaped; split drops trailing empty strings,
            // so "1.2." yields two parts.
            String[] parts = versionStr.split(separator);
            int fill = (parts.length > 0) ? ((parts.length > total_parts) ? total_parts : parts.length) : 0;
            for (int i = 0; i < fill; i++) {
                switch (i) {
                    case 0:
                        valid.major = parseIntOrZero(parts[i]);
                        break;
                    case 1:
                        valid.minor = parseIntOrZero(parts[i]);
                        break;
                    case 2:
                        valid.patch = parseIntOrZero(parts[i]);
                        break;
                    case 3:
                        valid.revision = parseIntOrZero(parts[i]);
                        break;
                    default:
                }
            }
            // Negative numbers parse without error, so "-3.1" puts -3 in major until this clamps
            // it, giving 0.1.0.0.
            valid.clampNegatives();

            version = valid;
        } catch (Throwable ignored) {
        }

        return version;
    }

    private static int parseIntOrZero(String src) {
        int result = 0;
        try {
            result = Integer.parseInt(src);
        } catch (Throwable ignored) {
        }

        return result;
    }

    private int major;
    private int minor;
    private int patch;
    private int revision;

    /**
     * Used only by parse, which sets the fields itself; all four start at 0.
     */
    private AppVersion() {
    }

    public AppVersion(int major, int minor, int patch, int revision) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.revision = revision;

        clampNegatives();
    }

    /**
     * Raises each part below zero to zero; both the public constructor and parse call it, so no
     * instance keeps a negative part.
     */
    private void clampNegatives() {
        this.major = ((this.major < 0) ? 0 : this.major);
        this.minor = ((this.minor < 0) ? 0 : this.minor);
        this.patch = this.patch < 0 ? 0 : this.patch;
        this.revision = this.revision < 0 ? 0 : this.revision;
    }


    @Override
    public boolean equals(Object o) {
        // Equality means a zero result over all four parts, the same fields compareTo and hashCode
        // use.
        return o instanceof AppVersion && compareParts((AppVersion) o) == 0;
    }

    @Override
    public int compareTo(Object other) {
        // The raw Comparable interface accepts any Object, so this cast throws ClassCastException
        // for anything that is not an AppVersion.
        final AppVersion dv = (AppVersion) other;
        return compareParts(dv);
    }

    public int compareParts(AppVersion dv) {
        int compare = Integer.valueOf(major).compareTo(dv.major);
        if (compare == 0) {
            compare = Integer.valueOf(minor).compareTo(dv.minor);
            if (compare == 0) {
                compare = Integer.valueOf(patch).compareTo(dv.patch);
                if (compare == 0) {
                    compare = Integer.valueOf(revision).compareTo(dv.revision);
                    if (compare == 0) {
                        compare = 0;
                    }
                }
            }
        }
        return compare;
    }


    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("Version: ").append(toVersionString());

        return sb.toString();
    }

    /**
     * @return as a dot separated string
     */
    public String toVersionString() {
        final StringBuffer sb = new StringBuffer();
        sb.append(this.major).append('.')
            .append(this.minor).append('.')
            .append(this.patch).append('.')
            .append(this.revision);

        return sb.toString();
    }


    @Override
    public int hashCode() {
        // Shifts bind tighter than XOR, so this is 0x8204 XOR major XOR (minor<<1) XOR (patch<<2)
        // XOR (revision<<3); equal versions always hash alike.
        return 0x8204 ^ major ^ minor << 1 ^ patch << 2 ^ revision << 3;
    }

}
