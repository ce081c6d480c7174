/*
 * Starts token registration through RegistrationIntentService whenever Firebase reports an
 * instance ID token refresh.
 */
package com.ixlevan.android.gcm;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class RCInstanceIDListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        RegistrationIntentService.startRegistration(this);
    }

}
