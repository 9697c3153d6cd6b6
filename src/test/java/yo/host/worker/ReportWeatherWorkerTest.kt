package yo.host.worker

import androidx.work.WorkInfo
import androidx.work.impl.WorkManagerImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testutil.runMainUntil
import testutil.startStubServers
import testutil.useTestWorkManager
import time.TimeUtils
import yo.lib.mp.model.YoModel

/**
 * Queues a weather report through ReportWeatherWorker and checks what the stub report server
 * receives. The model must be ready before the report is queued, so the test waits for the async
 * access callback. It then waits for one report and for the unique SendWeatherWorker job to
 * succeed.
 */
@RunWith(RobolectricTestRunner::class)
class ReportWeatherWorkerTest {
    @After
    fun dropWorkManager() {
        WorkManagerImpl.setDelegate(null)
    }

    @Test
    fun theQueuedReportIsPostedToTheReportServer() {
        val stubs = startStubServers()
        try {
            val app = RuntimeEnvironment.getApplication()
            val workManager = useTestWorkManager(app)
            var modelReady = false
            YoModel.buildAsyncAccess().whenReady { modelReady = true }
            // whenReady sets the flag, and the main looper runs until that happens.
            runMainUntil { modelReady }
            val seen = TimeUtils.currentUtc()
            ReportWeatherWorker.enqueue(app, WeatherData().apply {
                weather = "rain"
                utcObserved = seen
                holdFor = 3600000L
                lat = 51.51
                lon = -0.13
                altitude = 25.0
            })
            runMainUntil { stubs.reports.isNotEmpty() }

            val report = stubs.reports.single()
            assertEquals("rain", report.weather)
            // Only coordinates were given, yet the report carries a place id, London's for these
            // coordinates.
            assertEquals("2643743", report.placeId)
            // Compared in whole seconds, so differences under a second are ignored; for example,
            // 1000 ms and 1999 ms both give 1.
            assertEquals(seen / 1000, report.time / 1000)
            val job = workManager.getWorkInfosForUniqueWork("SendWeatherWorker").get().single()
            runMainUntil { workManager.getWorkInfoById(job.id).get().state.isFinished }
            assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(job.id).get().state)
        } finally {
            stubs.stop()
        }
    }
}
