/*
 * Checks the landscape catalogue: LandscapeServer's photo-id helpers, the guards in
 * LandscapeInfoCollection, how LandscapeRepository stores user state and the random landscape's
 * next id, and how LandscapeManager resolves a landscape choice. The app context and
 * AppInitializer are set up before each test. loadedRepository makes a new repository and runs its
 * load to the end, so calling it again reloads the collection from the database. The tests rely on
 * that to tell stored state from state held only in memory.
 */
package yo.lib.mp.model.landscape

import android.os.Looper
import app.bridge.BuildFlags
import core.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import rs.lib.mp.json.JsonUtils
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import system.AppInitializer
import testutil.registerMainThread
import testutil.runToFinish
import yo.lib.mp.model.LandscapeManager
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class LandscapeCatalogueTest {
    @Before
    fun attach() {
        AppContext.attach(RuntimeEnvironment.getApplication())
        AppInitializer.initialize(RuntimeEnvironment.getApplication())
        registerMainThread()
    }

    private fun loadedRepository(): LandscapeRepository {
        val repo = LandscapeRepository()
        runToFinish(repo.loadTask)
        return repo
    }

    @Test
    fun photoLandscapeIdsAndShortIds() {
        val id = LandscapeServer.resolvePhotoLandscapeId("634")
        // The photo id is built on the landscape host under YoModel.rootDomain, and parseShortId
        // takes it back to "634".
        assertEquals("http://landscape.${YoModel.rootDomain}/l/634", id)
        assertTrue(LandscapeInfo.isRemote(id))
        assertEquals("634", LandscapeServer.parseShortId(id))
        // a short id, and a native id, stay as they are
        assertEquals("634", LandscapeServer.getShortId("634"))
        assertEquals("com.yowindow.village", LandscapeServer.parseShortId("com.yowindow.village"))
        // The cache path for a short id ends in landscapes followed by that id.
        assertTrue(LandscapeServer.resolveCachePath("634").endsWith("/landscapes/634"))
    }

    @Test
    fun collectionRejectsTempAndDuplicateIds() {
        loadedRepository()
        try {
            // A "#temp" id is refused with IllegalStateException.
            LandscapeInfoCollection.put(LandscapeInfo("#temp"))
            fail("#temp stored")
        } catch (e: IllegalStateException) {
        }
        // Debug is switched on only for the duplicate put and off again in finally, so the flag
        // does not carry into other tests.
        BuildFlags.debug = true
        try {
            LandscapeInfoCollection.put(LandscapeInfo("com.yowindow.village"))
            fail("duplicate stored")
        } catch (e: RuntimeException) {
        } finally {
            BuildFlags.debug = false
        }
    }

    @Test
    fun userStateOfALandscapeSurvivesAReloadUntilRemoved() {
        val repo = loadedRepository()
        repo.start()
        val id = LandscapeInfo.buildLandscapeIdForLocalAbsolutePath("/sdcard/my")
        val info = LandscapeInfo(id)
        LandscapeInfoCollection.put(info)
        // The main looper is idled after the put and after apply, so work they posted runs before
        // the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
        info.openCounter = 3
        // Orientation 2 gets a transform scaled by 2. Orientation 1 is left without one, which
        // must also hold after the reload.
        info.getOrientationInfo(2).transform = LandscapeTransform().apply { scale = 2f }
        info.apply()
        shadowOf(Looper.getMainLooper()).idle()

        // taken out of memory only, then loaded again from the database
        LandscapeInfoCollection.remove(id)
        loadedRepository()
        val restored = checkNotNull(LandscapeInfoCollection.get(id))
        assertEquals(3, restored.openCounter)
        assertEquals(2f, checkNotNull(restored.getOrientationInfo(2).transform).scale)
        assertNull(restored.getOrientationInfo(1).transform)

        // removeLandscape also removes the stored state, so after a reload the id is gone.
        repo.removeLandscape(id)
        assertFalse(LandscapeInfoCollection.has(id))
        loadedRepository()
        assertNull(LandscapeInfoCollection.get(id))
    }

    @Test
    fun randomLandscapeStateIsSavedWithTheCatalogue() {
        // The shared repository is loaded only if its load has not started, so the test works
        // whether or not an earlier test loaded it.
        if (!YoModel.landscapeRepo.loadTask.isStarted) runToFinish(YoModel.landscapeRepo.loadTask)
        val manager = LandscapeManager()
        manager.start()
        val next = LandscapeServer.resolvePhotoLandscapeId("2544")
        // onNextReady gives the random controller its next id, which a fresh repository then reads
        // back from storage.
        manager.randomController.onNextReady(next)

        val stored = loadedRepository().optionsJson
        assertEquals(next, JsonUtils.getString(JsonUtils.getJsonObject(stored, "next"), "id"))
        // The stored options also hold the global landscape, which is the default because this
        // manager never changed it.
        assertEquals(LandscapeManager.DEFAULT_LANDSCAPE_ID, JsonUtils.getString(stored, "global"))
    }

    @Test
    fun locationLandscapeChoicesResolve() {
        val manager = LandscapeManager()
        // A null choice resolves to the default landscape.
        assertEquals(LandscapeManager.DEFAULT_LANDSCAPE_ID, manager.resolveLandscapeId(null))
        manager.globalLandscapeId = "com.yowindow.town"
        assertEquals("com.yowindow.town", manager.resolveLandscapeId("#global"))
        assertEquals(manager.randomController.currentId, manager.resolveLandscapeId("#random"))
        assertEquals("com.yowindow.ocean", manager.resolveLandscapeId("com.yowindow.ocean"))
        try {
            // Setting the global landscape to "#global" itself must throw IllegalStateException.
            manager.globalLandscapeId = "#global"
            fail("#global as the global landscape")
        } catch (e: IllegalStateException) {
        }
    }
}
