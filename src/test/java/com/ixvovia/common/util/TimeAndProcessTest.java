/*
 * Tests timing and process utilities: a scheduler with counted, periodic and grouped tasks, thread
 * naming, floored clock arithmetic, running external commands, per-thread CPU sampling through
 * jstack, and a single-instance guard checked in child JVMs. Most checks rely on sleeps, polling
 * loops and timeouts rather than signals, so their bounds are deliberately loose.
 */
package com.ixvovia.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvovia.common.configuration.MockConfiguration;
import com.ixvovia.common.log.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TimeAndProcessTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void schedulerRunsPeriodicAndCountedTasks() throws Exception {
        Scheduler scheduler = new Scheduler("test", 3);
        AtomicInteger counted = new AtomicInteger();
        // The task has to run exactly three times and then stop, as checked after the 400 ms
        // sleep.
        scheduler.schedule(3, 0, 0.05, counted::incrementAndGet);
        // Each uniTask is a child of this multiTask, so all.waitFor returns only after all four
        // children have run.
        Scheduler.Task all = scheduler.multiTask();
        AtomicInteger children = new AtomicInteger();
        for (int i = 0; i < 4; i++) {
            scheduler.execute(scheduler.uniTask(all), children::incrementAndGet);
        }
        all.waitFor();
        assertEquals(4, children.get());
        Thread.sleep(400);
        assertEquals(3, counted.get());

        AtomicInteger periodic = new AtomicInteger();
        scheduler.schedule(0.05, periodic::incrementAndGet);
        Thread.sleep(300);
        // Closing has to stop the periodic task. The 100 ms pause lets a run already in progress
        // finish before the count is taken.
        scheduler.close();
        Thread.sleep(100);
        int afterClose = periodic.get();
        assertTrue(afterClose > 1);
        Thread.sleep(300);
        // No run may happen after close, so the count stays the same.
        assertEquals(afterClose, periodic.get());

        List<String> names = Collections.synchronizedList(new ArrayList<>());
        // A thread started by Scheduler.run is named ">" + name + "#0". It ends after its task,
        // which the last check confirms.
        Scheduler.run("single", () -> names.add(Thread.currentThread().getName()));
        NamedThreadFactory factory = new NamedThreadFactory(null, "plain");
        // This first thread is never started, yet it takes number 0, so the next one is plain#1.
        // Numbering counts per factory from 0.
        factory.newThread(() -> { });
        names.add(factory.newThread(() -> { }).getName());
        // Gives the single thread time to add its name and end.
        Thread.sleep(200);
        names.sort(null);
        assertEquals(List.of(">single#0", "plain#1"), names);
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals(">single#0")));
    }

    @Test
    public void timeIsFlooredAndWindowsAreWaited() {
        // 125 floored to a multiple of 60 is 120.
        assertEquals(120.0, TimeUtils.flooredTime(125, 60), 0.0);
        // The time left until the next 60-second boundary lies in (0, 60].
        double left = TimeUtils.timeToFlooredCurrentTime(60);
        assertTrue(left > 0 && left <= 60);
        assertTrue(TimeUtils.flooredCurrentTime(60) % 60 == 0);
        long start = System.currentTimeMillis();
        // Waiting for the next window must take at most about a second and end within 200 ms after
        // a whole second.
        new RunWindow(Calendar.getInstance(), 1).waitWindow();
        long end = System.currentTimeMillis();
        assertTrue(end - start <= 1100);
        assertTrue(end % 1000 < 200);
    }

    @Test(timeout = 30000)
    public void processesRunWithInputAndFailOnExitCode() throws Exception {
        NamedThreadFactory factory = new NamedThreadFactory("process");
        List<String> lines = new ArrayList<>();
        ProcessUtils.execute(factory, List.of("echo", "a b"), lines::add);
        File input = folder.newFile("input.txt");
        Files.writeString(input.toPath(), "x\ny\n");
        // The file is fed to the command's standard input, and each output line reaches the
        // consumer in order.
        ProcessUtils.execute(factory, List.of("cat"), input, lines::add);
        assertEquals(List.of("a b", "x", "y"), lines);
        try {
            // A non-zero exit code fails with the message "Error=" plus the code, here 3. The
            // command prints nothing, so the null consumer is never called.
            ProcessUtils.execute(factory, List.of("sh", "-c", "exit 3"), null);
            fail();
        } catch (IOException expected) {
            assertEquals("Error=3", expected.getMessage());
        }
        try {
            // An exception thrown by the consumer comes back as the cause of an IOException.
            ProcessUtils.execute(factory, List.of("echo", "a"), line -> {
                throw new IllegalStateException(line);
            });
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getCause() instanceof IllegalStateException);
        }
    }

    @Test(timeout = 60000)
    public void threadsCpuIsSampledFromJstackAndPs() throws Exception {
        // The one-element array lets the finally block stop the spinning thread from outside the
        // lambda.
        final boolean[] running = {true};
        new NamedThreadFactory("busy").newThread(() -> {
            while (running[0]) {
                Math.sqrt(Math.random());
            }
        }).start();
        File jstack = new File(System.getProperty("java.home"), "bin/jstack");
        long pid = ProcessHandle.current().pid();
        try {
            Thread.sleep(1500);
            // The result maps each entry to a thread name and a CPU figure. The spinning thread
            // must show at least 0.5 after 1.5 s of busy work.
            SortedMap<Long, Pair<String, Double>> threads = ProcessUtils.getThreadsCpu(jstack, pid, ">", 2.0);
            double busy = -1;
            for (Map.Entry<Long, Pair<String, Double>> e : threads.entrySet()) {
                if (e.getValue().first.equals("busy#0")) {
                    busy = e.getValue().second;
                }
            }
            assertTrue(threads.toString(), busy >= 0.5);

            Log.log();
            final List<String> messages = new ArrayList<>();
            Logger.getRootLogger().setLevel(Level.DEBUG);
            // Records the rendered text of every root-logger event so that the service's output
            // can be searched.
            Logger.getRootLogger().addAppender(new AppenderSkeleton() {
                @Override
                protected synchronized void append(LoggingEvent event) {
                    messages.add(event.getRenderedMessage());
                }

                @Override
                public void close() {
                }

                @Override
                public boolean requiresLayout() {
                    return false;
                }
            });
            // The service is given "-test" plus the pid, and this file's name is ".pid-java"
            // followed by that same string. The file holds this JVM's pid.
            File pidFile = new File(".pid-java-test" + pid);
            Files.writeString(pidFile.toPath(), pid + "\n");
            MockConfiguration configuration = new MockConfiguration();
            configuration.set("cpu.delay", 0.5);
            configuration.set("cpu.delta", 1);
            configuration.set("cpu.min", 0);
            configuration.set("cpu.jstack", jstack.getPath());
            try {
                // The pid file is removed as soon as the constructor returns, yet "%CPU: "
                // messages are still expected afterwards.
                new ProcessCpuService("-test" + pid, configuration);
            } finally {
                pidFile.delete();
            }
            // Polls for up to 100 × 100 ms, that is 10 s, for the first "%CPU: " message.
            for (int i = 0; i < 100 && messages.stream().noneMatch(m -> m.startsWith("%CPU: ")); i++) {
                Thread.sleep(100);
            }
            // A matching message ends with a tab and the thread name.
            assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.startsWith("%CPU: ") && m.endsWith("\tbusy#0")));
        } finally {
            running[0] = false;
        }
    }

    /**
     * Entry point for the child JVMs. The ready marker is written only after the AutoKill
     * constructor returns, and the long sleep keeps the instance alive until it is ended from
     * outside.
     */
    public static final class Child {
        public static void main(String[] args) throws Exception {
            new AutoKill();
            Files.writeString(new File("ready").toPath(), "");
            Thread.sleep(60000);
        }
    }

    @Test
    public void autoKillKeepsOneInstanceAndEndsOnKillFile() throws Exception {
        File dir = folder.getRoot();
        Process first = ChildJvm.start(dir, List.of(), Child.class);
        File ready = new File(dir, "ready");
        for (int i = 0; i < 100 && !ready.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(ready.exists());
        // The second instance that exits leaves the lock file, so the third is refused too.
        for (int i = 0; i < 2; i++) {
            Process second = ChildJvm.start(dir, List.of(), Child.class);
            assertTrue(second.waitFor(30, TimeUnit.SECONDS));
            // A refused instance exits with code 2.
            assertEquals(2, second.exitValue());
        }
        assertTrue(first.isAlive());
        // A .kill file in the working directory makes the first instance exit with 0, long before
        // its 60 s sleep ends.
        new File(dir, ".kill").createNewFile();
        assertTrue(first.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, first.exitValue());
    }
}
