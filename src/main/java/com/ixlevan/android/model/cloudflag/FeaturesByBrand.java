/*
 * Public-field holder pairing a name with VoipPushInfo entries and an int id array.
 */
package com.ixlevan.android.model.cloudflag;

import com.ixlevan.android.model.voipPushInfo.VoipPushInfo;

public class FeaturesByBrand {

    public String name;
    public VoipPushInfo[] BrandIDs;
    public int[] SupportedBandIds;

}
