/*
 * Lists the three coroutine marker states, with an entries list built once from values().
 */
package app.coroutines;

import enums.EnumEntries;
import enums.EnumEntriesFactory;

public enum CoroutineSingletons2 {
    COROUTINE_SUSPENDED,
    UNDECIDED,
    RESUMED;

    private static final EnumEntries entries = EnumEntriesFactory.of(values());
}
