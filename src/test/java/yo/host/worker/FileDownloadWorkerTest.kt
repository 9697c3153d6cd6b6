/*
 * Runs one FileDownloadWorker request against a local landscape server. The request, built from a
 * photo URL and a target directory, is enqueued on a test WorkManager and run until finished. It
 * must succeed and leave a non-empty photo.jpg in that directory. The server is stopped in finally
 * whatever the outcome.
 */
package yo.host.worker

import androidx.work.WorkInfo
import androidx.work.impl.WorkManagerImpl
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.android.system.FileDownloadWorker
import testutil.runUntilFinished
import testutil.useTestWorkManager
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.startLandscapeServer
import yo.lib.mp.model.landscape.stopLandscapeServer

@RunWith(RobolectricTestRunner::class)
class FileDownloadWorkerTest {
    @After
    fun dropWorkManager() {
        WorkManagerImpl.setDelegate(null)
    }

    @Test
    fun theJobSavesTheFileFromTheServerInTheGivenDirectory() {
        val server = startLandscapeServer()
        try {
            val app = RuntimeEnvironment.getApplication()
            val workManager = useTestWorkManager(app)
            val dir = File(app.cacheDir, "file-download-test")
            // The test expects the file under the name in the URL, photo.jpg, inside dir.
            val request = FileDownloadWorker.createRequest(LandscapeServer.resolvePhotoFileUrl("634", "photo.jpg"), dir).build()
            workManager.enqueue(request)

            assertEquals(WorkInfo.State.SUCCEEDED, workManager.runUntilFinished(request.id))
            assertTrue(File(dir, "photo.jpg").length() > 0)
        } finally {
            stopLandscapeServer(server)
        }
    }
}
