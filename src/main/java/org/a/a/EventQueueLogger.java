package org.a.a;

import java.util.Queue;

import org.slf4j.event.EventRecodingLogger;
import org.slf4j.event.Level;
import org.slf4j.event.SubstituteLoggingEvent;
import org.slf4j.helpers.SubstituteLogger;

/**
 * Stores logging events in an in-memory queue.
 */
public class EventQueueLogger extends EventRecodingLogger {
	
	// the logger whose name this one takes
	SubstituteLogger source; 
	// the name of this logger, taken from source
	String name; 
	
	/** 
	 * the queue this logger posts all logging objects to
	 */
	Queue<SubstituteLoggingEvent> events;

	
	/**
	 * Creates a new logger that posts logging events to a {@link Queue}.
	 * @param queue Backing queue for this logger.
	 */
	public EventQueueLogger(SubstituteLogger source, Queue<SubstituteLoggingEvent> queue) {
		super(source, queue);
		this.source = source;
		this.name = source.getName();
		events = queue;
	}

	public String getName() {
		return name;
	}

	/**
	 * Queues a log event without a marker.
	 */
	private void logNoMarker(Level level, String format, Object[] args, Throwable t) {
		addEvent(level, null, format, args, t);
	}

	private void addEvent(Level level, org.slf4j.Marker marker, String format, Object[] args, Throwable t) {
		SubstituteLoggingEvent evt = new SubstituteLoggingEvent();
		evt.setTimeStamp(System.currentTimeMillis());
		evt.setLevel(level);
		evt.setLogger(source);
		evt.setLoggerName(name);
		evt.setMessage(format);
		evt.setArgumentArray(args);
		evt.setThrowable(t);
		evt.setThreadName(Thread.currentThread().getName());
		events.add(evt);
	}

	public void trace(String msg, Throwable t) {
		logNoMarker(Level.TRACE, msg, null, t);
	}

	public void trace(String msg) {
		logNoMarker(Level.TRACE, msg, null, null);
	}

	public void warn(String msg) {
		logNoMarker(Level.WARN, msg, null, null);
	}

}
