package stats

import core.Logger
import okhttp3.Response

/** Counts of the sky-mask detection (errors, waits, durations), written to the app's log. */
object StatsTracker {
    private const val TAG = "SkyMaskStats"

    @JvmStatic
    fun track(event: String) = Logger.info(TAG, event)

    @JvmStatic
    fun trackError(name: String) = Logger.info(TAG, "error: $name")

    @JvmStatic
    fun trackResponse(response: Response) = Logger.info(TAG, "response: ${response.code} ${response.request.url.encodedPath}")

    @JvmStatic
    fun trackDuration(name: String, ms: Long) = Logger.info(TAG, "duration $name: $ms ms")

    @JvmStatic
    fun trackWait(ms: Long) = Logger.info(TAG, "wait: $ms ms")
}
