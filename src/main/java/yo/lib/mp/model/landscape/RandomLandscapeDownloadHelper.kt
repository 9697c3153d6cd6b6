/*
 * Schedules the next random landscape download as one unique WorkManager job, and must be called
 * on the Clock thread. REPLACE means each call cancels any pending request under the same name and
 * restarts the delay, so only the latest delay counts.
 */
package yo.lib.mp.model.landscape

import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager

import core.AppContext
import app.bridge.BuildFlags
import core.Clock

import java.util.concurrent.TimeUnit

object RandomLandscapeDownloadHelper {
    fun scheduleNextDownload(delayMs: Long) {
        Clock.get().checkThread()
        val request = DownloadRandomLandscapeWorker.createRequestBuilder()
        if (BuildFlags.isDebug) {
            // Debug builds retry failed work with a linear 10-second backoff.
            request.setBackoffCriteria(BackoffPolicy.LINEAR, 10L, TimeUnit.SECONDS)
        }
        request.setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
        val workManager = WorkManager.getInstance(AppContext.getContext())
        workManager.beginUniqueWork("random_landscape_download", ExistingWorkPolicy.REPLACE, request.build())
            .enqueue()
    }
}
