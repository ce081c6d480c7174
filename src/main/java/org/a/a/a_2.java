package org.a.a;

import java.util.Queue;

import org.a.b.e_2;

/**
 * Stores logging events in an in-memory queue.
 */
public class a_2 implements org.a.b_2 {
	
	// the logger whose name this one takes
	e_2 source; 
	// the name of this logger, taken from source
	String name; 
	
	/** 
	 * the queue this logger posts all logging objects to
	 */
	Queue<d_2> events;

	
	/**
	 * Creates a new logger that posts logging events to a {@link Queue}.
	 * @param queue Backing queue for this logger.
	 */
	public a_2(e_2 source, Queue<d_2> queue) {
		this.source = source;
		this.name = source.a();
		events = queue;
	}

	public String a() {
		return name;
	}

	/**
	 * Queues a log event without a marker.
	 */
	private void logNoMarker(b_2 level, String format, Object[] args, Throwable t) {
		addEvent(level, null, format, args, t);
	}

	private void addEvent(b_2 level, org.a.d_2 marker, String format, Object[] args, Throwable t) {
		d_2 evt = new d_2();
		evt.a(System.currentTimeMillis());
		evt.a(level);
		evt.a(source);
		evt.a(name);
		evt.b(format);
		evt.a(args);
		evt.a(t);
		evt.c(Thread.currentThread().getName());
		events.add(evt);
	}

	public void a(String msg, Throwable t) {
		logNoMarker(b_2.TRACE, msg, null, t);
	}

	public void a(String msg) {
		logNoMarker(b_2.TRACE, msg, null, null);
	}

	public void b(String msg) {
		logNoMarker(b_2.WARN, msg, null, null);
	}

}
