package com.ixlevan.android.utils;

import android.content.Context;
import android.media.ToneGenerator;

import com.lorsatec.android.logging.Logger3;

/**
 * Plays DTMF and beep tones (ToneGenerator tone codes) on an audio stream.
 */
public class KeyToneGenerator {
    private ToneGenerator generator;

    /** @param volume 0..100 */
    public KeyToneGenerator(Context context, int streamType, int volume) {
        try {
            generator = new ToneGenerator(streamType, volume);
        } catch (RuntimeException e) {
            // The audio system may refuse a generator; tones are then silent.
            Logger3.warn("[RC]KeyToneGenerator", "No tone generator: " + e.getMessage());
        }
    }

    public void playTone(int tone, int durationMs) {
        if (generator != null) {
            generator.startTone(tone, durationMs);
        }
    }

    public void stop() {
        if (generator != null) {
            generator.stopTone();
        }
    }

    public void release() {
        if (generator != null) {
            generator.release();
            generator = null;
        }
    }
}
