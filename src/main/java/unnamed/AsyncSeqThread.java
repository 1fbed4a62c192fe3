/*
 * Runs posted tasks one at a time, in order, on a single looper thread whose Handler is held in a
 * static field shared by all callers. The thread must be started, and awaitPrepared used, before
 * post or postDelayed can queue anything. Until then they log and drop the task. post takes a
 * task-loop wake lock and queueIdle releases it each time the queue runs empty. quit stops the
 * looper, and run's finally releases the lock again.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;

import java.util.concurrent.CountDownLatch;

/**
 * 当前app下异步串行队列。
 */
public class AsyncSeqThread extends Thread implements MessageQueue.IdleHandler {

    /**
     * Written by run() on the looper thread and read without locking. A later started instance
     * overwrites it.
     */
    private static Handler sHandler = null;

    // Counted down once run() has set this thread's handler.
    private final CountDownLatch prepared = new CountDownLatch(1);

    public AsyncSeqThread() {
        super("AsyncSeqTask");
    }

    private static void setHandler(final Handler handler) {
        sHandler = handler;
    }

    /**
     * 添加一个延迟执行的runnable
     * @param runnable runnable执行的任务
     * @param delayMillis 延时多少毫秒在去执行 runnable
     * @return 添加成功返回true; 添加失败返回false.
     */
    public static boolean postDelayed(final Runnable runnable, final long delayMillis) {
        Handler handler = sHandler;
        if (handler != null) {
            try {
                if (handler.postDelayed(runnable, delayMillis)) {
                    return true;
                }
                DebugLog.warn("postDelayed runnable error");
            } catch (Exception e) {
                DebugLog.error("AsyncSeqTask run error", e);
            }
        } else {
            DebugLog.error("AsyncSeqTask: the handler is null", null);
        }
        return false;
    }

    /**
     * Blocks until the started thread takes posts.
     */
    public void awaitPrepared() {
        try {
            prepared.await();
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the method returns, even though the handler may
            // still be unset.
            Thread.currentThread().interrupt();
        }
    }

    public static void quit() {
        WakeLocks.releaseTaskLoop();
        Handler handler = sHandler;
        if (handler != null) {
            // Looper.quit drops any pending tasks. sHandler is kept, so later posts to it are
            // rejected, and post then releases its lock.
            handler.getLooper().quit();
        }
    }

    /**
     * 将任务投递到AsyncSeqThread的串行队列中执行。
     */
    public static void post(Runnable task) {
        if (sHandler == null) {
            PushLogger.errorMessage("AsyncSeqTask: the handler is null");
            return;
        }

        try {
            // Held until the queue goes idle. It is released here if posting fails or throws.
            WakeLocks.acquireTaskLoop();
            if (!sHandler.post(task)) {
                PushLogger.forceWarnMessage("post runnable error");
                WakeLocks.releaseTaskLoop();
            }
        } catch (Throwable th) {
            PushLogger.forceError("AsyncSeqTask run error", th);
            WakeLocks.releaseTaskLoop();
        }
    }

    @Override
    public boolean queueIdle() {
        WakeLocks.releaseTaskLoop();
        // Returning true keeps this handler registered, so the lock is released every time the
        // queue empties, not just once.
        return true;
    }

    @Override
    public void run() {
        try {
            Looper.prepare();
            setHandler(new Handler());
            // Released before loop() starts. Posts made in between wait in the queue and run once
            // the loop begins.
            prepared.countDown();
            Looper.myQueue().addIdleHandler(this);
            Looper.loop();
            PushLogger.forceInfoMessage("AsyncSeqTask thread exit!");
        } catch (Throwable th) {
            PushLogger.forceError("AsyncSeqTask exception", th);
        } finally {
            // Also releases after quit stops the loop.
            WakeLocks.releaseTaskLoop();
        }
    }
}
