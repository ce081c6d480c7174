/*
 * A lazily created singleton that caches permission checks in Boolean fields, where null means not
 * yet computed. Each has-method returns the cached answer when present and otherwise computes,
 * stores and returns it. The matching clear method resets the field to null so the next call
 * recomputes. All instance methods synchronize on the single instance, so checks and clears from
 * different threads do not interleave.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.status.FaxOutFeature;
import com.ixlevan.android.utils.UserInfoUtils;

public class RCMListSwitcherPermission {
    private static RCMListSwitcherPermission instance;
    private Boolean mCachedPermission = null;
    private Boolean mListPermission = null;
    private Boolean mFaxOutPermission = null;

    private RCMListSwitcherPermission() {

    }

    public static synchronized RCMListSwitcherPermission getInstance() {
        if (instance == null) {
            instance = new RCMListSwitcherPermission();
        }
        return instance;
    }

    public synchronized void clearCachedPermission() {
        mCachedPermission = null;
    }

    /**
     * The context is used only on the first call after a clear; later calls return the cached
     * value even when given a different context.
     */
    public synchronized boolean hasListPermission(Context context) {
        if (mListPermission != null) {
            return mListPermission.booleanValue();
        }
        mListPermission = Boolean.valueOf(UserInfoUtils.isLocalFeatureEnabled(context));
        return mListPermission;
    }

    public synchronized void clearListPermission() {
        mListPermission = null;
    }

    /**
     * Logs on every call, noting whether the cached value was used or a fresh check was made.
     */
    public synchronized boolean hasFaxOutPermission(Context context) {
        if (mFaxOutPermission != null) {
            Logger3.info("[RC]RCMListSwitcherPermission", "mFaxOutPermission is not empty.");
            return mFaxOutPermission.booleanValue();
        }
        mFaxOutPermission = FaxOutFeature.getInstance().isFaxOutEnabled(context);
        Logger3.info("[RC]RCMListSwitcherPermission", "Has FaxOut Permission: " + mFaxOutPermission);
        return mFaxOutPermission;
    }

    public synchronized void clearFaxOutPermission() {
        mFaxOutPermission = null;
    }
}
