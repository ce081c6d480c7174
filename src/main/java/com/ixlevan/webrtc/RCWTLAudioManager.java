/*
 * Holds process-wide audio flags and reads device output audio parameters. Two static fields, set
 * and read through static accessors, keep the echo-cancellation device mode (default
 * kECModeDefaultAndroidDevice) and whether Android's own audio processing is used. The private
 * constructor asks AudioManager for the output sample rate and frames per buffer on API 17 and
 * later, falling back to 16000 Hz and 256 frames, and records whether the low-latency audio
 * feature is present. Those values are kept in instance fields behind private getters.
 */
package com.ixlevan.webrtc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

/**
 * sample rate and buffer size
 */

public class RCWTLAudioManager {

	public static final int kECModeOldAndroidDevice = 1;
	public static final int kECModeDefaultAndroidDevice = 2;
	public static final int kECModeHighEndAndroidDevice = 3;
	
	public static final int ROUTE_UNKONW = -1;
	public static final int ROUTE_INTERNAL = 0;
	public static final int ROUTE_SPEAKER = 1;
	public static final int ROUTE_BLUETOOTH = 2;
	public static final int ROUTE_HEADSET =3;
	
	private static String TAG = "RCWTLAudioManager";
	private static boolean mUseAndroidOSAudioProcessing = false;
	private static int ecDeviceMode = kECModeDefaultAndroidDevice;
	
	/**
	 * Stores any int; no check limits it to the kECMode constants.
	 */
	public static void setECDeviceMode(int mode) {
		ecDeviceMode = mode;
		Log.d(TAG, "Set ECDeviceMode =" + ecDeviceMode);
	}
	
	public static int getECDeviceMode() {
		Log.d(TAG, "get ECDeviceMode =" + ecDeviceMode);
		return ecDeviceMode;
	}	

	public static void setUseAndroidOSAudioProcessing(boolean enable) {
		mUseAndroidOSAudioProcessing = enable;
		Log.d(TAG, "JavaAP:Use Android OS Audio Processiong =" + mUseAndroidOSAudioProcessing);
	}
	
	public static boolean getUseAndroidOSAudioProcessing() {
		return mUseAndroidOSAudioProcessing;
	}	
	
    private int mNativeOutputSampleRate;
    private boolean mAudioLowLatencySupported;
    private int mAudioLowLatencyOutputFrameSize;

    private static final int DEFAULT_SAMPLING_RATE = 16000;
    private static final int DEFAULT_FRAMES_PER_BUFFER = 256;

    private RCWTLAudioManager(Context context) {
        	Log.d(TAG, "Initializing AudioManager ....");
	        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	        // Defaults are set before the API check, so devices below API 17, or with a missing
	        // property, keep 16000 and 256.
	        mNativeOutputSampleRate = DEFAULT_SAMPLING_RATE;
	        mAudioLowLatencyOutputFrameSize = DEFAULT_FRAMES_PER_BUFFER;
	        if (Build.VERSION.SDK_INT >= 17) {
	            String sampleRateString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
	            if (sampleRateString != null) {
	                // Integer.parseInt throws NumberFormatException if the property is not a
	                // decimal number, which ends construction.
	                mNativeOutputSampleRate = Integer.parseInt(sampleRateString);
	            }
	            String framesPerBuffer = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
	            if (framesPerBuffer != null) {
	                mAudioLowLatencyOutputFrameSize = Integer.parseInt(framesPerBuffer);
	            }
	        }
	        // Read on every API level, independent of the sample-rate and buffer-size branch.
	        mAudioLowLatencySupported = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);

	        Log.d(TAG, "NativeOutputSampleRate=" + mNativeOutputSampleRate);
	        Log.d(TAG, "AudioLowLatencySupported=" + mAudioLowLatencySupported);
	        Log.d(TAG, "mAudioLowLatencyOutputFrameSize=" + mAudioLowLatencyOutputFrameSize);
    }

    private int getNativeOutputSampleRate() {
        return mNativeOutputSampleRate;
    }

    private boolean isAudioLowLatencySupported() {
        return mAudioLowLatencySupported;
    }

    private int getAudioLowLatencyOutputFrameSize() {
        return mAudioLowLatencyOutputFrameSize;
    }
}
