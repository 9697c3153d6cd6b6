/*
 * Runs the random landscape download against a local landscape server with a test WorkManager.
 * Once the model has loaded and the random controller has a next id that differs from the current
 * one, the test waits for that landscape's photo and mask in its cache directory. It then checks
 * that the unique job ended in success. The server is stopped in finally, so a failed check still
 * frees it.
 */
package yo.host.worker

import androidx.work.WorkInfo
import androidx.work.impl.WorkManagerImpl
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testutil.runMainUntil
import testutil.useTestWorkManager
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.RandomLandscapeDownloadHelper
import yo.lib.mp.model.landscape.startLandscapeServer
import yo.lib.mp.model.landscape.stopLandscapeServer

@RunWith(RobolectricTestRunner::class)
class DownloadRandomLandscapeWorkerTest {
    @After
    fun dropWorkManager() {
        WorkManagerImpl.setDelegate(null)
    }

    @Test
    fun theJobPicksTheNextLandscapeOnTheServerAndDownloadsItsFiles() {
        val server = startLandscapeServer()
        try {
            val app = RuntimeEnvironment.getApplication()
            val workManager = useTestWorkManager(app)
            RandomLandscapeDownloadHelper.scheduleNextDownload(0)

            // A lambda, so each check reads the controller that the landscape manager holds at
            // that moment.
            val random = { YoModel.landscapeManager.randomController }
            runMainUntil { YoModel.loadTask.isFinished && random().nextId != null }
            val nextId = checkNotNull(random().nextId)
            assertNotEquals(random().currentId, nextId)
            // the next landscape's photo and mask are saved by the file download jobs it enqueued
            val dir = File(LandscapeServer.resolveCachePath(LandscapeServer.getShortId(nextId)))
            runMainUntil { File(dir, "photo.jpg").exists() && File(dir, "mask.png").exists() }
            assertTrue(File(dir, "landscape.ywlj").length() > 0)
            assertTrue(File(dir, "photo.jpg").length() > 0)
            assertTrue(File(dir, "mask.png").length() > 0)
            val jobs = workManager.getWorkInfosForUniqueWork("random_landscape_download").get()
            // The wait ends at once if no unique job was listed; otherwise it polls the first
            // job's state by id until the job is finished.
            runMainUntil { jobs.isEmpty() || workManager.getWorkInfoById(jobs[0].id).get().state.isFinished }
            assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(jobs[0].id).get().state)
        } finally {
            stopLandscapeServer(server)
        }
    }
}
