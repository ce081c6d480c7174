package com.ixlevan.android.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.ixlevan.android.IxleVanApp;
import com.lorsatec.android.logging.Logger3;

/**
 * Voicemail player: one MediaPlayer on the voice-call stream, so that the sound can go to the
 * earpiece or the speaker, with audio focus, the volume keys and the progress of the playback.
 * The audio mode and speaker state that were set before are saved and put back afterwards.
 */
public class AudioPlayer {
    private static final String TAG = "[RC]AudioPlayer";
    private static final int STREAM = AudioManager.STREAM_VOICE_CALL;
    private static final long PROGRESS_INTERVAL_MS = 200;

    /** Told the playback position while the file plays. */
    public interface PlaybackListener {
        void setPlaybackProgress(int progressMs);
    }

    private static AudioPlayer instance;

    private final AudioManager audioManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private boolean prepared;
    private PlaybackListener playbackListener;
    private int savedMode = AudioManager.MODE_NORMAL;
    private boolean savedSpeakerOn;
    private boolean audioUsedByCall;
    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                pause();
            }
        }
    };
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (player != null && prepared && playbackListener != null) {
                playbackListener.setPlaybackProgress(player.getCurrentPosition());
            }
            if (isPlaying()) {
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    private AudioPlayer(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static synchronized AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer(IxleVanApp.getAppContext());
        }
        return instance;
    }

    /** "m:ss" of a time in milliseconds, e.g. 125000 gives "2:05". */
    public static String formatTime(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
    }

    /** Milliseconds rounded to whole seconds: 45300 gives 45. */
    public static int toSeconds(int millis) {
        return Math.round(millis / 1000f);
    }

    /**
     * Prepares the file in the background; the prepared listener starts it. Returns -1 when the
     * file cannot be opened.
     */
    public int play(String path, MediaPlayer.OnCompletionListener completion, MediaPlayer.OnErrorListener error,
                    final MediaPlayer.OnPreparedListener prepared, PlaybackListener listener) {
        stop();
        playbackListener = listener;
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setAudioStreamType(STREAM);
            mp.setDataSource(path);
            mp.setOnCompletionListener(completion);
            mp.setOnErrorListener(error);
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer p) {
                    AudioPlayer.this.prepared = true;
                    prepared.onPrepared(p);
                    handler.post(progressTask);
                }
            });
            player = mp;
            mp.prepareAsync();
            return 0;
        } catch (Exception e) {
            Logger3.errorWithStack(TAG, "play: " + path, e);
            mp.release();
            player = null;
            return -1;
        }
    }

    public boolean isPrepared() {
        return player != null && prepared;
    }

    public boolean isPlaying() {
        try {
            return isPrepared() && player.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public void pause() {
        if (isPlaying()) {
            player.pause();
        }
        handler.removeCallbacks(progressTask);
    }

    public void resume() {
        if (isPrepared() && !player.isPlaying()) {
            player.start();
            handler.post(progressTask);
        }
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
        }
    }

    public String getCurrentPositionText() {
        return formatTime(isPrepared() ? player.getCurrentPosition() : 0);
    }

    /** After the file played to its end: the next play starts it anew. */
    public void reset() {
        stop();
    }

    /** Ends the playback and frees the player. */
    public void stop() {
        handler.removeCallbacks(progressTask);
        prepared = false;
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                // not started yet
            }
            player.release();
            player = null;
        }
    }

    public void focus() {
        audioManager.requestAudioFocus(focusListener, STREAM, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    public void unFocus() {
        audioManager.abandonAudioFocus(focusListener);
    }

    public void routeSpeaker() {
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(true);
    }

    /** The earpiece (or a headset). */
    public void routeInternal() {
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(false);
    }

    public boolean isSpeakerphoneOn() {
        return audioManager.isSpeakerphoneOn();
    }

    public void increaseVolume() {
        audioManager.adjustStreamVolume(STREAM, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
    }

    public void decreaseVolume() {
        audioManager.adjustStreamVolume(STREAM, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
    }

    /** A call of the phone app holds the audio. */
    public boolean isNativeCallActive() {
        return audioManager.getMode() == AudioManager.MODE_IN_CALL;
    }

    /** Remembers the audio mode and speaker state to put back later. */
    public void saveAudioState(boolean usedByCall) {
        savedMode = audioManager.getMode();
        savedSpeakerOn = audioManager.isSpeakerphoneOn();
        audioUsedByCall = usedByCall;
    }

    /** Whether a call still uses the audio after the player stopped; then nothing is put back. */
    public void setAudioPlayingState(boolean usedByCall) {
        audioUsedByCall = usedByCall;
        if (!usedByCall) {
            setAudioToNormalState();
        }
    }

    /** Puts back the saved audio mode and speaker state, unless a call uses the audio. */
    public void setAudioToNormalState() {
        if (!audioUsedByCall) {
            audioManager.setMode(savedMode);
            audioManager.setSpeakerphoneOn(savedSpeakerOn);
        }
    }
}
