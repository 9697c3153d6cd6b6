/*
 * Lists the three policies for a full channel buffer; Channel.create builds a BufferedChannel for
 * SUSPEND and a ConflatedChannel for the two drop policies.
 */
package coroutines.channels;

import enums.EnumEntries;
import enums.EnumEntriesFactory;

public enum BufferOverflow {
    SUSPEND,
    DROP_OLDEST,
    DROP_LATEST;

    /**
     * Built once from values(), so its order follows the declaration order above.
     */
    private static final EnumEntries lookup = EnumEntriesFactory.create(values());
}
