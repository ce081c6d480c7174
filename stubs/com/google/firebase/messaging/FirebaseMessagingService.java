// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (push service, not served in a
// support-library version): the service that receives pushes and new tokens. No push server
// reaches this machine, so only the app's own overrides run, when something calls them.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) { }

    public void onNewToken(String token) { }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
