/*
 * Records each download attempt, broadcasts it on downloadEvent, and rejects a URL requested too
 * often within a sliding one-minute window. enqueue must run on the controller's thread, since the
 * record list is unsynchronized shared state appended in call order.
 */
package app.config

import app.bridge.ErrorReporter
import log.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.ThreadManager
import util.TextBreaker
import time.TimeUtils

object DownloadThrottle {
    private val recentRequests: MutableList<DownloadRecord> = ArrayList()
    @JvmStatic
    val downloadEvent = Signal<Event>()

    @JvmStatic
    fun enqueue(inUrl: String, error: Exception?, label: String?, skipped: Boolean) {
        ThreadManager.getController().checkThread()
        val record = DownloadRecord(TextBreaker.normalizeUrl(inUrl))
        val t = TimeUtils.now()
        record.timestamp = t
        record.skipped = skipped
        record.label = label
        record.error = error
        downloadEvent.dispatch(record)

        // remove old or future records
        var i = 0
        // Drops head records older than 60000 ms or timestamped in the future, stopping at the
        // first one inside the window; at t=100000 a record from 30000 (dt 70000) goes, while one
        // from 50000 stays.
        while (i < 1000) {
            val oldest = if (recentRequests.size == 0) null else recentRequests[0]
            if (oldest == null) break
            val dt = t - oldest.timestamp
            if (dt <= 60000 && dt >= 0) {
                break
            }
            recentRequests.removeAt(0)
            i++
        }
        if (i == 1000) {
            ErrorReporter.Debug.report(IllegalStateException("Too many iterations"))
        }

        // Counts earlier non-skipped records for the same normalized URL. With 11 already present
        // the 12th throws after downloadEvent has fired, and the rejected record is not kept.
        // Skipped records are stored but never counted.
        if (!skipped) {
            var pileCount = 0
            for (a in recentRequests) {
                if (a.skipped) continue
                if (a.url == record.url) pileCount++
            }
            if (pileCount > 10) {
                ErrorReporter.Debug.setExtra("url", record.url)
                ErrorReporter.Debug.setExtra("stack", record.error?.let { Log2.getStackTrace(it) })
                throw IllegalStateException("more than 10 requests per minute")
            }
        }
        recentRequests.add(record)
    }


    class DownloadRecord(val url: String): Event("download") {
        var timestamp:Long = 0
        var skipped = false
        var error: Exception? = null
        var label: String? = null
    }
}
