package com.ixlevan.wtl.client.media;

/**
 * Told when the engine starts and stops call audio, so the app can route it.
 */
public interface MediaManagerCallback {
    void onAudioStart(boolean earpiece);

    void onAudioStop();
}
