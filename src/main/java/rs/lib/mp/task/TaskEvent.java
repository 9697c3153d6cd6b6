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
}
