/*
 * Forwards audio start and stop requests to a registered callback, and logs a warning instead when
 * none is set.
 */
package com.ixlevan.wtl.internal;

import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.media.MediaManagerCallback;

public class RcMediaManager {	
	

	/**
	 * Static, so a callback set through any instance replaces it for every instance.
	 */
	private static MediaManagerCallback mediaManagerCallback = null;
	
	// A plain method named like the class, not a constructor
	public void RcMediaManager() {}
	
	public void setMediaManagerCallback(MediaManagerCallback cb) {
		mediaManagerCallback = cb;
	}
	
	/**
	 * The earpiece flag is passed through unchanged.
	 */
	public void startAudio(boolean earpiece) {
		if (mediaManagerCallback != null) {
			mediaManagerCallback.onAudioStart(earpiece);
		} else {
			Logger.w("RcMediaManager: want to startAudio but mediaManagerCallback is nill");
		}
	}
	
	public void stopAudio() {
		if (mediaManagerCallback != null) {
			mediaManagerCallback.onAudioStop();
		} else {
			Logger.w("RcMediaManager: want to stopAudio but mediaManagerCallback is nill");
		}
	}
}
