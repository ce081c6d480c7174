package com.lorsatec.android.logging;

import android.util.Log;

import com.lorsatec.android.logging.LogItem.LogLevel;
import com.lorsatec.android.logging.LogItem.LogSource;

/**
 * Logger whose messages are tagged with the engineering source.
 */
public class Logger2 extends BaseLogger {



	/**
	 * A null tag or message is dropped silently, and the same holds for every method here.
	 */
	public static void debug(String tag, String msg) {
		if (tag != null && msg != null) {
			log(tag, msg, LogLevel.DEBUG, LogSource.ENGINEERING);
		}
	}

	public static void error(String tag, String msg) {
		if (tag != null && msg != null) {
			log(tag, msg, LogLevel.ERROR, LogSource.ENGINEERING);
		}
	}


	/**
	 * Logs an error with the stack trace of the cause appended to the message.
	 *
	 * @param tag
	 * @param msg Log message
	 * @param exception
	 */
	public static void errorWithCause(String tag, String msg, Throwable exception) {
		// A null exception drops the whole entry, message included.
		if (tag != null && exception != null && msg != null) {
			// The stack trace follows the message after a single space.
			log(tag, msg + " " + Log.getStackTraceString(exception), LogLevel.ERROR, LogSource.ENGINEERING);
		}

	}

	public static void info(String tag, String msg) {
		if (tag != null && msg != null) {
			log(tag, msg, LogLevel.INFO, LogSource.ENGINEERING);
		}
	}

	public static void verbose(String tag, String msg) {
		if (tag != null && msg != null) {
			log(tag, msg, LogLevel.VERBOSE, LogSource.ENGINEERING);
		}
	}

	public static void warn(String tag, String msg) {
		if (tag != null && msg != null) {
			log(tag, msg, LogLevel.WARN, LogSource.ENGINEERING);
		}
	}

}
