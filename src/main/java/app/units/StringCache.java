/*
 * Holds one process-wide String-to-String HashMap and hands it out directly. HashMap is not
 * synchronized, so concurrent access needs outside locking.
 */
package app.units;

import java.util.HashMap;
import java.util.Map;

public abstract class StringCache {
    private static final Map<String, String> cache = new HashMap();

    public static final Map getCache () {
        return cache;
    }
}
