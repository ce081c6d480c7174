// Stand-in for the native media engine behind MediaEngine (part of "siplib") under Robolectric:
// registering this shadow makes Robolectric instrument MediaEngine, so its natives do nothing and
// answer 0, false or null: a device, whose audio is neither captured, sent nor played. The DTMF
// digits that the app sends are kept in `dtmf`, in order, as the far end would hear them.
package natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(className = "com.ixlevan.webrtc.MediaEngine", isInAndroidSdk = false)
public class ShadowMediaEngine {
    /** The DTMF digits sent in calls so far, for a test to read. */
    public static final StringBuffer dtmf = new StringBuffer();

    @Resetter
    public static void reset() {
        dtmf.setLength(0);
    }

    @Implementation
    protected void sendDtmf(String tones) {
        dtmf.append(tones);
    }
}
