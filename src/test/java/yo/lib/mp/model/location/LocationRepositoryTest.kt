/*
 * Checks that a first LocationManager seeds demo places, and that a second manager loading after
 * it restores the recent list, the selected place and the favorites. setUp() registers the main
 * thread and attaches the app context before any manager is made.
 */
package yo.lib.mp.model.location

import android.os.Looper
import core.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testutil.registerMainThread
import testutil.runToFinish

@RunWith(RobolectricTestRunner::class)
class LocationRepositoryTest {
    @Before
    fun setUp() {
        registerMainThread()
        AppContext.attach(RuntimeEnvironment.getApplication())
    }

    @Test
    fun demoPlacesAreSeededAndTheChoicesSurviveARestart() {
        val first = LocationManager()
        runToFinish(first.loadTask)
        // the first launch seeds the demo places, a later one restores them
        first.start()
        assertTrue(first.recentLocations.containsAll(listOf("gn:3067696", "gn:2643743")))
        // "#home" falls back to Oxford, which is always known
        assertEquals("Oxford", LocationInfoCollection.get(first.resolveHomeId()).formatTitle())

        first.selectLocation("gn:2643743")
        // Clearing the favorite first means setFavorite(true) always changes state, whatever an
        // earlier run stored.
        if (first.isFavorite("gn:2643743")) first.setFavorite("gn:2643743", false)
        first.setFavorite("gn:2643743", true)
        // The main looper is idled so any work that apply() posted runs before the second manager
        // loads.
        first.apply()
        shadowOf(Looper.getMainLooper()).idle()

        val second = LocationManager()
        runToFinish(second.loadTask)
        // The second load finds stored data, so it no longer counts as a first launch.
        assertFalse(second.repository.isFirstLaunch())
        assertEquals(first.recentLocations, second.recentLocations)
        assertEquals("gn:2643743", second.selectedId)
        assertTrue(second.isFavorite("gn:2643743"))
        assertFalse(second.isFavorite("gn:3067696"))
    }
}
