package com.ixvovia.common.log;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple util class to configure logging and get loggers.
 *
 * <p>
 * needed libs: log4j
 *
 * <p>
 * <dl>
 * <dt>Log file</dt> <dd>If the system property "log4j" is specified (via -Dlog4j="log4j.properties"
 * option to java), this is used, otherwise "log4j.properties" is used. Relative to the current
 * directory the file is searched. If the file cannot be found, then a temp file containing only
 * console logging is created and used.</dd>
 * </dl>
 *
 * @deprecated use slf4j directly, see {@link LoggerFactory}
 */
@Deprecated
public final class Log {
	private Log() {
	}

	private static final Logger innerLogger = LoggerFactory.getLogger(Log.class);

	private static boolean init = false;
	private static final Map<String, Logger> LOGGERS = new HashMap<>();
	private static boolean useTrace;

	/**
	 * Get current logger, example: <code><pre>
	 * public class Locator {
	 * 	protected void doStuff() {
	 * 		Log.log().info("hello world");
	 * 	}
	 * }
	 *
	 * <pre></code>
	 *
	 * @return logger used in this context
	 *
	 * @deprecated use slf4j directly, example:
	 *             <code>private static final Logger log = LoggerFactory.getLogger(YourClass.class);</code>
	 */
	@Deprecated
	public static synchronized Logger log() {
		// Runs once per JVM. init is set before configuring, so if configuration throws, only the
		// first caller sees the exception and later calls skip setup.
		if (!init) {
			init = true;

			// Only "true", in any letter case, enables per-class loggers; an absent property gives
			// false.
			useTrace = Boolean.valueOf(System.getProperty("logUseTrace"));

			String fileName = System.getProperty("log4j"); //$NON-NLS-1$

			if (fileName == null) {
				fileName = "log4j.properties"; //$NON-NLS-1$
			}

			try {
				File file = new File(fileName);
				// When the properties file is missing, a console-only TRACE config is written to a
				// fixed-name file in the temp dir, overwritten on each start and removed at JVM
				// exit.
				if (!file.exists()) {
					File dir = new File(System.getProperty("java.io.tmpdir")); //$NON-NLS-1$
					file = new File(dir, "com-ixvovia-log-Log-log4j-temp.properties");//$NON-NLS-1$
					file.deleteOnExit();
					final Writer writer = new FileWriter(file);
					try {
						writer.write("log4j.rootLogger = TRACE, console\n");//$NON-NLS-1$
						writer.write("log4j.appender.console=org.apache.log4j.ConsoleAppender\n");//$NON-NLS-1$
						writer.write("log4j.appender.console.layout=org.apache.log4j.PatternLayout\n");//$NON-NLS-1$
						writer.write("log4j.appender.console.layout.conversionPattern=%d{yyyy-MM-dd HH:mm:ss,SSS} %p %t %C{1} - %m%n\n"); //$NON-NLS-1$

					} finally {
						writer.close();
					}

				}

				final URL url = file.toURI().toURL();
				PropertyConfigurator.configure(url);

				if (innerLogger.isDebugEnabled()) {
					innerLogger.debug("Log4j: " + url); //$NON-NLS-1$
				}

			} catch (final Exception e) {
				throw new RuntimeException(e);
			}

			// This replaces the JVM-wide default handler, so uncaught exceptions from any thread
			// are logged here.
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

				@Override
				public void uncaughtException(Thread t, Throwable e) {
					if (innerLogger.isErrorEnabled()) {
						innerLogger.error("Uncaught exception from thread: " + t, e); //$NON-NLS-1$
					}
				}
			});

		}

		String callerClass;
		if (useTrace) {
			final StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
			// Index 0 is getStackTrace and 1 is this method, so 2 is the caller.
			callerClass = stackTraceElements[2].getClassName();
			// strip inner/anonymous class part of the name
			final int dollarIndex = callerClass.indexOf('$');
			if (dollarIndex >= 0) {
				callerClass = callerClass.substring(0, dollarIndex);
			}
		} else {
			// Without trace, every caller shares the one logger named "".
			callerClass = "";
		}

		// LOGGERS is only touched inside this synchronized method.
		Logger logger = LOGGERS.get(callerClass);
		if (logger == null) {
			logger = LoggerFactory.getLogger(callerClass);
			LOGGERS.put(callerClass, logger);
		}

		return logger;
	}

}
