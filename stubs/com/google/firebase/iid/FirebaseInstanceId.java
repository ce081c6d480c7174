// Stand-in for Firebase's FirebaseInstanceId: the instance (getInstance()), the push token
// (getToken()) and the token task that the served Mixpanel library asks for (getInstanceId()).
// The token comes from Google's push server, which this machine can't reach, so there is none:
// null, as before the first registration, and a failed task.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return null;
    }

    public Task<Object> getInstanceId() {
        return Tasks.forException(new IOException("no push server"));
    }
}
