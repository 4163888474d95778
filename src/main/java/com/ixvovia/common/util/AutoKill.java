/*
 * Prevents a second copy of the process from running and lets the process be stopped from outside
 * through marker files in the working directory. The constructor takes an exclusive lock on
 * .running, exiting with 1 on an I/O error and with 2 if another process holds the lock. The
 * instance that holds the lock deletes old .kill and .terminate files, then schedules a task with
 * Scheduler that exits with 0 once either file exists.
 */
package com.ixvovia.common.util;

import static com.ixvovia.common.log.Log.log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

public final class AutoKill {
    private static final double STEP = 2.0d;
    private final FileLock lock;

    public AutoKill() {
        final File killFile;
        final File terminateFile;
        final File runningFile = new File(".running");

        FileLock lock = null;
        try {
            // The file and channel are left open for the life of the process, because closing the
            // channel would release the lock.
            lock = new RandomAccessFile(runningFile, "rw").getChannel().tryLock();
        } catch (IOException e) {
            if (log().isErrorEnabled()) {
                log().error("Could not lock", e);
            }
            System.exit(1);
        }
        this.lock = lock;

        if (this.lock == null) {
            if (log().isErrorEnabled()) {
                log().error("Already running");
            }
            System.exit(2);
        } else {
            // Only the instance holding the lock removes the file, so one that exits with 2 leaves
            // it in place for the next to find locked.
            runningFile.deleteOnExit();
            killFile = new File(".kill");
            terminateFile = new File(".terminate");

            // Markers left from an earlier run are removed first, or the scheduled check would end
            // the new process at once.
            terminateFile.delete();
            killFile.delete();

            new Scheduler("AutoKill", 1).schedule(STEP, new Runnable() {
                public void run() {
                    if (killFile.exists() || terminateFile.exists()) {
                        killFile.deleteOnExit();
                        killFile.delete();

                        if (log().isInfoEnabled()) {
                            log().info("Killed");
                        }
                        System.exit(0);
                    }
                }
            });
        }
    }

    /**
     * Reports true once the lock is held; without it the constructor has already called
     * System.exit.
     */
    public boolean check() {
        return this.lock != null;
    }

}
