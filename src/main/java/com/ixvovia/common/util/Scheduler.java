/*
 * Runs repeating and one-shot jobs on a fixed pool of named threads, and provides a counter type
 * for waiting on groups of jobs. A repeating schedule occupies one pool thread for its whole life,
 * waiting on a shared lock between runs, so close() can wake each such loop and end it. execute
 * runs a job and then counts down its Task, whose waitFor blocks until the count reaches zero.
 */
package com.ixvovia.common.util;

import com.ixvovia.common.log.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

public final class Scheduler {
    private final ScheduledExecutorService executor;

    private final Object scheduleLock = new Object();

    private boolean scheduleClosed = false;

    public Scheduler(String name, int numberOfThreads) {
        executor = Executors.newScheduledThreadPool(
                numberOfThreads,
                new NamedThreadFactory(name));
    }

    /**
     * Counts outstanding jobs. Each change to a child is applied to its parent too, so a parent's
     * waitFor waits for the jobs of all its children.
     */
    public static final class Task {

        private final Task parent;

        private final Mutable<Integer> done = new Mutable<Integer>(0);

        public Task(Task parent) {
            this.parent = parent;
        }

        private void dec() {
            // The child lock is held while the parent is updated, so locks are always taken child
            // first, then parent.
            synchronized (done) {
                done.set(done.get() - 1);
                if (parent != null) {
                    parent.dec();
                }
                done.notifyAll();
            }
        }

        private void inc() {
            synchronized (done) {
                done.set(done.get() + 1);
                if (parent != null) {
                    parent.inc();
                }
            }
        }

        public void waitFor() {
            synchronized (done) {
                while (done.get() > 0) {
                    try {
                        done.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    /**
     * The count starts at 1, so waitFor blocks until one execute with this task finishes.
     */
    public Task uniTask(Task parent) {
        Task t = new Task(parent);
        t.inc();
        return t;
    }

    public Task uniTask() {
        Task t = new Task(null);
        t.inc();
        return t;
    }

    /**
     * The count starts at 0 and grows only through child uniTasks created with this task as
     * parent.
     */
    public Task multiTask() {
        return new Task(null);
    }

    /**
     * Logs and swallows anything r throws, so a failing job does not end the pool thread.
     */
    public static Runnable runnable(final Runnable r) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } catch (Throwable t) {
                    if (Log.log().isErrorEnabled()) {
                        Log.log().error(
                                "Uncaught exception", t);
                    }
                }
            }
        };
    }

    public void schedule(final double step, Runnable r) {
        schedule(step, step, r);
    }

    public void schedule(double init, final double step, Runnable r) {
        schedule(-1, init, step, r);
    }

    /**
     * A negative n repeats until close(). Here r is not wrapped by runnable, so an exception from
     * it ends this loop.
     */
    public void schedule(final int n, double init, final double step, final Runnable r) {
        final long waitTo = System.currentTimeMillis()
                            + (long) (init * 1000);
        executor.execute(new Runnable() {
            @Override
            public void run() {

                long next = waitTo;
                for (int count = 0; n < 0
                                    || count < n; count++) {

                    long now = System.currentTimeMillis();
                    long waitTime = next - now;

                    synchronized (scheduleLock) {
                        if (scheduleClosed) {
                            return;
                        }

                        if (waitTime > 0) {
                            try {
                                // Waiting on scheduleLock instead of sleeping lets close() wake
                                // this loop, which then sees the flag and returns.
                                scheduleLock.wait(waitTime);
                            } catch (InterruptedException ie) {
                            }
                        }
                        if (scheduleClosed) {
                            return;
                        }
                    }

                    r.run();

                    // Skips missed ticks rather than running them in a burst. With a 10 s step and
                    // a run from T that takes 25 s, next goes T+10, T+20, T+30, and the next run
                    // is at T+30.
                    next += (long) (step * 1000);
                    now = System.currentTimeMillis();
                    while (next < now) {
                        next += (long) (step * 1000);
                    }
                }
            }
        });
    }

    public void execute(final Task task, final Runnable r) {
        executor.execute(runnable(
                new Runnable() {
                    @Override
                    public void run() {
                        r.run();
                        // dec runs only after r returns normally; anything r throws is logged by
                        // the runnable wrapper.
                        if (task != null) {
                            task.dec();
                        }
                    }
                }));
    }

    public static void run(String name, Runnable r) {
        run(new NamedThreadFactory(name), r);
    }

    public static void run(ThreadFactory threadFactory, Runnable r) {
        // Each call creates its own one-thread pool, shut down at once so its thread ends after r.
        final ExecutorService pool = Executors.newFixedThreadPool(1, threadFactory);
        pool.execute(runnable(r));
        pool.shutdown();
    }

    /**
     * shutdown stops new jobs. The flag ends schedule loops at their next check, but a run of r
     * already in progress finishes first.
     */
    public void close() {
        executor.shutdown();
        synchronized (scheduleLock) {
            scheduleClosed = true;
            scheduleLock.notifyAll();
        }
    }
}
