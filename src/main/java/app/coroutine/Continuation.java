/*
 * Callback contract that exposes a ContinuationContext and receives a result through
 * resumeWith(Object).
 */
package app.coroutine;

public interface Continuation {
    ContinuationContext getContext();

    void resumeWith(Object result);
}
