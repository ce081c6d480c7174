/*
 * Captures hardware volume key presses through an active media session whose playback is routed to
 * a custom volume provider. Volume adjustments then reach onAdjustVolume and are forwarded to the
 * listener. The session is created inside setSessionActive, and release frees it.
 */
package com.ixlevan.android.utils;

import android.content.Context;
import android.media.AudioManager;
import android.support.v4.media.VolumeProviderCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

public class VolumeKeyController {
    private static String sessionTag = "VolumeKeyController";
    private final Context context;
    /**
     * Null until setSessionActive first creates it.
     */
    private MediaSessionCompat mediaSession;
    private VolumeKeyListener listener;

    public VolumeKeyController( Context context, VolumeKeyListener listener) {
        this.listener = listener;
        this.context = context;
    }

    private void initMediaSession() {
        mediaSession = new MediaSessionCompat( context, sessionTag);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PLAYING, 0, 0)
                .build();
        mediaSession.setPlaybackState(state);
        mediaSession.setPlaybackToRemote(createVolumeProvider());
        mediaSession.setActive(true);
    }

    private VolumeProviderCompat createVolumeProvider() {
        AudioManager audioManager = (AudioManager) context.getSystemService( Context.AUDIO_SERVICE);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        // Relative control reports only a direction for each key press; the ring stream's current
        // and maximum volume only set the provider's starting level and range.
        return new VolumeProviderCompat(VolumeProviderCompat.VOLUME_CONTROL_RELATIVE, maxVolume, currentVolume) {
            @Override
            public void onAdjustVolume(int direction) {
                // The direction is ignored, so volume up and volume down both reach the listener
                // the same way.
                listener.onVolumeKeyPressed();
            }
        };
    }

    public void setSessionActive(boolean active) {
        if (mediaSession != null) {
            mediaSession.setActive(active);
        } else {
            initMediaSession();
        }
    }

    public void release() {
        if (mediaSession != null) {
            mediaSession.release();
        }
    }

    public interface VolumeKeyListener {
        void onVolumeKeyPressed();
    }

}
