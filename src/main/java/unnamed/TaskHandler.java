package unnamed;

/**
 * A task that DelegatingRunnable runs as a Runnable.
 */
interface TaskHandler {
    void handleTask();
}
