// Stand-in for Firebase's FirebaseInstanceId under the obfuscated names the app calls: a() the
// instance, d() the push token. The token comes from Google's push server, which this machine
// can't reach, so there is none (null, as before the first registration).
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId a() {
        return INSTANCE;
    }

    public String d() {
        return null;
    }
}
