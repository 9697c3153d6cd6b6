package yo.activity

import androidx.work.WorkInfo
import androidx.work.impl.WorkManagerImpl
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import testutil.ProgramStart
import testutil.runMainUntil
import testutil.useTestWorkManager
import time.TimeUtils
import yo.host.HostApplication
import yo.host.work.DownloadLocationInfoWorker
import yo.host.work.WeatherDownloadWorker
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationId
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.weather.WeatherManager

/**
 * The started program's background jobs for a place: its location info comes
 * first (DownloadLocationInfoWorker), then its weather (WeatherDownloadWorker), each run by
 * WorkManager against the stub servers.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class LocationAndWeatherWorkersTest {
    @After
    fun dropWorkManager() {
        WorkManagerImpl.setDelegate(null)
    }

    @Test
    fun theJobsStoreThePlacesInfoAndThenItsWeather() {
        val program = ProgramStart()
        val app = RuntimeEnvironment.getApplication()
        val workManager = useTestWorkManager(app)
        val oxford = LocationId.normalizeId("2640729")
        // the program knows the place from its bundled list; the job brings the server's info
        val bundledInfo = LocationInfoCollection.get(oxford).serverInfo

        DownloadLocationInfoWorker.enqueueDownload(oxford, "test")
        val infoJob = workManager.getWorkInfosForUniqueWork(oxford).get().single()
        runMainUntil { workManager.getWorkInfoById(infoJob.id).get().state.isFinished }
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(infoJob.id).get().state)
        val info = LocationInfoCollection.get(oxford)
        assertNotSame(bundledInfo, info.serverInfo)
        assertEquals("Oxford", info.name)

        val request = YoModel.locationManager.createWeatherRequest(oxford, "current")
        // the program fetched it with the place's info: it is made two hours old
        val record = checkNotNull(WeatherManager.getCache().getRecord(request, false))
        record.setJson(JsonObject(mapOf("downloadTime" to JsonPrimitive(TimeUtils.formatTime(TimeUtils.now() - 2 * 3600000L)))))
        assertFalse(record.isUpdated())
        // Oxford is also the built-in home while the program knows no other, and the program keeps
        // a job for its home: that one is dropped, so the job enqueued here runs now
        workManager.cancelUniqueWork(WeatherDownloadWorker.uniqueWorkName(oxford, "current")).result.get()
        WeatherDownloadWorker.enqueueWeatherDownload(oxford, "current", "test")
        runMainUntil { record.isUpdated() }
        assertTrue(record.isUpdated())
        assertTrue(checkNotNull(record.json).size > 1)
        workManager.cancelAllWork()
        program.stubs.stop()
    }
}
