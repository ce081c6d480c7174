// Stand-in for the native "simhash" library under Robolectric: registering this (empty) shadow
// makes Robolectric instrument SimHashHelper, whose System.loadLibrary("simhash") then loads
// nothing; the hashing itself is ShadowISimHashAlgorithm.
package natives;

import org.robolectric.annotation.Implements;

@Implements(className = "com.ixlevan.android.contacts.SimHashHelper", isInAndroidSdk = false)
public class ShadowSimHashHelper {
}
