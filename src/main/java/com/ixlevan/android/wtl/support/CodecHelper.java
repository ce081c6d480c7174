/*
 * Chooses the media codec priority list from the current connection type and, when the WTL stack
 * is initialized, reports a network type code to PhoneManager. Wi-Fi and the isNetwork3G() case
 * both load priorities with true; every other connection loads them with false. The codes passed
 * on are 0, 4 and 5, one per branch. MediaSettings is updated whether or not the stack is up.
 */
package com.ixlevan.android.wtl.support;

import android.content.Context;

import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.media.MediaSettings;

import java.util.Arrays;

public class CodecHelper {
    public static void selectCodecsForNetwork(Context context) {

        ConnectionInfoManager connectionInfoManager = new ConnectionInfoManager(context);
        // Wi-Fi is tested first, so a device that reports both Wi-Fi and mobile data takes this
        // branch.
        if (connectionInfoManager.isWifiConnected()) {
            com.lorsatec.android.logging.Logger3.verbose("[RC]CodecHelper", "Set wide band codec list for WiFi.");
            MediaSettings.setSelectedCodecs(Arrays.asList(RcmProviderHelper.loadCodecPriorities(context, true)));
            if (WtlInstance.isInitialized()) {
                PhoneManager.networkTypeChange(0);
            }
        } else if (connectionInfoManager.isNetwork3G()) { //4G
            com.lorsatec.android.logging.Logger3.verbose("[RC]CodecHelper", "Set wide band codec list for 4G.");
            MediaSettings.setSelectedCodecs(Arrays.asList(RcmProviderHelper.loadCodecPriorities(context, true)));
            if (WtlInstance.isInitialized()) {
                PhoneManager.networkTypeChange(4);
            }
        } else { //3G or others
            com.lorsatec.android.logging.Logger3.verbose("[RC]CodecHelper", "Set narrow band codec list for 3G or others.");
            MediaSettings.setSelectedCodecs(Arrays.asList(RcmProviderHelper.loadCodecPriorities(context, false)));
            if (WtlInstance.isInitialized()) {
                PhoneManager.networkTypeChange(5);
            }

        }

    }
}
