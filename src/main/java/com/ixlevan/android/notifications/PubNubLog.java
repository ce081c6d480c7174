/*
 * Forwards errors to Logger3 with a "PubNubLog " tag prefix; debug output is discarded.
 */
package com.ixlevan.android.notifications;

import com.lorsatec.android.logging.Logger3;

public class PubNubLog {

	public static void debug(String s, String value) {
	}

	public static void error(String s, String value) {
		Logger3.error("PubNubLog " + s , value);
	}

}
