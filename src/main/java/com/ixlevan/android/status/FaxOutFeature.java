/*
 * Reports whether outbound fax is enabled by passing the context straight to ServiceFeatures, with
 * no caching.
 */
package com.ixlevan.android.status;

import android.content.Context;

public class FaxOutFeature {

    private static final FaxOutFeature instance = new FaxOutFeature();

    public static FaxOutFeature getInstance() {
        return instance;
    }

    public boolean isFaxOutEnabled(Context context) {
        return ServiceFeatures.getInstance().isFaxOutEnabled(context);
    }
}
