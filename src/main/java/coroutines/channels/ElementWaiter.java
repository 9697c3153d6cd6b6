/*
 * Wraps a suspended waiter so the channel code can queue it, and labels it as WaiterEB when
 * printed.
 */
package coroutines.channels;

import coroutines.SuspendedWaiter;

final class ElementWaiter {
    public final SuspendedWaiter continuation;

    public ElementWaiter(SuspendedWaiter continuation2) {
        this.continuation = continuation2;
    }

    @Override
    public String toString() {
        return "WaiterEB(" + this.continuation + ')';
    }
}
