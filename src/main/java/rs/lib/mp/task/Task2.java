package rs.lib.mp.task;

import rs.lib.mp.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.thread.ThreadController;
import rs.lib.mp.thread.ThreadRegistry;

/**
 * A unit of work with a life cycle: start, progress, then one finish, by success (done), error
 * (errorFinish) or cancel. Finishing runs doFinish, then onFinishCallback, then onFinishSignal, on
 * the thread of the task's controller (the thread that created it), from whichever thread it is
 * asked for.
 */
public class Task2 {
    /**
     * Called once when the task finishes, however it finishes.
     */
    public interface FinishCallback {
        void onFinish(TaskEvent event);
    }

    public FinishCallback onFinishCallback;
    public final Signal<Event> onStartSignal = new Signal<>();
    public final Signal<Event> onProgressSignal = new Signal<>();
    public final Signal<Event> onLabelChangeSignal = new Signal<>();
    public final Signal<Event> onFinishSignal = new Signal<>();

    /**
     * Read by the user interface to offer a retry after the task failed.
     */
    public boolean userCanRetryAfterError;

    private ThreadController threadController = ThreadRegistry.current();
    private String name;
    private Exception constructionStack = new Exception();
    private String label;
    private volatile RsError error;
    private float units;
    private int totalUnits;
    private boolean isStarted;
    private boolean isRunning;
    private volatile boolean isFinished;
    private volatile boolean isCancelled;
    private boolean isDisposed;
    private boolean isCancellable = true;
    Task2 parent;

    public void start() {
        if (isStarted) {
            throw new IllegalStateException("Task already started, task=" + this);
        }
        isStarted = true;
        isRunning = true;
        onStartSignal.dispatch(new TaskEvent("start", this));
        doStart();
    }

    /**
     * A finished task is left as it is; a cancelled one finishes at once, without error.
     */
    public void cancel() {
        if (isFinished || !isCancellable) return;
        isCancelled = true;
        doCancel();
        finish();
    }

    /**
     * Finishes with success.
     */
    public void done() {
        finish();
    }

    public void errorFinish(RsError error) {
        this.error = error;
        finish();
    }

    /**
     * May be called from any thread: the task finishes on its own thread.
     */
    public void errorFinishThreadSafe(RsError error) {
        errorFinish(error);
    }

    /**
     * Finishes as the given (finished) task did: cancelled, with its error, or with success.
     */
    protected void finishLike(Task2 task) {
        if (isFinished) return;
        if (task.isCancelled()) {
            cancel();
        } else if (task.getError() != null) {
            errorFinish(task.getError());
        } else {
            done();
        }
    }

    /**
     * Starts again a task that failed; doRetry does the work again and finishes the task.
     */
    public void retry(boolean manual) {
        if (!isFinished || error == null) {
            throw new IllegalStateException("Only a failed task can be retried, task=" + this);
        }
        error = null;
        isFinished = false;
        isRunning = true;
        doRetry(manual);
    }

    /**
     * Whether this task counts toward its parent's progress; true unless a caller turns it off.
     */
    private boolean progressable = true;

    public void setProgressable(boolean value) {
        progressable = value;
    }

    public boolean isProgressable() {
        return progressable;
    }

    /**
     * Reports progress: units done out of totalUnits (0 when the amount is not known).
     */
    public void progress(float units, int totalUnits) {
        this.units = units;
        this.totalUnits = totalUnits;
        onProgressSignal.dispatch(new TaskEvent("progress", this));
    }

    public void dispose() {
        if (isDisposed) return;
        isDisposed = true;
        onStartSignal.clear();
        onProgressSignal.clear();
        onLabelChangeSignal.clear();
        onFinishSignal.clear();
        onFinishCallback = null;
        doDispose();
    }

    /**
     * Called off the task's thread, the finish is handed over to that thread.
     */
    private void finish() {
        if (isFinished) return;
        ThreadController controller = threadController;
        if (controller != null && !controller.isCurrentThread()) {
            controller.post(this::finish);
            return;
        }
        isFinished = true;
        isRunning = false;
        TaskEvent e = new TaskEvent("finish", this);
        doFinish(e);
        FinishCallback callback = onFinishCallback;
        if (callback != null) {
            callback.onFinish(e);
        }
        onFinishSignal.dispatch(e);
        Task2 parent = this.parent;
        if (parent instanceof TaskBase) {
            ((TaskBase) parent).childFinished(this);
        }
    }

    protected void doStart() {
    }

    protected void doCancel() {
    }

    protected void doFinish(TaskEvent e) {
    }

    protected void doRetry(boolean manual) {
    }

    protected void doDispose() {
    }

    public final boolean isStarted() {
        return isStarted;
    }

    public final boolean isRunning() {
        return isRunning;
    }

    public final boolean isFinished() {
        return isFinished;
    }

    /**
     * Calls back with this task once it has finished, at once when it has already.
     */
    public void runWhenFinished(kotlin.jvm.functions.Function1<? super Task2, kotlin.Unit> callback) {
        if (isFinished) {
            callback.invoke(this);
            return;
        }
        onFinishSignal.addOnce(e -> callback.invoke(this));
    }

    /**
     * A task that is not cancellable ignores cancel().
     */
    public void setCancellable(boolean value) {
        isCancellable = value;
    }

    public final boolean isCancelled() {
        return isCancelled;
    }

    public final boolean isSuccess() {
        return isFinished && !isCancelled && error == null;
    }

    public final boolean isDisposed() {
        return isDisposed;
    }

    public RsError getError() {
        return error;
    }

    public void setError(RsError error) {
        this.error = error;
    }

    public ThreadController getThreadController() {
        return threadController;
    }

    public void setThreadController(ThreadController threadController) {
        this.threadController = threadController;
    }

    public String getName() {
        return name;
    }

    public boolean hasName() {
        return name != null;
    }

    public void setDebugName(String name) {
        this.name = name;
    }

    public Exception getConstructionStack() {
        return constructionStack;
    }

    /**
     * A task started on behalf of another one reports where that one was created.
     */
    public void setParentStack(Exception stack) {
        constructionStack = stack;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
        onLabelChangeSignal.dispatch(new TaskEvent("labelChange", this));
    }

    public float getUnits() {
        return units;
    }

    public int getTotalUnits() {
        return totalUnits;
    }

    public boolean isUserCanRetryAfterError() {
        return userCanRetryAfterError;
    }

    public void setUserCanRetryAfterError(boolean value) {
        userCanRetryAfterError = value;
    }

    @Override
    public String toString() {
        return name != null ? name : super.toString();
    }
}
