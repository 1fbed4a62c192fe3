package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shared pool for work that must not run on the caller's thread. Its threads are daemons, so
 * they never keep the process alive.
 */
public final class AsyncTaskRunner {
    private static final AtomicInteger THREAD_COUNT = new AtomicInteger();

    private static final ExecutorService POOL = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "AsyncTaskRunner-" + THREAD_COUNT.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    private AsyncTaskRunner() {
    }

    public static void execute(Runnable task) {
        POOL.execute(task);
    }

    public static Future<?> submit(Runnable task) {
        return POOL.submit(task);
    }
}
