// Stand-in for Firebase's FirebaseInstanceId under the obfuscated names the app calls (a() the
// instance, d() the push token) and the real ones that the served Mixpanel library calls
// (getInstance(), getInstanceId()). The token comes from Google's push server, which this
// machine can't reach, so there is none: null, as before the first registration, and a failed
// task.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId a() {
        return INSTANCE;
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String d() {
        return null;
    }

    public Task<Object> getInstanceId() {
        return Tasks.forException(new IOException("no push server"));
    }
}
