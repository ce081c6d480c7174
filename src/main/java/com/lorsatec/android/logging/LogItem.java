/*
 * One log entry holding a timestamp, tag, message, level, source and a size estimate that
 * LogBuffer charges against its byte budget. It can be written to and rebuilt from a Parcel.
 * Levels and sources are fixed sets of shared constants mapped to integer codes; unknown codes
 * fall back to INFO and ENGINEERING. toString and toLogString differ only in the second column:
 * the source label, or APP/SIP taken from fromApp.
 */
package com.lorsatec.android.logging;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Represents one log item
 * 
 * 
 */
public class LogItem implements Parcelable {


	public long timestamp;
	public String message = null;
	public String tag = null;
	public LogLevel level;
	public LogSource source;
	public boolean fromApp;
	public short size;

	/**
	 * SimpleDateFormat is not thread-safe, so formatTime locks on the shared instance while
	 * formatting.
	 */
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");

	private static String formatTime(long time) {
		synchronized (timeFormat) {
			return timeFormat.format(new Date(time));
		}
	}

	public LogItem(Parcel source) {
		readFromParcel(source);
	}

	public LogItem(String tag, String message, LogLevel level, LogSource source) {
		
		this.message = message == null ? "" : message;
		// Null message or tag become empty strings, so size and the string forms never hit null.
		this.tag = tag == null ? "" : tag;
		// byte length of message and tag plus a fixed 14-byte overhead, capped to fit a short
		this.size  = (short) Math.min(Short.MAX_VALUE, 14 + this.message.getBytes().length + this.tag.getBytes().length);
		
		this.level = level;
		this.source = source;
		// The time is taken at construction; items rebuilt from a Parcel keep the written time
		// instead.
		this.timestamp = System.currentTimeMillis();

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order here must match readFromParcel exactly: message, tag, timestamp, fromApp,
		// level code, source code, size.
		dest.writeString(message);
		dest.writeString(tag);
		dest.writeLong(timestamp);
		dest.writeInt(fromApp ? 1 : 0);
		dest.writeInt(level.code);
		dest.writeInt(source.code);
		dest.writeInt(this.size);
	}

	public void readFromParcel(Parcel in) {
		message = in.readString();
		tag = in.readString();
		timestamp = in.readLong();
		fromApp = in.readInt() == 0 ? false : true;
		level = LogItem.LogLevel.fromCode(in.readInt());
		source = LogItem.LogSource.fromCode(in.readInt());
		// size travels as an int and is narrowed back to short.
		size = (short)in.readInt();

	}

	public static final Parcelable.Creator<LogItem> CREATOR = new Parcelable.Creator<LogItem>() {
		public LogItem createFromParcel(Parcel in) {
			return new LogItem(in);
		}

		public LogItem[] newArray(int size) {
			return new LogItem[size];
		}
	};

	public String toString() {

		return 
			LogItem.formatTime(timestamp) + " " + source + " " + level + 
				" " + tag + ":" + message + " \n";

	}

	public String toLogString() {
		
		return 
			LogItem.formatTime(timestamp) + " " + (fromApp ? "APP" : "SIP") + " " + level + 
				" " + tag + ":" + message + " \n";

	}
	
	/**
	 * LogLevel keeps Object identity equality. fromCode returns the shared constants, so equals
	 * comparisons work on items rebuilt from a Parcel too.
	 */
	public static class LogLevel {
		public String label;
		public final int code;

		protected LogLevel(String label, int code) {
			this.code = code;
			this.label = label;
		}

		public String toString() {
			return label;
		}
		public static final LogLevel INFO = new LogLevel("I", 0);
		public static final LogLevel VERBOSE = new LogLevel("V", 1);
		public static final LogLevel DEBUG = new LogLevel("D", 2);
		public static final LogLevel WARN = new LogLevel("W", 3);
		public static final LogLevel ERROR = new LogLevel("E", 4);

		public static LogLevel fromCode(int code) {
			switch (code) {
				case 0: return INFO;
				case 1: return VERBOSE;
				case 2: return DEBUG;
				case 3: return WARN;
				case 4: return ERROR;
				default:
					// Any code other than 0 to 4 maps to INFO.
					return INFO;
			}
		}
	}
	
	public static final class LogSource {
		public int code;
		public String label;

		protected LogSource(String label, int code) {
			this.label = label;
			this.code = code;
		}

		public String toString() {
			return label;
		}

		/**
		 * Equality and hash both depend only on code, so two sources with the same code are
		 * interchangeable.
		 */
		public int hashCode() {
			return code + 31;
		}

		public boolean equals(Object obj) {
			try {
				return obj != null && (obj instanceof LogSource) && (obj == this || ((LogSource) obj).code == this.code);
			} catch (Throwable e) {
			}

			return false;
		}

		public static final LogSource ENGINEERING = new LogSource("ENG", 0);
		/**
		 * Label padded with a trailing space to three characters, like the other labels.
		 */
		public static final LogSource QA = new LogSource("QA ", 1);
		public static final LogSource MARKETING = new LogSource("MKT", 2);

		public static LogSource fromCode(int code) {

			switch (code) {
				case 0: return ENGINEERING;
				case 1: return QA;
				case 2: return MARKETING;
				default:
					// Any code other than 0 to 2 maps to ENGINEERING.
					return ENGINEERING;

			}
		}

	}
}
