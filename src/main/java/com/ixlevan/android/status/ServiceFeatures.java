/*
 * Turns mailbox extension flags stored as strings in the provider into booleans, reading them
 * afresh on each call with no caching.
 */
package com.ixlevan.android.status;

import android.content.Context;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.provider.RcmProviderHelper;

public class ServiceFeatures {
    private final static String LOGTAG = "[RC]ServiceFeatures";

    private static final ServiceFeatures instance = new ServiceFeatures();

    private ServiceFeatures() {
    }

    public static ServiceFeatures getInstance() {
        return instance;
    }

    /**
     * Synchronized on the singleton, so this method and isVoipCallingEnabled never run at once. A
     * null or empty value is false and any non-zero integer is true; a non-numeric string makes
     * Integer.parseInt throw NumberFormatException to the caller. For example, "1" or "-1" gives
     * true and "0" gives false.
     */
    public synchronized boolean isFaxOutEnabled(final Context context) {
        String enabled = RcmProviderHelper.getMailboxStringValue(context, "service_extension_info", "FAX_ENABLED");
        boolean result = false;
        if(!(TextUtils.isEmpty(enabled)) && (Integer.parseInt(enabled) != 0)){
            result = true;
        }
        Logger3.verbose(LOGTAG, "faxOutEnabled(): return " + result);
        return result;
    }

    public synchronized boolean isVoipCallingEnabled(final Context context) {
        // Uses the same parsing rules as isFaxOutEnabled, applied to the VOIPCALLING_ENABLED
        // value.
        String enabled = RcmProviderHelper.getMailboxStringValue(context, "service_extension_info", "VOIPCALLING_ENABLED");
        boolean result = false;
        if(!(TextUtils.isEmpty(enabled)) && (Integer.parseInt(enabled) != 0)){
            result = true;
        }
        Logger3.verbose(LOGTAG, "voipCallingEnabled(): return " + result);
        return result;
    }
    
}
