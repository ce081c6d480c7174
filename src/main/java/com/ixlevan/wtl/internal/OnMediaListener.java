/*
 * Package-private callback that passes a listener two MediaInfo objects and a digit count.
 */
package com.ixlevan.wtl.internal;

import com.ixlevan.wtl.sdp.MediaInfo;

interface OnMediaListener {

	void onMedia(MediaInfo call, MediaInfo remoteMediaInfo, int numDigits);
}
