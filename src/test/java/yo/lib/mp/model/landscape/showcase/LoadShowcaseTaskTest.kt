/*
 * Loads the landscape showcase from the local landscape server through a repository, checks the
 * groups it gets, and then reads the stored showcase back in a second repository. Loading and
 * reading finish on the main looper, so runUntil() drives that looper while it polls.
 */
package yo.lib.mp.model.landscape.showcase

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.LandscapeStubServer
import yo.lib.mp.model.landscape.startLandscapeServer
import yo.lib.mp.model.landscape.stopLandscapeServer

@RunWith(RobolectricTestRunner::class)
class LoadShowcaseTaskTest {
    private lateinit var server: LandscapeStubServer

    @Before
    fun start() {
        server = startLandscapeServer()
    }

    @After
    fun stop() {
        stopLandscapeServer(server)
    }

    /**
     * Idles the main looper and sleeps 10 ms between checks until the condition holds or 10
     * seconds pass, then asserts the condition, so a hang fails the test instead of blocking it.
     */
    private fun runUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    @Test
    fun showcaseLoadsFromTheServerAndIsStored() {
        val repo = LandscapeShowcaseRepository()
        repo.requestLoadShowcaseTask()
        runUntil { !repo.isShowcaseLoading() }
        val model = repo.showcaseModel
        assertTrue(model.isLoaded)
        assertEquals(listOf("Sea", "Cities", "Mountains"), model.groups.map { it.serverModel.name })
        assertEquals(listOf(634, 2544), model.groups[0].serverModel.landscapes.map { it.id })
        // groups of the first showcase are not news
        assertFalse(model.groups[0].localModel.isNew)

        // the stored showcase reads back in a new repository
        val other = LandscapeShowcaseRepository()
        // The read reports its end through a callback, and both this flag and isLoaded must be
        // true before the checks below run.
        var read = false
        other.onReadShowcaseFinished.addLambda { read = true }
        other.readShowcaseDatabase()
        runUntil { read && other.showcaseModel.isLoaded }
        assertEquals(3, other.showcaseModel.groups.size)
        assertEquals(model.versionCheckTimestamp, other.showcaseModel.versionCheckTimestamp)
    }
}
