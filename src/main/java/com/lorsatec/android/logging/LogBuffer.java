package com.lorsatec.android.logging;

import android.util.Log;

import com.lorsatec.android.config.SharedState;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Vector;

/**
 * Process-wide in-memory log store whose vector and byte count are guarded by one lock. write
 * echoes to the Android log when debugging is on, then appends an item. snapshot copies the items
 * and can empty the store; flushTo swaps the vector out and writes the old one outside the lock.
 * ensureBuffer must run first, because append drops every item while the buffer is null.
 */
class LogBuffer {
	private static Vector<LogItem> buffer = null;
	private static long bufferSize = 0;
	private static final Object lock = new Object();

	public static final int MAX_BUFFER_SIZE = 256 * 1024;

	public static void ensureBuffer() {
		synchronized (lock) {
			if (buffer == null) {
				buffer = new Vector<LogItem>();
				bufferSize = 0;
			}
		}
	}

	public static void write(LogItem.LogSource source, LogItem.LogLevel level, String tag, String message) {
		if (source == null || level == null || message == null || tag == null) {
			return;
		}

		if (SharedState.debugEnabled) {
			if (level.equals(LogItem.LogLevel.VERBOSE)) {
				Log.v(tag, message);

			} else if (level.equals(LogItem.LogLevel.INFO)) {
				Log.i(tag, message);

			} else if (level.equals(LogItem.LogLevel.DEBUG)) {
				Log.d(tag, message);
			} else if (level.equals(LogItem.LogLevel.WARN)) {
				Log.w(tag, message);

			} else if (level.equals(LogItem.LogLevel.ERROR)) {
				Log.e(tag, message);

			}
		}

		LogItem item = new LogItem(tag, message, level, source);

		synchronized (lock) {
			try {
				append(item);
			} catch (Throwable error) {
				// On any failure the old entries are dropped and replaced by a single error item,
				// so the count matches that item alone.
				buffer = new Vector<LogItem>();
				item = new LogItem("[RC]Logger",
						"!!! ATTENTION: THERE IS SOMETHING WRONG WITH LOGGER : " + error.toString(),
						LogItem.LogLevel.ERROR,
						LogItem.LogSource.MARKETING);
				buffer.add(item);

				bufferSize = item.size;
			}
		}
	}

	static void clear() {
		synchronized (lock) {
			if (buffer != null) {
				buffer.removeAllElements();
			}

			bufferSize = 0;
		}
	}

	static LogItem[] snapshot(boolean acquireRootRef) {
		synchronized (lock) {
			if (buffer != null) {
				LogItem[] items = new LogItem[buffer.size()];
				items = buffer.toArray(items);

				if (acquireRootRef) {
					buffer.removeAllElements();
					bufferSize = 0;
				}

				return items;
			}

			// With no buffer there is nothing to copy, so callers must handle a null result.
			bufferSize = 0;

			return null;
		}

	}

	private static void append(LogItem item) {
		if (item != null && buffer != null && fits(item)) {
			// Example: 262000 bytes held plus a 200-byte item exceeds 262144, so an async flush is
			// requested. The item is still added, so the count can briefly exceed the limit.
			if (bufferSize + item.size > MAX_BUFFER_SIZE)
			{
				LogManager.flushRuntimeLogAsync();
			}

			buffer.add(item);
			bufferSize += item.size;
		}
	}

	public static void flushTo(BufferedWriter lwriter) {
		if (lwriter != null) {
			Vector<LogItem> old;
			synchronized (lock) {
				if (buffer == null) {
					return;
				}

				// Swapping under the lock lets writers continue into a fresh vector while the old
				// one is written without holding the lock. An IOException skips only that item.
				old= buffer;
				buffer = new Vector<LogItem>();
				bufferSize = 0;
			}

			for (LogItem item: old) {
				try {
					lwriter.write(item.toString());
				} catch (IOException ioe) {
				}
			}
		}
	}

	private static boolean fits(LogItem item) {
		// An item larger than the whole budget is dropped silently rather than added.
		return item != null && MAX_BUFFER_SIZE >= item.size;
	}

}
