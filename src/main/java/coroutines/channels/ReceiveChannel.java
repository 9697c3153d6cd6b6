/*
 * Declares the receive side, which takes a Continuation to resume with the received element.
 */
package coroutines.channels;

import app.coroutine.Continuation;

public interface ReceiveChannel {
    Object receive(Continuation continuation);
}
