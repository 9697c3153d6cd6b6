/*
 * Runs DownloadGeoLocationInfoWorker under a test WorkManager installed after ProgramStart, waits
 * on the main thread until the unique work is finished, and then reads the result from YoModel's
 * location manager. The delegate is reset after each test so the test WorkManager does not carry
 * over into other tests.
 */
package yo.activity

import androidx.work.WorkInfo
import androidx.work.impl.WorkManagerImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import testutil.ProgramStart
import testutil.runMainUntil
import testutil.useTestWorkManager
import yo.host.HostApplication
import yo.host.work.DownloadGeoLocationInfoWorker
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationId

/**
 * The started program's geo job: the point where the device was found is resolved into a place by
 * the location server and kept as the geo location.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class GeoLocationInfoWorkerTest {
    @After
    fun dropWorkManager() {
        WorkManagerImpl.setDelegate(null)
    }

    @Test
    fun theJobResolvesThePointIntoThePlaceItKeeps() {
        val program = ProgramStart()
        val workManager = useTestWorkManager(RuntimeEnvironment.getApplication())

        // The enqueue comes after useTestWorkManager so the job lands in the test manager;
        // single() fails if the unique name holds no job or several.
        DownloadGeoLocationInfoWorker.enqueueDownload(52.52, 13.41, 74.0, 20f, "test")
        val job = workManager.getWorkInfosForUniqueWork("download-geo-location-info").get().single()
        runMainUntil { workManager.getWorkInfoById(job.id).get().state.isFinished }
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(job.id).get().state)

        val geo = YoModel.locationManager.geoLocationInfo
        // The expected id goes through normalizeId, so it is compared in its stored form.
        assertEquals(LocationId.normalizeId("2950159"), geo.locationId)
        // The kept point is the enqueued one, within 1e-6 degrees.
        assertEquals(52.52, geo.latitude, 1e-6)
        assertEquals(13.41, geo.longitude, 1e-6)
        program.stubs.stop()
    }
}
