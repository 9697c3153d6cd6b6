package rs.lib.mp.thread;

import app.bridge.Callback2;

import timer.ThreadLoop;

import callback.Action;

import rs.lib.mp.event.Signal;

/**
 * Owns one thread's task queue: posting, delaying, cancelling and pausing work, and checking the
 * calling thread.
 */
public interface ThreadController {
    /**
     * Expected to fail when called off the owning thread.
     */
    void checkThread();

    void scheduleDelayed(Action task, long durationMs);

    void post(Action task);

    void addIdleCallback(Callback2 callback);

    void dispose();

    Signal getEventDispatcher();

    void remove(Action task);

    ThreadEventListener getEventListener();

    ThreadLoop getRunner();

    void setPaused(boolean paused);

    boolean isPaused();

    void cancel(Action task);

    void processQueue();

    boolean isProcessing();

    ThreadLoop getLoop();
}
