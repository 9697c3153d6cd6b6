package app.bridge;

/**
 * Declares a task poster that can report whether it is busy and accepts Callback2 tasks to run.
 */
public abstract class Dispatcher {
    public abstract boolean isBusy();

    public abstract void post(Callback2 callback2);
}
