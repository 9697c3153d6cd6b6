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
}
