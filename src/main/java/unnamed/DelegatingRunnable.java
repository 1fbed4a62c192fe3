/*
 * Adapts a TaskHandler to Runnable so that run() calls its handleTask.
 */
package unnamed;

class DelegatingRunnable implements Runnable {
    final TaskHandler target;

    DelegatingRunnable(TaskHandler runnable) {
        this.target = runnable;
    }

    @Override
    public void run() {
        this.target.handleTask();
    }
}
