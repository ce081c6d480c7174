/*
 * Decides whether the dialing plan is offered: isDialingPlanAllowed returns false when any of the
 * three UserInfoUtils brand checks returns true.
 */
package com.ixlevan.android.ibo;

import android.content.Context;

import com.ixlevan.android.utils.UserInfoUtils;

public class DialingPlanPolicy {
    public static String[] specialCodes = new String[] {
            String.valueOf(1210),
            String.valueOf(3610)};

    public static boolean isDialingPlanAllowed(Context context) {
        return !UserInfoUtils.isBrand3710(context)
                && !UserInfoUtils.isBrand2010(context) && !UserInfoUtils.isBrand5010(context);
    }
}
