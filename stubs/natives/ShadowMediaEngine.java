// Stand-in for the native media engine behind MediaEngine (part of "siplib") under Robolectric:
// registering this (empty) shadow makes Robolectric instrument MediaEngine, so its natives do
// nothing and answer 0, false or null: a device, whose audio is neither captured, sent nor played.
package natives;

import org.robolectric.annotation.Implements;

@Implements(className = "com.ixlevan.webrtc.MediaEngine", isInAndroidSdk = false)
public class ShadowMediaEngine {
}
