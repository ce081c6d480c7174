/*
 * Builds a user-agent string of the form "RCM(RC/<base version>;Android/<release>;<model>)",
 * leaving out each "/version" part when that value is empty.
 */
package com.ixlevan.android.wtl.support;

import android.os.Build;
import android.text.TextUtils;

import com.lorsatec.android.logging.diagnostics.AppInfoReport;

/**
 * Builds User Agent
 */
public class UserAgentProvider {

    public static String getUserAgent() {
        StringBuffer sb = new StringBuffer("RCM(");
        // type is fixed at 1, so the switch always appends "RC".
        int type = 1;
        switch (type) {
            case 1:
                sb.append("RC");
                break;
            case 3:
                sb.append("ATT O@H");
                break;
            case 4:
                sb.append("TELUS");
                break;
            case 5:
                sb.append("BT");
                break;
            default:
                sb.append("RC");
                break;
        }

        if (!TextUtils.isEmpty(AppInfoReport.getBaseVersion())) {
            sb.append("/").append(AppInfoReport.getBaseVersion());
        }

        sb.append(";");
        sb.append("Android");

        if (!TextUtils.isEmpty(Build.VERSION.RELEASE)) {
            sb.append("/").append(Build.VERSION.RELEASE);
        }

        sb.append(";");
        // The model is appended without an emptiness check, unlike the two version values.
        sb.append(Build.MODEL);

        return sb.append(")").toString();
    }
}
