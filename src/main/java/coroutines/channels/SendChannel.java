/*
 * Declares the send side, taking one element and returning a result object.
 */
package coroutines.channels;

public interface SendChannel {
    Object send(Object element);
}
