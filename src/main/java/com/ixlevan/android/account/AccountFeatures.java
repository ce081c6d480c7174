package com.ixlevan.android.account;

/**
 * The account feature flags (RcmProviderHelper.getAccountFeatureFlags) that the app's upgrade
 * steps check.
 */
public class AccountFeatures {

    /** Profile images of the account's users. */
    public static final long PROFILE_IMAGE = 1L;

    public static boolean isEnabled(long flags) {
        return (flags & PROFILE_IMAGE) != 0;
    }
}
