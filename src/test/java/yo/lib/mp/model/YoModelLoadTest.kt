/*
 * Loads YoModel and checks what the load leaves behind: loaded options with the install version,
 * the landscape catalogue with the village manifest, a home location, an android server name, and
 * client params on landscape requests. Readiness is awaited by idling the main looper in 10 ms
 * steps for up to ten seconds. start is called only after these checks, and the global landscape
 * then resolves to the village.
 */
package yo.lib.mp.model

import android.os.Looper
import config.FeatureFlags
import core.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testutil.registerMainThread
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.server.YoServer

@RunWith(RobolectricTestRunner::class)
class YoModelLoadTest {
    @Before
    fun attach() {
        AppContext.attach(RuntimeEnvironment.getApplication())
        registerMainThread()
    }

    @Test
    fun modelLoadsAtStart() {
        var ready = false
        YoModel.buildAsyncAccess().whenReady { ready = true }
        val deadline = System.currentTimeMillis() + 10000
        // Each pass runs pending main-looper work and sleeps 10 ms. The deadline stops a load that
        // never finishes from hanging the test.
        while (!ready && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(ready)
        // ready alone is not taken as success: the load task must also have succeeded.
        assertTrue(YoModel.loadTask.isSuccess)

        // options were read, then the first launch was recorded in them
        assertTrue(YoModel.options.isLoaded())
        assertEquals(FeatureFlags.getVersion(), GeneralOptions.installVersion)
        // the native landscapes are in the catalogue, with their manifests
        assertTrue(LandscapeInfoCollection.isInitialized())
        assertTrue(checkNotNull(LandscapeInfoCollection.get("com.yowindow.village")).hasManifest)
        // a home location is known
        assertNotNull(YoModel.locationManager.resolveHomeId())
        // the servers are set up, and landscape requests carry the client
        assertTrue(YoServer.getServerName().startsWith("android"))
        assertTrue(LandscapeServer.addBaseParams("http://x/a").startsWith("http://x/a?client=android&build="))

        YoModel.start()
        // After start, the "#global" choice resolves to the village id.
        assertEquals("com.yowindow.village", YoModel.landscapeManager.resolveLandscapeId("#global"))
    }
}
