/*
 * Runs external commands with their output fed line by line to callbacks, and builds per-thread
 * CPU figures for a JVM from jstack and ps. execute starts the process, drains stdout and stderr
 * on two factory threads and optionally copies a file to stdin. It then waits for both readers and
 * for the exit, and reports a nonzero exit or a reader failure as IOException. getThreadsCpu calls
 * execute three times: once on jstack to map native thread ids to names, and twice on ps, delta
 * seconds apart, to turn each thread's CPU-time growth into a fraction.
 */
package com.ixvovia.common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ThreadFactory;

public class ProcessUtils {
  private ProcessUtils() {
  }

  /**
   * Adapts a line Handler to a raw stream. With a null handler it still reads the stream to its
   * end, so the child does not stall on a full pipe.
   */
  public static final class BasicLowHandler implements LowHandler {
    private final Handler handler;

    public BasicLowHandler(Handler handler) {
      this.handler = handler;
    }

    @Override
    public void handle(InputStream in) throws IOException {
      BufferedReader r = new BufferedReader(new InputStreamReader(in));
      try {
        while (true) {
          String line = r.readLine();
          if (line == null) {
            return;
          }

          if (handler != null) {
            handler.handle(line);
          }
        }
      } finally {
        r.close();
      }
    }
  }

  public interface LowHandler {
    void handle(InputStream in) throws IOException;
  }

  public interface Handler {
    void handle(String line) throws IOException;
  }

  public static void execute(
      ThreadFactory threadFactory,
      Iterable<String> command,
      final Handler handler) throws IOException {
    execute(threadFactory, command, null, handler);
  }

  public static void execute(
      ThreadFactory threadFactory,
      Iterable<String> command,
      File fileIn,
      final Handler handler) throws IOException {
    // Stderr is read and discarded so the child does not block writing to it.
    execute(
        threadFactory,
        command,
        fileIn,
        new BasicLowHandler(handler),
        new BasicLowHandler(null));
  }

  public static void execute(
      ThreadFactory threadFactory,
      Iterable<String> command,
      File fileIn,
      final LowHandler outHandler,
      final LowHandler errHandler) throws IOException {
    List<String> c = new LinkedList<String>();
    for (String cc : command) {
      c.add(cc);
    }

    ProcessBuilder pb = new ProcessBuilder(c);
    pb.directory(new File("."));

    final Process p = pb.start();

    final Mutable<IOException> ioe = new Mutable<IOException>();

    int code;

    // Destroys the child if the JVM shuts down while this call waits. The hook is removed in the
    // finally block so hooks do not pile up across calls.
    Thread h = new Thread(new Runnable() {
      @Override
      public void run() {
        p.destroy();
      }
    });
    Runtime.getRuntime().addShutdownHook(h);
    try {
      // Each flag is set and notified under its own lock, so the wait loops below cannot miss a
      // reader that finishes before they start.
      final Mutable<Boolean> outEnd = new Mutable<Boolean>(false);
      final Mutable<Boolean> errEnd = new Mutable<Boolean>(false);

      threadFactory.newThread(new Runnable() {
        @Override
        public void run() {
          try {
            outHandler.handle(p.getInputStream());
          } catch (IOException e) {
            ioe.set(e);
          } catch (RuntimeException e) {
            // A failing handler still ends the wait below, and execute throws it.
            ioe.set(new IOException(e));
          }
          synchronized (outEnd) {
            outEnd.set(true);
            outEnd.notifyAll();
          }
        }
      }).start();

      threadFactory.newThread(new Runnable() {
        @Override
        public void run() {
          try {
            errHandler.handle(p.getErrorStream());
          } catch (IOException e) {
            ioe.set(e);
          } catch (RuntimeException e) {
            ioe.set(new IOException(e));
          }
          synchronized (errEnd) {
            errEnd.set(true);
            errEnd.notifyAll();
          }
        }
      }).start();

      // Closing stdin after the copy gives the child end of input. The readers already run, so
      // output produced during the copy is drained in parallel.
      if (fileIn != null) {
        InputStream in = new FileInputStream(fileIn);
        try {
          OutputStream out = p.getOutputStream();
          try {
            byte[] b = new byte[10240];
            while (true) {
              int l = in.read(b);
              if (l <= 0) {
                break;
              }

              out.write(b, 0, l);
            }
          } finally {
            out.close();
          }
        } finally {
          in.close();
        }
      }

      // Interrupts are ignored here, so the call moves on only after both streams are fully read.
      synchronized (outEnd) {
        while (!outEnd.get()) {
          try {
            outEnd.wait();
          } catch (InterruptedException ie) {
          }
        }
      }

      synchronized (errEnd) {
        while (!errEnd.get()) {
          try {
            errEnd.wait();
          } catch (InterruptedException ie) {
          }
        }
      }

      try {
        code = p.waitFor();
      } catch (InterruptedException e) {
        throw new IOException(e);
      }

    } finally {
      Runtime.getRuntime().removeShutdownHook(h);
    }

    // A nonzero exit is reported ahead of any handler failure; a handler exception surfaces only
    // when the exit code is 0.
    if (code != 0) {
      throw new IOException("Error=" + code);
    }

    if (ioe.get() != null) {
      throw ioe.get();
    }
  }

  /**
   * Returns a map, sorted by native thread id, of thread name and CPU seconds used per wall second
   * over delta. It blocks for about delta seconds plus three process runs. Threads missing from
   * the jstack dump, dropped by the prefix filter, or absent from either ps listing are left out.
   */
  public static SortedMap<Long, Pair<String, Double>> getThreadsCpu(
      File jstack,
      long pid,
      String prefixFilter,
      double delta) throws IOException {
    ThreadFactory threadFactory = new NamedThreadFactory(
        null, "ProcessUtils-nid");

    // Maps native thread id to name; it is shared by the three handlers and filled only by the
    // jstack pass.
    final Map<Long, String> nids = new HashMap<Long, String>();

    execute(
        threadFactory,
        Arrays.asList(jstack.getAbsolutePath(), String.valueOf(pid)),
        new Handler() {
          private boolean inStack = false;
          private boolean inFile = false;
          private boolean ended = false;

          @Override
          public void handle(String line) throws IOException {
            if (ended) {
              return;
            }
            // Skips everything before the "Full thread dump" header. After it, each thread is a
            // quoted-name header line followed by stack lines up to a blank line; other lines, such
            // as the "Threads class SMR info:" block, are not thread headers and are skipped.
            if (!inFile) {
              if (line.startsWith("Full thread dump")) {
                inFile = true;
              }
              return;
            }

            if (line.isEmpty()) {
              inStack = false;
              return;
            }

            if (inStack || !line.startsWith("\"")) {
              return;
            }

            if (line.startsWith("JNI global references")) {
              ended = true;
              return;
            }

            // For a header such as "main" #1 ... nid=0x1a2b runnable, the name is main and the hex
            // nid 1a2b parses to 6699, the key later looked up against ps tids.
            String name = line.substring(1, line.indexOf('"', 1));

            String s = "nid=0x";
            int i = line.indexOf(s);
            int j = line.indexOf(' ', i + s.length());
            long nid = Long.parseLong(line.substring(i + s.length(), j), 16);
            // With a filter, only names starting with the prefix are kept, and they are stored
            // without it.
            if (prefixFilter != null) {
              if (name.startsWith(prefixFilter)) {
                nids.put(nid, name.substring(prefixFilter.length()));
              }
            } else {
              nids.put(nid, name);
            }

            // Following lines up to the next blank line are this thread's stack and are skipped.
            inStack = true;
          }
        });

    final SortedMap<Long, Pair<String, Double>> list = new TreeMap<Long, Pair<String, Double>>();

    // Maps tid to CPU seconds from the first ps pass; only threads present in nids are recorded.
    final Map<Long, Double> cpuTime = new HashMap<Long, Double>();
    execute(
        threadFactory,
        Arrays.asList("ps", "--no-headers", "Hx", "-o", "tid,cputime"),
        new Handler() {
          @Override
          public void handle(String line) throws IOException {
            line = line.trim();

            // After trimming, each line is a tid and a cputime, split at the first space.
            int i = line.indexOf(' ');
            long tid = Long.parseLong(line.substring(0, i).trim());
            String name = nids.get(tid);
            if (name != null) {
              // cputime is formatted as [DD-]HH:MM:SS
              String s = line.substring(i).trim();

              int d = s.indexOf('-');

              int u = s.indexOf(':', d < 0 ? 0 : d + 1);

              int v = s.indexOf(':', u + 1);

              // For 1-02:03:04, d=1, u=4, v=7 and the sum is 86400 + 7200 + 180 + 4 = 93784.
              // Without a day part, 00:01:30 gives d=-1, u=2, v=5 and 90.
              double sec = (d < 0 ? 0 : Long.parseLong(s.substring(0, d)) * 24 * 60 * 60)
                  + Long.parseLong(s.substring(d < 0 ? 0 : d + 1, u)) * 60 * 60
                  + Long.parseLong(s.substring(u + 1, v)) * 60
                  + Long.parseLong(s.substring(v + 1));

              cpuTime.put(tid, sec);
            }
          }
        });
    try {
      // Since cputime has whole-second resolution, a 10 s delta measures the CPU fraction in steps
      // of 0.1.
      Thread.sleep((long) (delta * 1000));
    } catch (InterruptedException e) {
    }
    execute(
        threadFactory,
        Arrays.asList("ps", "--no-headers", "Hx", "-o", "tid,cputime"),
        new Handler() {
          @Override
          public void handle(String line) throws IOException {
            line = line.trim();

            int i = line.indexOf(' ');
            long tid = Long.parseLong(line.substring(0, i).trim());
            String name = nids.get(tid);
            Double previousSec = cpuTime.get(tid);

            // Threads that started after the first pass have no previous value and are skipped, as
            // are threads that ended before this pass.
            if (name != null && previousSec != null) {
              String s = line.substring(i).trim();

              int d = s.indexOf('-');

              int u = s.indexOf(':', d < 0 ? 0 : d + 1);

              int v = s.indexOf(':', u + 1);

              double sec = (d < 0 ? 0 : Long.parseLong(s.substring(0, d)) * 24 * 60 * 60)
                  + Long.parseLong(s.substring(d < 0 ? 0 : d + 1, u)) * 60 * 60
                  + Long.parseLong(s.substring(u + 1, v)) * 60
                  + Long.parseLong(s.substring(v + 1));
              // For example, 12 s before, 15 s now and a delta of 10 give 0.3, which is 30% of one
              // core.
              list.put(tid, new Pair<String, Double>(name, (sec - previousSec) / delta));
            }
          }
        });

    return list;
  }
}
