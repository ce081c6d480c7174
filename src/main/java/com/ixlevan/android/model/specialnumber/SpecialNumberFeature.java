package com.ixlevan.android.model.specialnumber;

/**
 * Whether a feature may call a special number, and why not.
 */
public class SpecialNumberFeature {
    public boolean enabled;
    public Reason reason;

    /** Why the feature is off. */
    public static class Reason {
        public String id;
        public String message;
    }
}
