/*
 * Captures 16-bit mono PCM from the device input through one static AudioRecord and, where
 * supported, attaches the platform AcousticEchoCanceler to the recorder's session. InitRecording
 * builds the recorder and returns the 5 ms sample count. StartRecording starts it and then creates
 * the canceler. RecordAudio pulls each chunk into a 960-byte direct buffer, and StopRecording
 * releases the canceler and then the recorder. RecordAudio and StopRecording share _recLock, so a
 * read cannot run during StopRecording's release, and _doRecInit lets the first read after each
 * stop raise thread priority again. Keeping the recorder static lets RCWTLAudioTrack reuse its
 * session id.
 */
package com.ixlevan.webrtc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;
import android.util.Log;

import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.media.MediaSettings;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

public class RCWTLAudioRecord {
	
	private String TAG = "RCWTLAudioRecord";

	private Context _context = null;
	/**
	 * Static so RCWTLAudioTrack can reach the current recorder's session id through
	 * getAudioRecord; InitRecording replaces it and a successful StopRecording nulls it.
	 */
	private static AudioRecord _audioRecord = null;
	private final ReentrantLock _recLock = new ReentrantLock();

	/**
	 * True until the first RecordAudio call raises the reading thread's priority; StopRecording
	 * sets it back to true.
	 */
	private boolean _doRecInit = true;
	private boolean _isRecording = false;
	/**
	 * Samples per 5 ms at the rate given to InitRecording, returned by each successful read.
	 */
	private int _bufferedRecSamples = 0;

	// Echo Canceler
	private AcousticEchoCanceler canceler = null;
	
	private ByteBuffer _recBuffer;
	private byte[] _tempBufRec;
	
	
	/**
	 * Both buffers hold 960 bytes, which is 480 16-bit samples.
	 */
	RCWTLAudioRecord(){

        try {
            _recBuffer = ByteBuffer.allocateDirect(960);
        } catch (Exception e) {
        	e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
        _tempBufRec = new byte[960];
	
	}

	public static AudioRecord getAudioRecord() {
		return _audioRecord;
	}

	/**
	 * Returns false if a canceler already exists or AEC is not supported. Otherwise it creates one
	 * on the given session and returns whether it reports itself enabled. A failure in create or
	 * setEnabled is logged and gives false.
	 */
	public boolean InitAndroidOSAEC(int audioSourceId) {
		boolean rlt = false;
		if (canceler != null) {
			Log.d(TAG, "Already initialized the Android OS AEC.");
			rlt = false;
		} else {
			if (!SupportAndroidAEC()) {
				Log.d(TAG, "Fail to initialize the Android OS AEC.");
				return false;
			}
			try {
				canceler = AcousticEchoCanceler.create(audioSourceId);
				canceler.setEnabled(true);
				Log.d(TAG, "Enabled Android OS AEC.");
				rlt = canceler.getEnabled();
			} catch (Exception e) {
				Log.d(TAG, "Fail to initialize the Android OS AEC.");
				e.printStackTrace();
				rlt = false;
			}
		}
		return rlt;
	}
	
	public static boolean SupportAndroidAEC() {
	
		// True from API 16 up, except when the in-app echo mode is WTL_AEC_VOIP_CALL and the AECM
		// Android canceller setting is off. For example, SDK 28 with that mode and the setting on
		// gives true, and with the setting off gives false.
		return Build.VERSION.SDK_INT >= 16 
				&& !( 
					(DigitalSoundProcessing.DeviceEchoCancellationMode.WTL_AEC_VOIP_CALL == MediaSettings
						.getECModeInApp()) 
						&& (!MediaSettings.getAECMAndroidCanceller()) 
					  	);
	}

	/**
	 * Returns true whenever a canceler existed. The canceler is released and cleared whether or
	 * not SupportAndroidAEC still holds.
	 */
	public boolean ReleaseAndroidOSAEC() {
		boolean rlt = false;
		if (canceler == null) {
			Log.d(TAG, "AEC canceler=null");
			rlt = false;
		} else {
			if (canceler != null) {
				try {
					canceler.setEnabled(false);
					canceler.release();
					canceler = null;
				} catch (Exception e) {
					Log.d(TAG, "Fail to Release Android OS AEC.");
					e.printStackTrace();
				}
			}
			Log.d(TAG, "Released Android OS AEC.");
			rlt = true;
		}
		return rlt;
	}
	
	private boolean isPixel2(){
		return Build.MODEL.indexOf("Pixel 2") != -1;
	}
	
	/**
	 * Returns -1 on any failure, otherwise the 5 ms sample count, for example 240 at 48000 Hz.
	 */
	private int InitRecording(int audioSource, int samplingRate) {
		Log.d(TAG, "InitRecording... Sampling Rate=" + samplingRate);
		int rec_buffer_size = 0;
		int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		int channels = AudioFormat.CHANNEL_IN_MONO;
		int bufferSize = AudioRecord.getMinBufferSize(samplingRate, channels,
				audioFormat);
		if (bufferSize == AudioRecord.ERROR_BAD_VALUE
				|| bufferSize == AudioRecord.ERROR) {
			String msg = TAG + " fails to get mini buffer size " + bufferSize;
			Log.e(TAG, msg);

			PhoneManager.logInternalException(new Exception(msg));

			bufferSize = 960;
		}
		// Twice the platform minimum, or twice the 960 fallback; for example 3840 becomes 7680
		// bytes.
		bufferSize = bufferSize * 2;

		_bufferedRecSamples = samplingRate / 200; // 5ms buffering

		// The earlier recorder is released before the static field is overwritten, so its native
		// resources are freed first.
		if (_audioRecord != null) {
			_audioRecord.release();
			_audioRecord = null;
		}
		try {
			// With OS AEC the source is VOICE_COMMUNICATION. Without it, the audioSource argument
			// is replaced by VOICE_COMMUNICATION on Pixel 2 models and by MIC elsewhere.
			if (SupportAndroidAEC()) {
				Log.d(TAG, "InitRecording with Android OS AEC");
				_audioRecord = new AudioRecord(
						MediaRecorder.AudioSource.VOICE_COMMUNICATION,
						samplingRate, channels, audioFormat, bufferSize);
			} else {
				Log.d(TAG, "InitRecording without Android OS AEC");
				if( isPixel2() ){
					Log.d(TAG, "InitRecording for Pixel 2");
					audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
				}
				else{
					audioSource = MediaRecorder.AudioSource.MIC;
				}
				_audioRecord = new AudioRecord(audioSource, samplingRate,
						channels, audioFormat, bufferSize);

			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage());
			PhoneManager.logInternalException(e);
			return -1;
		}

		// A recorder that is built but does not reach STATE_INITIALIZED gives -1. The report tells
		// a missing RECORD_AUDIO grant apart from other causes only when a context is set on API
		// 23 and up.
		if (_audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			Log.d(TAG, "Fail to initialize Sampling Rate=" + samplingRate);
			
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					&& _context != null) {

				if (_context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
					PhoneManager
							.logInternalException(new Exception(
									"Don't have permission to initialize WTL record Sampling Rate="
											+ samplingRate));
				} else {
					PhoneManager
							.logInternalException(new Exception(
									"WTL Record was not initialized Sampling Rate="
											+ samplingRate));
				}
			} else {
				PhoneManager
						.logInternalException(new Exception(
								"WTL Record was not initialized Sampling Rate="
										+ samplingRate));
			}

			return -1;
		}
		rec_buffer_size = _bufferedRecSamples;

		return rec_buffer_size;

	}

	/**
	 * Needs a successful InitRecording first. The canceler is attached only after recording
	 * starts, using the live session id. An IllegalStateException from startRecording gives -1 and
	 * leaves _isRecording unchanged.
	 */
	private int StartRecording() {
		Log.d(TAG, "StartRecording...");
		try {
			_audioRecord.startRecording();

			Log.d(TAG, "AudioRecoder is working now...");

			if (SupportAndroidAEC()) {
				if (_audioRecord != null){
					InitAndroidOSAEC(_audioRecord.getAudioSessionId());
				}
			}

		} catch (IllegalStateException e) {
			e.printStackTrace();
			Log.d(TAG, "Fail to stop recording...");
			return -1;
		}
		_isRecording = true;
		return 0;
	}

	/**
	 * The canceler is released before the recorder. If stop throws, -1 is returned and the
	 * recorder is kept, but the finally block still unlocks and resets _doRecInit.
	 */
	private int StopRecording() {
		Log.d(TAG, "StopRecording...");
		_recLock.lock();

		int rlt = 0;
		try {
			ReleaseAndroidOSAEC();
			if (_audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {

				try {
					_audioRecord.stop();
				} catch (IllegalStateException e) {
					e.printStackTrace();
					return -1;
				}
			}
			_audioRecord.release();

			Log.d(TAG, "AudioRecoder is released");
			_audioRecord = null;
		} finally {
			_doRecInit = true;
			_recLock.unlock();
		}
		_isRecording = false;

		return rlt;
	}

	/**
	 * Reads bufferSize bytes into the scratch array and copies that array into the rewound direct
	 * buffer. Returns -2 with no recorder, -1 on a short read, and otherwise the 5 ms sample
	 * count. An exception inside the lock is logged, and since rlt stays 0 the count is still
	 * returned.
	 */
	private int RecordAudio(int bufferSize) {
		_recLock.lock();
		int rlt = 0;
		try {
			if (_audioRecord == null) {
				Log.d(TAG, "RecordAudio:_audioRecord==null");
				return -2; // Recording hasn't been started successfully!
			}

			// Priority is raised on whichever thread calls this, once per recording session.
			if (_doRecInit) {
				try {
					android.os.Process
							.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
				} catch (Exception e) {
					Log.d(TAG, "Set rec thread priority failed: "
							+ e.getMessage());
					e.printStackTrace();
				}
				_doRecInit = false;
			}
			_recBuffer.rewind();
			int rd = _audioRecord.read(_tempBufRec, 0, bufferSize);
			_recBuffer.put(_tempBufRec);

			if (rd != bufferSize) {
				Log.e(TAG, "Could not read all data from sc (read = " + rd
						+ ", length = " + bufferSize + ")");
				rlt = -1;
			}
		} catch (Exception e) {
			Log.e(TAG, "RecordAudio try failed: " + e.getMessage());
		} finally {
			try {
				_recLock.unlock();
			} catch (Exception e) {
				Log.e(TAG, "unlock failed: " + e.getMessage());
			}
		}
		if (rlt < 0) {
			return rlt;
		}
		return _bufferedRecSamples;
	}

}
