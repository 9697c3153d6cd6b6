package rs.lib.mp.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;

import app.bridge.Callback2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import timer.ThreadLoop;

import rs.lib.mp.event.Signal;

/**
 * Owns one thread's task queue: posting, delaying, cancelling and pausing work, and checking the
 * calling thread. Built on a Handler (an Android looper thread), or by a subclass that hands work
 * to its thread itself (queueRunnable, queueLambda) and is created on that thread.
 */
public class ThreadController {
    private static Handler timerHandler;

    private final Handler handler;
    private final Thread thread;
    private final ArrayList<Callback2> queue = new ArrayList<>();
    private final HashMap<Callback2, Runnable> delayed = new HashMap<>();
    private final Signal<Object> eventDispatcher = new Signal<>();
    private final ThreadEventListener eventListener = new ThreadEventListener(this);
    private final ThreadLoop loop = new ThreadLoop(() -> {
        queueLambda(this::runQueue);
        return Unit.INSTANCE;
    });
    private volatile boolean paused;
    private volatile boolean disposed;
    private boolean processing;

    public ThreadController(Handler handler) {
        this.handler = handler;
        this.thread = handler.getLooper().getThread();
    }

    /**
     * A controller of the calling thread that queues its work by its own means (the GL thread's);
     * it becomes that thread's controller.
     */
    protected ThreadController() {
        this.handler = null;
        this.thread = Thread.currentThread();
        ThreadRegistry.register(this, thread);
    }

    protected void queueRunnable(Callback2 runnable) {
        handler.post(runnable::run);
    }

    protected void queueLambda(Function0<Unit> lambda) {
        handler.post(lambda::invoke);
    }

    public boolean isCurrentThread() {
        return Thread.currentThread() == thread;
    }

    /**
     * Expected to fail when called off the owning thread.
     */
    public void checkThread() {
        if (!isCurrentThread()) {
            throw new IllegalThreadStateException("expected thread " + thread.getName() + ", current thread " + Thread.currentThread().getName());
        }
    }

    /**
     * The action joins the queue once the delay has passed; cancel drops it before that.
     */
    public void scheduleDelayed(Callback2 task, long durationMs) {
        Runnable r = () -> {
            synchronized (delayed) {
                delayed.remove(task);
            }
            post(task);
        };
        synchronized (delayed) {
            delayed.put(task, r);
        }
        timer().postDelayed(r, durationMs);
    }

    public void post(Callback2 task) {
        if (disposed) return;
        synchronized (queue) {
            queue.add(task);
        }
        loop.wake();
    }

    /**
     * Runs the callback later on this thread, after the work already handed to it.
     */
    public void addIdleCallback(Callback2 callback) {
        queueRunnable(callback);
    }

    /**
     * Drops the queued and delayed work, refuses new work and notifies eventDispatcher.
     */
    public void dispose() {
        disposed = true;
        synchronized (queue) {
            queue.clear();
        }
        synchronized (delayed) {
            for (Runnable r : delayed.values()) {
                timer().removeCallbacks(r);
            }
            delayed.clear();
        }
        eventDispatcher.dispatch(this);
    }

    public boolean isDisposed() {
        return disposed;
    }

    public Signal getEventDispatcher() {
        return eventDispatcher;
    }

    /**
     * Takes the action out of the queue if it has not run yet.
     */
    public void remove(Callback2 task) {
        synchronized (queue) {
            queue.remove(task);
        }
    }

    public ThreadEventListener getEventListener() {
        return eventListener;
    }

    public ThreadLoop getRunner() {
        return loop;
    }

    /**
     * While paused, queued work waits; unpausing resumes it.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
        if (!paused) loop.wake();
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Cancels a delayed action and drops it from the queue.
     */
    public void cancel(Callback2 task) {
        Runnable r;
        synchronized (delayed) {
            r = delayed.remove(task);
        }
        if (r != null) timer().removeCallbacks(r);
        remove(task);
    }

    /**
     * Runs the queued actions in posting order, including those posted meanwhile, on this thread.
     */
    public void processQueue() {
        checkThread();
        if (paused || disposed) return;
        processing = true;
        while (!paused && !disposed) {
            Callback2 action;
            synchronized (queue) {
                if (queue.isEmpty()) break;
                action = queue.remove(0);
            }
            action.run();
        }
        processing = false;
    }

    public boolean isProcessing() {
        return processing;
    }

    public ThreadLoop getLoop() {
        return loop;
    }

    private Unit runQueue() {
        processQueue();
        return Unit.INSTANCE;
    }

    private Handler timer() {
        if (handler != null) return handler;
        synchronized (ThreadController.class) {
            if (timerHandler == null) timerHandler = new Handler(Looper.getMainLooper());
            return timerHandler;
        }
    }

    @Override
    public String toString() {
        return "ThreadController(thread=" + thread.getName() + ")";
    }
}
