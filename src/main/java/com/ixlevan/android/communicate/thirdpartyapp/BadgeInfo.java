package com.ixlevan.android.communicate.thirdpartyapp;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lorsatec.android.logging.Logger3;

/**
 * State that the Glip companion app shares: its call flag, read from its badge provider. While
 * the companion is not installed or not trusted, every flag is off.
 */
public class BadgeInfo {
    private static final String TAG = "[RC]BadgeInfo";
    public static final String GLIP_PACKAGE = "com.ixlevan.android.glip";
    static final Uri BADGE_URI = Uri.parse("content://" + GLIP_PACKAGE + ".badge/call_flag");
    /** Calls are muted: the companion app handles them. */
    public static final short FLAG_CALLS_MUTED = 0x1;
    /** The companion app shows the join-now alerts of meetings. */
    public static final short FLAG_JOIN_NOW = 0x2;

    public static boolean isGlipInstalled(Context context) {
        return ThirdPartyAppLauncher.isInstalled(context, GLIP_PACKAGE)
                && (SignatureChecker.isTrustedSignatureA(context, GLIP_PACKAGE)
                || SignatureChecker.isTrustedSignatureB(context, GLIP_PACKAGE));
    }

    public static short getCallFlag(Context context) {
        if (!isGlipInstalled(context)) {
            return 0;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(BADGE_URI, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getShort(0);
            }
        } catch (Exception e) {
            Logger3.warn(TAG, "getCallFlag: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    public static boolean isFlagEnabled(short flag) {
        return flag != 0;
    }

    public static boolean hasFlagBit(short flag) {
        return (flag & FLAG_CALLS_MUTED) != 0;
    }

    public static boolean isJoinNowEnabled(Context context) {
        return (getCallFlag(context) & FLAG_JOIN_NOW) != 0;
    }
}
