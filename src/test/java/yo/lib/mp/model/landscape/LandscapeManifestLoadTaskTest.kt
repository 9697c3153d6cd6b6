/*
 * Runs a manifest load task for one photo landscape against the landscape server that start()
 * brings up and stop() shuts down, so every test gets its own server and root domain.
 */
package yo.lib.mp.model.landscape

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.LandscapeStubServer
import testutil.runToFinish

@RunWith(RobolectricTestRunner::class)
class LandscapeManifestLoadTaskTest {
    private lateinit var server: LandscapeStubServer

    @Before
    fun start() {
        server = startLandscapeServer()
    }

    @After
    fun stop() {
        stopLandscapeServer(server)
    }

    @Test
    fun photoLandscapeManifestIsDownloadedIntoTheCacheAndRead() {
        val id = LandscapeServer.resolvePhotoLandscapeId("2469")
        val task = LandscapeManifestLoadTask(id)
        runToFinish(task)
        assertTrue(task.isSuccess)
        // The task ran to the end with a fresh download, so the manifest must now be held in the
        // collection under the cache path the server resolves for the same short id.
        assertTrue(task.wasDownloaded)
        val info = checkNotNull(LandscapeInfoCollection.get(id))
        assertEquals("Alpine meadow", info.manifest.name)
        assertEquals(LandscapeServer.resolveCachePath("2469"), info.localPath)
        assertTrue(info.serverVersionCheckTimestamp > 0)
    }
}
