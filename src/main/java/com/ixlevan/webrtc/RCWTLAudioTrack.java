/*
 * Plays 16-bit mono PCM on the voice-call stream through an AudioTrack and handles speaker routing
 * and volume for it. InitPlayback builds the track, joining the recorder's audio session when
 * RCWTLAudioRecord holds one and OS AEC is supported. StartPlayback starts the track, PlayAudio
 * writes each chunk from a 960-byte direct buffer while estimating the samples still queued, and
 * StopPlayback releases the track; PlayAudio and StopPlayback share _playLock. A broadcast
 * receiver reacts to speaker and volume intents by switching speakerphone and capping the volume
 * at the MediaSettings limit for the current route. The AudioManager is static and is fetched
 * lazily from _context.
 */
package com.ixlevan.webrtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.media.MediaSettings;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

public class RCWTLAudioTrack {
	final String TAG = "RCWTLAudioTrack";

	/**
	 * Holds the most recently constructed instance; the constructor uses it to unregister the
	 * previous instance's receiver.
	 */
	public static RCWTLAudioTrack RCWTLAudioPlayer = null;

	private Context _context;
	
	// audio track properties
	private static AudioManager _audioManager = null;
	private AudioTrack _audioTrack = null;

	private final ReentrantLock _playLock = new ReentrantLock();

	private boolean _doPlayInit = true;
	private boolean _doRecInit = true;
	private boolean _isRecording = false;
	private boolean _isPlaying = false;

	/**
	 * Estimated samples written but not yet played; PlayAudio maintains it and InitPlayback resets
	 * it.
	 */
	private int _bufferedPlaySamples = 0;
	/**
	 * Playback head position read on the previous PlayAudio call.
	 */
	private int _playPosition = 0;
	/**
	 * Stays -1 until a speaker intent arrives, or when that intent has no route extra; volume
	 * capping acts only on 0 or 1.
	 */
	private int _audioRoute = -1; // 0: built-in, 1: speaker

	private final int LG_G3_MAX_SPEAKER_VOL = 4;
	private final int GOOGLE_NEXUS5_MAX_BUILTIN_VOL = 3;
	private final int GOOGLE_NEXUS5_MAX_BUILTIN_VOL_OS6 = 4;

	private ByteBuffer _playBuffer;
	private byte[] _tempBufPlay;
	
	JavaAudioDeviceMSG _javaAudioDeviceMSGHandler;
	
	RCWTLAudioTrack(){
		// The previous instance's receiver goes, so only the newest instance acts on the intents.
		if (RCWTLAudioPlayer != null) {
			WtlInstance.getContext().unregisterReceiver(RCWTLAudioPlayer._javaAudioDeviceMSGHandler);
		}
		RCWTLAudioPlayer = this;
        try {
            _playBuffer = ByteBuffer.allocateDirect(960);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        _tempBufPlay = new byte[960];                
		
        // One receiver object is registered twice, once per action, so onReceive must dispatch on
        // the intent action.
        _javaAudioDeviceMSGHandler = new JavaAudioDeviceMSG();
        IntentFilter filter = new IntentFilter(WtlInstance.ACTION_VOIP_SPEAKER_ON);
        WtlInstance.getContext().registerReceiver(_javaAudioDeviceMSGHandler, filter);
        filter = new IntentFilter(WtlInstance.ACTION_VOIP_VOLUME_CHANGE);
        WtlInstance.getContext().registerReceiver(_javaAudioDeviceMSGHandler, filter);
	}

	/**
	 * Returns -1 on failure, otherwise the maximum volume of the voice-call stream, or 0 when no
	 * AudioManager can be obtained.
	 */
	private int InitPlayback(int samplingRate) {
		Log.d(TAG, "InitPlayback Sampling Rate=" + samplingRate);
		int maxVol = 0;
		int bufferSize = 0;

		int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		int channels = AudioFormat.CHANNEL_OUT_MONO;
		bufferSize = AudioTrack.getMinBufferSize(samplingRate, channels,
				audioFormat);
		if (bufferSize == AudioTrack.ERROR_BAD_VALUE
				|| bufferSize == AudioTrack.ERROR) {
			String msg = TAG + " fails to get mini buffer size " + bufferSize;
			Log.e(TAG, msg);

			PhoneManager.logInternalException(new Exception(msg));

			bufferSize = 960;
		}

		// Only small minimums are doubled: 3840 becomes 7680, while 7000 is kept as is.
		if (bufferSize < 6000) {
			bufferSize *= 2;
		}

		_bufferedPlaySamples = 0;
		if (_audioTrack != null) {
			_audioTrack.release();
			_audioTrack = null;
		}
		try {
			// Sharing the recorder's session id ties playback to the session the echo canceler
			// uses. This needs InitRecording to have run first; otherwise the track gets its own
			// session.
			if (RCWTLAudioRecord.getAudioRecord() != null
					&& RCWTLAudioRecord.SupportAndroidAEC()) {
				Log.d(TAG, "InitPlayback with Android OS AEC");
				_audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
						samplingRate, channels, audioFormat, bufferSize,
						AudioTrack.MODE_STREAM, RCWTLAudioRecord.getAudioRecord()
								.getAudioSessionId());
			} else {
				Log.d(TAG, "InitPlayback without Android OS AEC");
				_audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
						samplingRate, channels, audioFormat, bufferSize,
						AudioTrack.MODE_STREAM);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			PhoneManager.logInternalException(e);
			return -1;
		}

		if (_audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
			String msg = "WTL Playback is not initialized Sampling Rate="
					+ samplingRate;
			Log.e(TAG, msg);

			PhoneManager.logInternalException(new Exception(msg));

			return -1;
		}

		if (null == _audioManager && _context !=null) {
			_audioManager = (AudioManager) _context
					.getSystemService(Context.AUDIO_SERVICE);
		}

		if (_audioManager == null) {
			Log.e(TAG, "WTL AudioManager is empty");
		} else {
			maxVol = _audioManager
					.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		}
		return maxVol;
	}

	private int StartPlayback() {
		try {
			_audioTrack.play();
			Log.d(TAG, "AudioPlayer is working...");
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return -1;
		}

		_isPlaying = true;
		return 0;

	}

	/**
	 * Holds _playLock so PlayAudio cannot write during release. Stop and flush happen only while
	 * playing. If stop throws, -1 is returned and the track is kept, but the finally block still
	 * unlocks and resets _doPlayInit.
	 */
	private int StopPlayback() {
		_playLock.lock();
		int rlt = 0;
		try {
			if (_audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				try {
					_audioTrack.stop();
				} catch (IllegalStateException e) {
					e.printStackTrace();
					return -1;
				}
				_audioTrack.flush();
			}
			_audioTrack.release();
			Log.d(TAG, "AudioPlayer is released...");
			_audioTrack = null;
		} finally {
			_doPlayInit = true;
			_playLock.unlock();
		}
		_isPlaying = false;
		return rlt;
	}

	/**
	 * Returns -2 without a track, -1 on a short write, and otherwise the estimated count of
	 * buffered samples.
	 */
	private int PlayAudio(int bufferSize) {
		_playLock.lock();
		int rlt = 0;
		try {
			if (_audioTrack == null) {
				Log.e(TAG, "WTL AudioTrack is null");
				return -2; // Playback hasn't been started successfully!
			}
			
			if (_doPlayInit) {
				try {
					android.os.Process
							.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
				} catch (Exception e) {
					Log.e(TAG,
							"Set play thread priority failed: "
									+ e.getMessage());
				}

				_doPlayInit = false;
			} 

			// The whole 960-byte direct buffer is copied into the scratch array, then bufferSize
			// bytes of it are written; rewinding readies the buffer for the next fill.
			_playBuffer.get(_tempBufPlay);
			int wr = _audioTrack.write(_tempBufPlay, 0, bufferSize);
			_playBuffer.rewind();

			// Worked example: with 1000 samples buffered, a 960-byte write adds 480, and the head
			// moving from 2000 to 2400 removes 400, leaving 1080.
			_bufferedPlaySamples += (wr >> 1);

			int playPos = _audioTrack.getPlaybackHeadPosition();
			// If the head has gone backwards, the previous position counts as 0, so the whole new
			// head value is subtracted.
			if (playPos < _playPosition) { // wrap or reset
				_playPosition = 0;
			}
			_bufferedPlaySamples -= (playPos - _playPosition);
			_playPosition = playPos;

			if (wr != bufferSize) {
				Log.e(TAG,
						"Could not write all data to soundcard (written = "
								+ wr + ", In-length = " + bufferSize + ")");
				rlt = -1;
			}
		} finally {
			try {
				_playLock.unlock();
			} catch (Exception e) {
				Log.e(TAG, "unlock failed: " + e.getMessage());
			}
		}

		if (rlt < 0) {
			return rlt;
		} else {
			return _bufferedPlaySamples;
		}

	}

	/**
	 * Returns -1 when no AudioManager can be obtained. API 3 and 4 switch the audio mode instead
	 * of speakerphone. Samsung on API 5 to 7 sets MODE_IN_CALL before turning the speaker on, and
	 * turns it off before returning to MODE_NORMAL. All other devices only toggle speakerphone.
	 */
	private int SetPlayoutSpeaker(boolean loudspeakerOn) {
		int rlt = 0;

		Log.e(TAG, "SetPlayoutSpeaker ... ");

		if (_audioManager == null && _context !=null) {
			_audioManager = (AudioManager) _context
					.getSystemService(Context.AUDIO_SERVICE);
		}

		if (_audioManager == null) {
			Log.e(TAG, "SetPlayoutSpeaker:manager=null");
			rlt = -1;
		} else {

			int sdkVersion = Build.VERSION.SDK_INT;

			if (Build.VERSION_CODES.CUPCAKE == sdkVersion
					|| Build.VERSION_CODES.DONUT == sdkVersion) {
				if (loudspeakerOn) {
					_audioManager.setMode(AudioManager.MODE_NORMAL);
				} else {
					_audioManager.setMode(AudioManager.MODE_IN_CALL);
				}
			} else if (("Samsung".equals(Build.BRAND) || "samsung"
					.equals(Build.BRAND))
					&& (Build.VERSION_CODES.ECLAIR == sdkVersion
							|| Build.VERSION_CODES.ECLAIR_0_1 == sdkVersion
							|| Build.VERSION_CODES.ECLAIR_MR1 == sdkVersion)) {

				if (loudspeakerOn) {
					_audioManager.setMode(AudioManager.MODE_IN_CALL);
					_audioManager.setSpeakerphoneOn(loudspeakerOn);
				} else {
					
					_audioManager.setSpeakerphoneOn(loudspeakerOn);
					_audioManager.setMode(AudioManager.MODE_NORMAL);
				}

			} else {
				_audioManager.setSpeakerphoneOn(loudspeakerOn);
			}
		}
		return rlt;

	} 

	/**
	 * Sets the voice-call stream volume with no UI flags; returns -1 when no AudioManager is
	 * available.
	 */
	private int SetPlayoutVolume(int volLevel) {
		int rlt = 0;

		Log.d(TAG, "SetPlayoutVolume ... Level=" + volLevel);
		if (_audioManager == null && _context != null) {
			_audioManager = (AudioManager) _context
					.getSystemService(Context.AUDIO_SERVICE);
		}

		if (_audioManager == null) {
			rlt = -1;
		} else {
			_audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
					volLevel, 0);
		}
		return rlt;
	}

	/**
	 * Returns the voice-call stream volume, or -1 when no AudioManager is available.
	 */
	private int GetPlayoutVolume() {
		int rlt = -1;

		Log.d(TAG, "GetPlayoutVolume ...");

		if (_audioManager == null && _context !=null) {
			_audioManager = (AudioManager) _context
					.getSystemService(Context.AUDIO_SERVICE);
		}

		if (_audioManager == null) {
			rlt = -1;
		} else {
			rlt = _audioManager
					.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		}
		Log.d(TAG, "GetPlayoutVolume level=" + rlt);

		return rlt;
	}

	/**
	 * Gives 4 from API 23 up, otherwise 3.
	 */
	int GetNexus5MaxVol() {
		int sdkVersion = android.os.Build.VERSION.SDK_INT;
		if (sdkVersion >= Build.VERSION_CODES.M) {
			return GOOGLE_NEXUS5_MAX_BUILTIN_VOL_OS6;
		} else {
			return GOOGLE_NEXUS5_MAX_BUILTIN_VOL;
		}
	}

	/**
	 * Speaker intents take the route from the route extra, switch speakerphone from the on extra,
	 * and then cap the volume whether or not playback is running. Volume-change intents cap only
	 * while _isPlaying. The cap applies only when MediaSettings asks for adjustment and the
	 * current level exceeds the route's maximum; for example, level 7 with a speaker maximum of 5
	 * is set to 5.
	 */
	private class JavaAudioDeviceMSG extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (WtlInstance.ACTION_VOIP_SPEAKER_ON.equals(intent.getAction())) {
				boolean isSpeakerOn = intent.getBooleanExtra("on", false);
				_audioRoute = intent.getIntExtra("route", -1);
				Log.d(TAG, "Speaker on=" + isSpeakerOn + " , audio route="
						+ _audioRoute);

				SetPlayoutSpeaker(isSpeakerOn);

				// cap the volume to the configured maximum for the current route
				int audioVol = GetPlayoutVolume();
				if (_audioRoute == 1) {
					if (MediaSettings.isNeedAdjustVolume()
							&& audioVol > MediaSettings
									.getMaxSpeakerModeVolume()) {
						SetPlayoutVolume(MediaSettings
								.getMaxSpeakerModeVolume());
					}
				} else if (_audioRoute == 0) {
					if (MediaSettings.isNeedAdjustVolume()
							&& audioVol > MediaSettings
									.getMaxBuiltinModeVolume()) {
						SetPlayoutVolume(MediaSettings.getMaxBuiltinModeVolume());
					}
				}

			} else if (WtlInstance.ACTION_VOIP_VOLUME_CHANGE.equals(intent.getAction())) {
				if (!_isPlaying) {
					Log.d(TAG,
							"Audio volume is changed, but it is not playing. Do nothing");
					return;
				}

				int audioVol = GetPlayoutVolume();
				if (_audioRoute == 1) {
					if (MediaSettings.isNeedAdjustVolume()
							&& audioVol > MediaSettings
									.getMaxSpeakerModeVolume()) {
						SetPlayoutVolume(MediaSettings
								.getMaxSpeakerModeVolume());
					}
				} else if (_audioRoute == 0) {
					if (MediaSettings.isNeedAdjustVolume()
							&& audioVol > MediaSettings
									.getMaxBuiltinModeVolume()) {
						SetPlayoutVolume(MediaSettings.getMaxBuiltinModeVolume());
					}
				}

			}
		}
	}
}
