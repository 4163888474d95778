/*
 * Configures log4j from a properties file. initWithoutLog4j uses the file named by the log4j
 * system property or log4j.properties in the working directory, falling back to a generated
 * console-only configuration. init requires log4j.properties, copies its entries into the system
 * properties, configures log4j and installs a default handler that logs uncaught exceptions.
 * Either method rethrows any failure as a RuntimeException.
 */
package com.ixvovia.common.util;

import com.ixvovia.common.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogUtils {

	private static final Logger innerLogger = LoggerFactory.getLogger(Log.class);

	private LogUtils() {
	}

	private static String getSystem(final String key, final String defaultValue) {
		final String value = System.getProperty(key);
		if (value == null) {
			return defaultValue;
		}
		return value;
	}

	public static void initWithoutLog4j() {
		String fileName = System.getProperty("log4j");
		if (fileName == null) {
			fileName = "log4j.properties";
		}
		try {
			File file = new File(fileName);
			if (!file.exists()) {
				final File dir = new File(System.getProperty("java.io.tmpdir"));
				// The fallback sends everything from TRACE up to the console, and its file is
				// removed when the JVM exits.
				file = new File(dir, "com-ixvovia-log-Log-log4j-temp.properties");
				file.deleteOnExit();
				Writer w = new FileWriter(file);
				try {
					w.write("log4j.rootLogger = TRACE, console\n");
					w.write("log4j.appender.console=org.apache.log4j.ConsoleAppender\n");
					w.write("log4j.appender.console.layout=org.apache.log4j.PatternLayout\n");
					w.write("log4j.appender.console.layout.conversionPattern=%d{yyyy-MM-dd HH:mm:ss,SSS} %p %t %C{1} - %m%n\n");
				} finally {
					w.close();
				}
			}
			final URL url = file.toURI().toURL();
			PropertyConfigurator.configure(url);
			if (innerLogger.isDebugEnabled()) {
				innerLogger.debug("Log4j: " + url);
			}
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void init() {
		try (final FileInputStream propFile = new FileInputStream("log4j.properties")) {
			// Existing system properties become the defaults, so keys in the file override them
			// while the rest stay visible; a log4j key in the file thus picks the configuration
			// used below.
			Properties p = new Properties(System.getProperties());
			p.load(propFile);
			System.setProperties(p);
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
		try {
			final URL url = new File(getSystem("log4j", "log4j.properties")).toURI().toURL();
			PropertyConfigurator.configure(url);
			if (Log.log().isDebugEnabled()) {
				Log.log().debug("Log4j: " + url);
			}
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
		// Replaces any earlier default handler; uncaught exceptions of threads without their own
		// handler are logged at error level.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			
			@Override
			public void uncaughtException(final Thread t, final Throwable e) {
				if (Log.log().isErrorEnabled()) {
					Log.log().error("Uncaught exception from thread: " + t, e);
				}
			}
		});
	}
}
