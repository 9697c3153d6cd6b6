package yo.lib.mp.model.appdata

import time.TimeUtils

/**
 * Files downloaded into the app's data folder, with the time until which each is in use; a file
 * past that time may be cleaned away.
 */
class AppdataRepository {
    private val usageUntil = HashMap<String, Long>()

    /**
     * Marks the file as in use for the next [usageMs] milliseconds; an earlier longer mark stays.
     */
    fun markFileUsage(path: String, usageMs: Long) {
        val until = TimeUtils.now() + usageMs
        val current = usageUntil[path]
        if (current == null || current < until) usageUntil[path] = until
    }

}
