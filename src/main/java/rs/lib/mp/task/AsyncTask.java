package rs.lib.mp.task;

import rs.lib.mp.thread.ThreadController;

/**
 * Runs doRun on the given (worker) thread controller, then finishes on the task's own thread;
 * doRun may finish the task itself with errorFinish or done.
 */
public abstract class AsyncTask extends Task2 {
    private final ThreadController runThreadController;

    public AsyncTask(ThreadController runThreadController) {
        this.runThreadController = runThreadController;
    }

    @Override
    protected void doStart() {
        runThreadController.post(() -> {
            if (isCancelled()) return;
            doRun();
            done();
        });
    }

    protected abstract void doRun();
}
