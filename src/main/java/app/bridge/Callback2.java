/*
 * Declares a single no-argument callback, the type that Dispatcher.post accepts.
 */
package app.bridge;

public interface Callback2 {
    void run();
}
