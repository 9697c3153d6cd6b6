package rs.lib.mp.task;

import java.util.ArrayList;
import java.util.HashSet;

import rs.lib.mp.RsError;

/**
 * A task made of child tasks; it finishes when the last child has finished. doInit (run once, at
 * the first start) adds the children. A child added as "successive" starts only after every
 * child added before it has finished; other children start at once. A child's error finishes
 * the parent with that error and cancels the other children, unless the child was added with
 * canFail.
 */
public class TaskBase extends Task2 {
    private final ArrayList<Task2> children = new ArrayList<>();
    private final HashSet<Task2> unfinished = new HashSet<>();
    private final ArrayList<Task2> successive = new ArrayList<>();
    private final HashSet<Task2> canFail = new HashSet<>();
    private boolean isInitialized;
    private boolean inInit;
    private boolean watcher;

    /**
     * A watcher never finishes on its own: each added task is announced here (a "childAdd"
     * event) for the owner to start, and a failed child's error is kept as this task's error.
     */
    public final rs.lib.mp.event.Signal<TaskEvent> onErrorSignal = new rs.lib.mp.event.Signal<>();

    public void setWatcher(boolean value) {
        watcher = value;
    }

    public boolean isWatcher() {
        return watcher;
    }

    public final void add(Task2 task) {
        add(task, false, null);
    }

    public final void add(Task2 task, boolean canFail) {
        add(task, canFail, null);
    }

    public void add(Task2 task, boolean canFail, String mode) {
        task.parent = this;
        children.add(task);
        if (watcher) {
            onErrorSignal.dispatch(new TaskEvent("childAdd", task));
            return;
        }
        if (!task.isFinished()) unfinished.add(task);
        if (canFail) this.canFail.add(task);
        if ("successive".equals(mode) && !task.isFinished()) {
            successive.add(task);
            if (!mayStart(task)) return;
        }
        if (isRunning() && !inInit && !task.isStarted()) {
            task.start();
        }
    }

    /**
     * Takes the child out of this task; the task no longer waits for it.
     */
    public void remove(Task2 task) {
        if (!children.remove(task)) return;
        task.parent = null;
        unfinished.remove(task);
        successive.remove(task);
        startNextSuccessive();
        canFail.remove(task);
        finishIfEmpty();
    }

    @Override
    protected void doStart() {
        if (!isInitialized) {
            isInitialized = true;
            inInit = true;
            doInit();
            inInit = false;
        }
        for (Task2 child : new ArrayList<>(children)) {
            if (child.isStarted() || isFinished()) continue;
            if (successive.contains(child) && !mayStart(child)) continue;
            child.start();
        }
        finishIfEmpty();
    }

    @Override
    protected void doCancel() {
        successive.clear();
        for (Task2 child : new ArrayList<>(unfinished)) {
            child.cancel();
        }
    }

    protected void doInit() {
    }

    protected void doChildFinish(Task2 childTask) {
    }

    void childFinished(Task2 child) {
        if (watcher) {
            children.remove(child);
            if (child.getError() != null) setError(child.getError());
            return;
        }
        if (isFinished() || isCancelled()) return;
        unfinished.remove(child);
        successive.remove(child);
        boolean childCanFail = canFail.remove(child);
        doChildFinish(child);
        RsError error = child.getError();
        if (error != null && !childCanFail) {
            successive.clear();
            // The error is set first: a cancelled child's finish callback that removes it from
            // this task must not finish this task as a success.
            setError(error);
            for (Task2 other : new ArrayList<>(unfinished)) {
                other.parent = null;
                other.cancel();
            }
            unfinished.clear();
            errorFinish(error);
            return;
        }
        startNextSuccessive();
        finishIfEmpty();
    }

    private void startNextSuccessive() {
        if (!successive.isEmpty() && isRunning() && !successive.get(0).isStarted() && mayStart(successive.get(0))) {
            successive.get(0).start();
        }
    }

    /**
     * Every child added before the task has finished.
     */
    private boolean mayStart(Task2 task) {
        for (Task2 child : children) {
            if (child == task) return true;
            if (unfinished.contains(child)) return false;
        }
        return true;
    }

    private void finishIfEmpty() {
        if (unfinished.isEmpty() && isRunning() && !isFinished() && !inInit) {
            done();
        }
    }

    /**
     * All children, in the order they were added.
     */
    public final ArrayList<Task2> getChildren() {
        return children;
    }

    public final boolean isInitialized() {
        return isInitialized;
    }
}
