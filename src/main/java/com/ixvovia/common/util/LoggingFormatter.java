/*
 * Formats java.util.logging records as "date [thread] LEVEL logger - message", followed by the
 * exception message and one indented class.method:line per stack frame when a throwable is
 * attached.
 */
package com.ixvovia.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public final class LoggingFormatter extends Formatter {

	private static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
	/**
	 * Only five levels are mapped; others such as CONFIG or FINER print as null.
	 */
	private static final Map<Integer, String> levels = new HashMap<Integer, String>();
	
	static {
		levels.put(Level.SEVERE.intValue(), "ERROR");
		levels.put(Level.INFO.intValue(), "INFO");
		levels.put(Level.WARNING.intValue(), "WARN");
		levels.put(Level.FINE.intValue(), "DEBUG");
		levels.put(Level.FINEST.intValue(), "TRACE");
	}
	
	@Override
	public String format(final LogRecord r) {
		// The lock serializes use of the shared SimpleDateFormat, which is not thread-safe.
		synchronized (levels) {
			final StringBuilder b = new StringBuilder();
			b.append(format.format(new Date(r.getMillis())));
			b.append(" [");
			// The name is that of the thread calling format, not one taken from the record.
			b.append(Thread.currentThread().getName());
			b.append("] ");
			b.append(levels.get(r.getLevel().intValue()));
			b.append(' ');
			b.append(r.getLoggerName());
			b.append(" - ");
			// getMessage returns the raw message, so parameters are not substituted.
			b.append(r.getMessage());
			b.append('\n');
			final Throwable e = r.getThrown();
			if (e != null) {
				b.append('\t');
				b.append(e.getMessage());
				b.append('\n');
				for (final StackTraceElement ee : e.getStackTrace()) {
					b.append("\t\t");
					b.append(ee.getClassName());
					b.append('.');
					b.append(ee.getMethodName());
					b.append(':');
					b.append(ee.getLineNumber());
					b.append('\n');
				}
			}
			return b.toString();
		}
	}

}
