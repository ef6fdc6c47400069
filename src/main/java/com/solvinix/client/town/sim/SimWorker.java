/*
 * Runs simulation tasks on one background daemon thread, ordered by priority and creation order,
 * and hands their results back to the client thread through a bounded queue that `drain` empties.
 * Callers `submit` tasks and the tasks `post` results, both tagged with the generation that was
 * current when the task was created. `reset` bumps the generation so that waiting tasks, queued
 * results and later posts from older work are all dropped. Only result callbacks run on the thread
 * that calls `drain`.
 */
package com.solvinix.client.town.sim;

import com.solvinix.Ranks;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class SimWorker {

    /**
     * Tasks sort by lower `priority` value first, then by lower `seq`, so tasks of equal priority
     * run in creation order. `gen` records the generation at construction, and the worker skips
     * the task if a reset happened before it ran.
     */
    public abstract static class Task implements Comparable<Task> {
        final int priority;
        final long seq;
        final int gen;

        protected Task(int priority) {
            this.priority = priority;
            // The sequence number is taken when the task is constructed, not when it is submitted.
            this.seq = SEQ.incrementAndGet();
            this.gen = generation;
        }

        protected abstract void run();

        protected void failed(Throwable t) {}

        @Override
        public int compareTo(Task o) {
            if (priority != o.priority) return Integer.compare(priority, o.priority);
            return Long.compare(seq, o.seq);
        }
    }

    /**
     * Lower numbers run first: a scan task (0) is taken before a far path task (3).
     */
    public static final int P_SCAN = 0;
    public static final int P_BUILD = 1;
    public static final int P_PATH_NEAR = 2;
    public static final int P_PATH_FAR = 3;
    public static final int P_TEST = 4;

    private static final AtomicLong SEQ = new AtomicLong();
    private static final PriorityBlockingQueue<Task> QUEUE = new PriorityBlockingQueue<>(256);
    private static final ConcurrentLinkedQueue<Runnable> RESULTS = new ConcurrentLinkedQueue<>();
    private static final int RESULT_CAP = 4096;

    /**
     * Starts at 1 and is only ever incremented, by `reset`.
     */
    private static volatile int generation = 1;
    private static volatile Thread thread;
    private static volatile boolean busy;
    private static volatile long lastTaskNanos;
    private static boolean warnedRun;
    private static boolean warnedResult;

    private SimWorker() {}

    public static int generation() {
        return generation;
    }

    public static int queued() {
        // Counts the running task as well, so the result is one while a task executes with an
        // empty queue.
        return QUEUE.size() + (busy ? 1 : 0);
    }

    public static long lastTaskMicros() {
        return lastTaskNanos / 1000L;
    }

    public static void submit(Task t) {
        ensureThread();
        QUEUE.offer(t);
    }

    public static void post(int gen, Runnable onClient) {
        // Results from a stale generation, or beyond 4096 waiting results, are silently discarded.
        if (gen != generation) return;
        if (RESULTS.size() >= RESULT_CAP) return;
        RESULTS.offer(() -> {
            // The generation is checked again at run time because a reset can happen between
            // posting and draining.
            if (gen == generation) onClient.run();
        });
    }

    /**
     * Runs at most `max` results and stops early when the queue is empty. A failing result is
     * logged once and does not stop the rest.
     */
    public static void drain(int max) {
        for (int i = 0; i < max; i++) {
            Runnable r = RESULTS.poll();
            if (r == null) return;
            try {
                r.run();
            } catch (RuntimeException e) {
                if (!warnedResult) {
                    warnedResult = true;
                    Ranks.LOGGER.warn("[bourg] client-sim result failed (logged once)", e);
                }
            }
        }
    }

    public static void reset() {
        // The increment comes before clearing, so a task still running posts into a generation
        // that no longer matches. That task is not interrupted.
        generation++;
        QUEUE.clear();
        RESULTS.clear();
    }

    /**
     * Synchronized so that concurrent submitters cannot start two workers, and a dead worker is
     * replaced on the next submit.
     */
    private static synchronized void ensureThread() {
        Thread t = thread;
        if (t != null && t.isAlive()) return;
        t = new Thread(SimWorker::loop, "Ranks-Bourg");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY + 1);
        thread = t;
        t.start();
    }

    private static void loop() {
        for (;;) {
            Task task;
            try {
                // The 30 second timeout only wakes the loop idle; an interrupt ends the thread,
                // and `ensureThread` starts a new one on the next submit.
                task = QUEUE.poll(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            if (task == null) continue;
            if (task.gen != generation) continue;

            busy = true;
            long t0 = System.nanoTime();
            try {
                task.run();
            } catch (Throwable e) {
                if (!warnedRun) {
                    warnedRun = true;
                    Ranks.LOGGER.warn("[bourg] client-sim task {} failed (logged once)",
                            task.getClass().getSimpleName(), e);
                }
                try {
                    task.failed(e);
                } catch (Throwable ignored) {
                }
            } finally {
                // Recorded even when the task threw, so the timing always reflects the most recent
                // task.
                lastTaskNanos = System.nanoTime() - t0;
                busy = false;
            }
        }
    }
}
