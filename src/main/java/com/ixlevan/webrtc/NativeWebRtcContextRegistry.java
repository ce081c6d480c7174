package com.ixlevan.webrtc;

import android.content.Context;

/**
 * Holds the application context for the media engine while the phone manager runs (the native
 * engine took it over JNI; the Java engine stand-in needs nothing more).
 */
public class NativeWebRtcContextRegistry {
    private static Context context;

    public void register(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public void unRegister() {
        context = null;
    }
}
