package com.ixlevan.android.voip;

import android.content.Context;

import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.wtl.support.NetworkChangeReceiver;

/**
 * Whether VoIP calls can be made: enabled for the account and user, not blocked for the country,
 * not reported unavailable, and a network to carry them.
 */
public final class VoipAvailability {
    public static final int AVAILABLE = 0;
    public static final int UNAVAILABLE = 1;
    public static final int COUNTRY_BLOCKING = 2;
    public static final int NOT_ENABLED = 3;
    public static final int NO_NETWORK = 4;

    private VoipAvailability() {
    }

    public static boolean isAvailable(Context context) {
        return RcmProviderHelper.isVoipFullyEnabled(context);
    }

    /** 0 available, 1 unavailable, 2 blocked in the country, 3 not enabled. */
    public static int getVoipStatus(Context context) {
        if (!isAvailable(context)) {
            return NOT_ENABLED;
        } else if (RcmProviderHelper.isVoipCountryBlocking(context)) {
            return COUNTRY_BLOCKING;
        } else if (RcmProviderHelper.isVoipUnavailable(context)) {
            return UNAVAILABLE;
        }
        return AVAILABLE;
    }

    /** The status, or 4 when VoIP would be available but the network is not ready for it. */
    public static int getVoipState(Context context) {
        int status = getVoipStatus(context);
        if (status == AVAILABLE && !NetworkChangeReceiver.isNetworkReady()) {
            return NO_NETWORK;
        }
        return status;
    }
}
