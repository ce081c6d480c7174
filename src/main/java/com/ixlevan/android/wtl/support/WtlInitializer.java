/*
 * Prepares calls by selecting codecs for the current network, then initializing media settings.
 */
package com.ixlevan.android.wtl.support;

import android.content.Context;

import com.ixlevan.wtl.client.media.MediaSettings;

public class WtlInitializer {

	public static void initialize(Context context) {
		CodecHelper.selectCodecsForNetwork(context);
		MediaSettings.initMediaSettings(context);
	}
}
