/*
 * Ties an object to a ThreadController and lets it be sealed. assertThread checks the caller
 * against that controller, and assertSeal throws once the object is sealed.
 */
package rs.lib.mp.thread;

import core.Clock;

public abstract class ThreadBoundObject {

    private ThreadController threadController;

    private boolean isSealed;

    public ThreadBoundObject(ThreadController threadController) {
        this.threadController = threadController;
    }

    public ThreadBoundObject() {
        // Use the current thread's controller, falling back to the main one
        ThreadController current = Clock.getCurrentThreadController();
        this.threadController = current == null ? Clock.getMainThreadController() : current;
    }

    protected final void assertSeal() {
        if (isSealed) {
            throw new IllegalStateException("sealed");
        }
    }

    /**
     * Passes without checking when there is no controller, when the object is sealed, or when the
     * calling thread has no controller. Only in the remaining case does checkThread run.
     */
    public final void assertThread() {
        if (threadController == null) return;
        if (isSealed) return;
        if (Clock.getCurrentThreadController() == null) return;
        threadController.checkThread();
    }

    public final ThreadController getThreadController() {
        return this.threadController;
    }

    /**
     * Rebinding changes which thread later assertThread calls accept.
     */
    public final void setThreadController(ThreadController threadController) {
        this.threadController = threadController;
    }

    protected void doSeal() {
    }

    /**
     * doSeal runs before the flag is set, so assertSeal still passes inside it.
     */
    public final void seal() {
        this.doSeal();
        this.isSealed = true;
    }

    public final boolean isSealed() {
        return this.isSealed;
    }
}
