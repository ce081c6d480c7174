package com.ixlevan.wtl.service;

import android.content.Intent;
import android.os.Bundle;

/**
 * Receives the results of the commands run by RcTelephonyService.
 */
public interface RcTelephonyServiceCallbackListener {
    void onServiceCallback(int requestId, Intent requestIntent, int resultCode, Bundle data);
}
