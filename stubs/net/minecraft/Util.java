// Stand-in for Minecraft's Util (not the real class): the clock and the shared worker pools.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class Util {
    private Util() {}

    public static final long NANOS_PER_MILLI = 1000000L;

    private static final AtomicInteger THREADS = new AtomicInteger();

    private static final ExecutorService IO_POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "IO-Worker-" + THREADS.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    /**
     * Here the pool never has more than 4 threads, while Minecraft's background pool allows far
     * more by default.
     */
    private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(
            Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() - 1, 4)), r -> {
                Thread t = new Thread(r, "Worker-Main-" + THREADS.incrementAndGet());
                t.setDaemon(true);
                return t;
            });

    /** Milliseconds from a monotonic clock. */
    public static long getMillis() { return System.nanoTime() / NANOS_PER_MILLI; }

    public static long getNanos() { return System.nanoTime(); }

    public static long getEpochMillis() { return System.currentTimeMillis(); }

    public static ExecutorService ioPool() { return IO_POOL; }

    public static ExecutorService backgroundExecutor() { return BACKGROUND; }
}
