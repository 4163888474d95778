/*
 * Periodically samples per-thread CPU use of the running JVM and logs the busiest threads at debug
 * level. The constructor reads the process id from a pid file, then schedules a repeating task on
 * a one-thread Scheduler. Each run calls ProcessUtils.getThreadsCpu, which blocks for cpu.delta
 * seconds between two samples, and logs threads at or above cpu.min. If the pid file is absent,
 * empty or unreadable, nothing is scheduled.
 */
package com.ixvovia.common.util;

import com.ixvovia.common.configuration.Configuration;
import com.ixvovia.common.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.SortedMap;

public final class ProcessCpuService {
  public ProcessCpuService(String suffix, Configuration configuration) {

    // The path is relative to the working directory, and only its first line is read, as a decimal
    // pid.
    File pidFile = new File(".pid-java" + suffix);
    Long javaPid = null;
    if (pidFile.exists()) {
      try {
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(pidFile)));
        try {

          String line = r.readLine();
          if (line == null) {
            throw new IOException("Empty file");
          }

          javaPid = Long.parseLong(line);

        } finally {
          r.close();
        }
      } catch (IOException e) {
        if (Log.log().isErrorEnabled()) {
          Log.log().error("Could not get pid of this Java process", e);
        }

      }
    }

    if (javaPid != null) {
      final long pid = javaPid;

      final double delta = configuration.getDuration("cpu.delta", "10 seconds");

      final double minToDisplay = configuration.getDouble("cpu.min", 0.1);

      final File jstack = new File(configuration.get("cpu.jstack", "jstack"));

      // When true, only threads whose names start with NamedThreadFactory.PREFIX are reported, and
      // they are shown without the prefix.
      final boolean filterOwn = configuration.getBoolean("cpu.filter", true);

      // The one-duration form uses cpu.delay as both the first delay and the period. A run that
      // outlasts the period, such as 10 s of sampling against a 10 s period, makes the scheduler
      // skip the missed tick.
      new Scheduler("ProcessCpuService", 1).schedule(
          configuration.getDuration("cpu.delay", "10 seconds"),
          new Runnable() {
            @Override
            public void run() {
              long t = System.currentTimeMillis();

              SortedMap<Long, Pair<String, Double>> m;
              try {
                m = ProcessUtils.getThreadsCpu(jstack, pid, filterOwn ? NamedThreadFactory.PREFIX : null, delta);
              } catch (IOException e) {
                if (Log.log().isErrorEnabled()) {
                  Log.log().error("Could not get %CPU", e);
                }
                return;
              }
              t = System.currentTimeMillis() - t;

              for (Map.Entry<Long, Pair<String, Double>> e : m.entrySet()) {
                // Values are CPU seconds per wall second, so the default 0.1 means 10%. A value of
                // 0.3 is logged as round(0.3*1000)/10 = 30.0%.
                if (e.getValue().second >= minToDisplay) {
                  if (Log.log().isDebugEnabled()) {
                    Log.log().debug(
                        "%CPU: "
                        + e.getKey()
                        + "\t"
                        + (Math.round(e.getValue().second * 100.0 * 10.0) / 10.0)
                        + "%\t" + e.getValue().first);
                  }
                }
              }
            }
          });
    }
  }

}
