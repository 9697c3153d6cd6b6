/*
 * Builds channels, choosing between BufferedChannel and ConflatedChannel from the requested
 * capacity and overflow policy. createWithDefaults fills in defaults chosen by flag bits, then
 * calls create.
 */
package coroutines.channels;

import functions.Function1;

public abstract class Channel {

    /**
     * Bit 1 resets capacity to 0, bit 2 the policy to SUSPEND and bit 4 the callback to null; for
     * example, flags 3 with any capacity and policy give a BufferedChannel of capacity 0.
     */
    public static Awaitable createWithDefaults(int i, BufferOverflow bufferOverflow, Function1 function1, int flags, Object ignored) {
        if ((flags & 1) != 0) {
            i = 0;
        }
        if ((flags & 2) != 0) {
            bufferOverflow = BufferOverflow.SUSPEND;
        }
        if ((flags & 4) != 0) {
            function1 = null;
        }
        return create(i, bufferOverflow, function1);
    }

    public static Awaitable create(final int capacity, final BufferOverflow onBufferOverflow, Function1 onUndeliveredElement) {
        // Cases in order: -2 gives the default-size buffer with SUSPEND, or a one-slot conflated
        // channel otherwise; -1 gives a one-slot DROP_OLDEST channel with SUSPEND, or throws;
        // other values are handled inline below.
        if (capacity != -2) {
            if (capacity != -1) {
                // Zero with SUSPEND gives a zero-capacity BufferedChannel, and with a drop policy
                // a one-slot ConflatedChannel. Integer.MAX_VALUE always gives an unbounded
                // BufferedChannel, whatever the policy. Any other capacity, such as 10, gives
                // BufferedChannel(10) with SUSPEND or ConflatedChannel(10, policy) otherwise.
                return (capacity != 0 ? (capacity != Integer.MAX_VALUE ? (onBufferOverflow == BufferOverflow.SUSPEND ? new BufferedChannel(capacity, onUndeliveredElement) : new ConflatedChannel(capacity, onBufferOverflow, onUndeliveredElement)) : new BufferedChannel(Integer.MAX_VALUE, onUndeliveredElement)) : (onBufferOverflow == BufferOverflow.SUSPEND ? new BufferedChannel(0, onUndeliveredElement) : new ConflatedChannel(1, onBufferOverflow, onUndeliveredElement)));
            } else if (onBufferOverflow == BufferOverflow.SUSPEND) {
                return new ConflatedChannel(1, BufferOverflow.DROP_OLDEST, onUndeliveredElement);
            } else {
                // Only SUSPEND, the default, is accepted with the conflated capacity -1;
                // DROP_OLDEST or DROP_LATEST land here.
                throw new IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow");
            }
        } else if (onBufferOverflow == BufferOverflow.SUSPEND) {
            return new BufferedChannel(Awaitable.defaults.getDefaultBufferSize(), onUndeliveredElement);
        } else {
            return new ConflatedChannel(1, onBufferOverflow, onUndeliveredElement);
        }
    }
}
