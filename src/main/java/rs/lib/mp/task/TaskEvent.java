package rs.lib.mp.task;

import rs.lib.mp.event.Event;

/**
 * Event of a task's life cycle ("start", "progress", "labelChange", "finish"), naming the task.
 */
public class TaskEvent extends Event {
    private final Task2 task;

    public TaskEvent(String type, Task2 task) {
        super(type);
        this.task = task;
    }

    public Task2 getTask() {
        return task;
    }

    /**
     * Told by the owner of a watcher when the tasks it collected have been settled.
     */
    public interface Callback {
        void onDone(boolean error, boolean cancelled);
    }

    public Callback callback;

    public Callback getCallback() {
        return callback;
    }

    /**
     * Starts the named task unless it has started already.
     */
    public void start() {
        if (task != null && !task.isStarted()) task.start();
    }

    /**
     * Done with a failed finish: the event counts as handled, and its [getRetry] may be kept to
     * try again later.
     */
    public void finish() {
        consumed = true;
    }

    /** The retry of this event's task, for a task that failed. */
    public Retry getRetry() {
        return new Retry(task);
    }

    /**
     * Runs a failed task again. manual: the user asked for it; now: at once on this thread,
     * otherwise handed over to the task's thread.
     */
    public static class Retry {
        private final Task2 task;

        Retry(Task2 task) {
            this.task = task;
        }

        public void retry(boolean manual, boolean now) {
            if (now) {
                task.retry(manual);
            } else {
                task.getThreadController().post(() -> task.retry(manual));
            }
        }
    }
}
