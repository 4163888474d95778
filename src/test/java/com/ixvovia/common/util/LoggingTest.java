/*
 * Checks logging setup by running the nested main class in child JVMs, each in its own working
 * directory, and reading what it wrote to a log file or to its captured console output. The mode
 * argument selects plain Log calls, LogUtils.initWithoutLog4j, or LogUtils.init with a thread that
 * dies from an uncaught exception. One test runs in-process and formats a java.util.logging record
 * directly.
 */
package com.ixvovia.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvovia.common.log.Log;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

public class LoggingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Entry point for the child JVMs. Any mode other than "log" and "withoutLog4j" takes the init
     * branch.
     */
    public static final class Child {
        public static void main(String[] args) throws Exception {
            if (args[0].equals("log")) {
                Log.log().info("through Log");
                new LoggedObject();
            } else if (args[0].equals("withoutLog4j")) {
                LogUtils.initWithoutLog4j();
                LoggerFactory.getLogger("child").info("through LogUtils");
            } else {
                // The init test puts custom.key in log4j.properties in the working directory and
                // expects it back as a system property.
                LogUtils.init();
                Log.log().info("property " + System.getProperty("custom.key"));
                // The thread dies from an uncaught exception, and the test expects an ERROR line
                // for it. Joining keeps the JVM alive until that line has been logged.
                Thread t = new Thread(() -> {
                    throw new IllegalStateException("boom");
                });
                t.start();
                t.join();
            }
        }
    }

    /**
     * Builds log4j 1.x properties with a file appender whose pattern "%p %m%n" yields lines such
     * as "INFO through Log".
     */
    private static String fileAppender(File log) {
        return "log4j.rootLogger=DEBUG, file\n"
                + "log4j.appender.file=org.apache.log4j.FileAppender\n"
                + "log4j.appender.file.File=" + log.getAbsolutePath() + "\n"
                + "log4j.appender.file.layout=org.apache.log4j.PatternLayout\n"
                + "log4j.appender.file.layout.conversionPattern=%p %m%n\n";
    }

    /**
     * Requires the child to exit with 0 before the output file is read. That file is either a log
     * file or Child.out.
     */
    private static String run(File dir, List<String> options, String mode, File output) throws Exception {
        dir.mkdirs();
        assertEquals(0, ChildJvm.start(dir, options, Child.class, mode).waitFor());
        return Files.readString(output.toPath());
    }

    @Test
    public void log4jIsConfiguredFromTheNamedFileElseTheConsole() throws Exception {
        File named = folder.newFile("named.properties");
        File log = new File(folder.getRoot(), "named.log");
        Files.writeString(named.toPath(), fileAppender(log));
        File dir = new File(folder.getRoot(), "console");
        // -Dlog4j names the properties file, so the output lands in named.log, not on the console.
        String logged = run(new File(folder.getRoot(), "log"), List.of("-Dlog4j=" + named), "log", log);
        assertTrue(logged, logged.contains("INFO through Log"));
        // Constructing a LoggedObject is expected to log at DEBUG its class name followed by 1.
        // The DEBUG root level lets that line through.
        assertTrue(logged, logged.contains("DEBUG #com.ixvovia.common.util.LoggedObject: 1"));
        logged = run(new File(folder.getRoot(), "without"), List.of("-Dlog4j=" + named), "withoutLog4j", log);
        assertTrue(logged, logged.contains("INFO through LogUtils"));
        // With no -Dlog4j option and no properties file in the directory, output falls back to the
        // console, which ChildJvm captures into Child.out.
        logged = run(dir, List.of(), "log", new File(dir, "Child.out"));
        // The console layout includes the thread name "main" and the logger name
        // LoggingTest$Child.
        assertTrue(logged, logged.contains("INFO main LoggingTest$Child - through Log"));
    }

    @Test
    public void initLoadsPropertiesAndLogsUncaughtExceptions() throws Exception {
        File dir = folder.newFolder("init");
        File log = new File(dir, "init.log");
        Files.writeString(new File(dir, "log4j.properties").toPath(), fileAppender(log) + "custom.key=loaded\n");
        String logged = run(dir, List.of(), "init", log);
        assertTrue(logged, logged.contains("INFO property loaded"));
        assertTrue(logged, logged.contains("ERROR Uncaught exception from thread"));
        assertTrue(logged, logged.contains("boom"));
    }

    @Test
    public void loggingFormatterWritesLevelMessageAndFrames() {
        // SEVERE must be printed as ERROR. The throwable's message follows on a line indented by
        // one tab, and its frames follow indented by two.
        LogRecord record = new LogRecord(Level.SEVERE, "failed");
        record.setLoggerName("jul");
        record.setThrown(new IllegalStateException("cause"));
        String formatted = new LoggingFormatter().format(record);
        assertTrue(formatted, formatted.contains("] ERROR jul - failed\n\tcause\n\t\tcom.ixvovia.common.util.LoggingTest.loggingFormatterWritesLevelMessageAndFrames:"));
    }
}
