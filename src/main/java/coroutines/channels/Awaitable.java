/*
 * Combines the send and receive sides into one channel type and holds the default buffer size
 * shared by channel creation.
 */
package coroutines.channels;

import coroutines.internal.SystemProperties;

public interface Awaitable extends SendChannel, ReceiveChannel {

    ChannelDefaults defaults = ChannelDefaults.INSTANCE;

    public static final class ChannelDefaults {
        static final ChannelDefaults INSTANCE = new ChannelDefaults();
        /**
         * Read once when the class loads from the named system property, with 64 as the fallback
         * and 1 to Integer.MAX_VALUE - 1 passed as the bounds; Channel.create uses it for capacity
         * -2 with SUSPEND.
         */
        private static final int DEFAULT_BUFFER_SIZE = SystemProperties.getInt("kotlinx.coroutines.channels.defaultBuffer", 64, 1, Integer.MAX_VALUE - 1);

        private ChannelDefaults() {}

        public final int getDefaultBufferSize() {
            return DEFAULT_BUFFER_SIZE;
        }
    }
}
