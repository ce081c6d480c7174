/*
 * Abstract entry point for posting audio statistics about a call; getInstance returns
 * CollectionAPIRest.getInstance().
 */
package com.lorsatec.android.restapi;

import android.util.LongSparseArray;

import com.lorsatec.android.restapi.colleation.CollectionAPIRest;
import com.ixlevan.android.wtl.support.CallNameResolver;
import com.ixlevan.wtl.client.TelephonyCall;

public abstract class CollectionAPI {

    public abstract void postAudioRelatedStatisticsData(TelephonyCall call,
            LongSparseArray<CallNameResolver> nameResolvers, String appVersion);
    
    public static CollectionAPI getInstance() {
        return CollectionAPIRest.getInstance();
    }
}
