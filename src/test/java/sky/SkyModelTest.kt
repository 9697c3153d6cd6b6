/*
 * Checks SkyModel's sun position and top sky colour at chosen moments. setUp builds a moment model
 * at a test place, a landscape context on a 1000x600 renderer and a sky of the same size. showAt
 * sets the moment's local time and validates the context so the sky reads the new time. tearDown
 * disposes the objects in the reverse order of their creation.
 */
package sky

import landscape2.LandscapeContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.MutablePoint
import testutil.placeLocation
import testutil.registerMainThread
import testutil.testLandscapeContext
import testutil.testRenderer
import yo.lib.mp.model.location.moment.MomentModel
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class SkyModelTest {
    private lateinit var momentModel: MomentModel
    private lateinit var context: LandscapeContext
    private lateinit var sky: SkyModel

    @Before
    fun setUp() {
        registerMainThread()
        momentModel = MomentModel(placeLocation(), "test")
        context = testLandscapeContext(momentModel, testRenderer(1000, 600))
        sky = SkyModel(context)
        sky.setSize(1000f, 600f)
    }

    @After
    fun tearDown() {
        sky.dispose()
        context.dispose()
        momentModel.dispose()
    }

    private fun showAt(isoGmt: String) {
        // The instant's epoch milliseconds are set as the moment's local time.
        momentModel.moment.setLocalTime(Instant.parse(isoGmt).toEpochMilli())
        context.applyAndValidate()
    }

    @Test
    fun theSunStandsSouthAtNoonAndBelowTheEdgeAtMidnight() {
        showAt("2026-06-21T12:00:00Z")
        val noon = sky.getSunPosition(MutablePoint())
        // Due south is the middle of the sky's width.
        assertEquals(500f, noon.x, 20f)
        // y grows downward, so the noon sun must sit more than 66 units above the bottom edge of
        // the 600-high sky.
        assertTrue("y=${noon.y}", noon.y < 600f - 66f)

        showAt("2026-06-21T23:30:00Z")
        val midnight = sky.getSunPosition(MutablePoint())
        // A y beyond 600 puts the sun under the bottom edge, out of view.
        assertTrue("y=${midnight.y}", midnight.y > 600f)
    }

    @Test
    fun theTopOfTheSkyIsBlueByDayAndDarkAtNight() {
        showAt("2026-06-21T12:00:00Z")
        val day = sky.getAlphaColor(0f)
        // For a packed 0xRRGGBB colour, the low byte is blue and bits 16 to 23 are red, so blue
        // must exceed red.
        assertTrue((day and 0xff) > (day shr 16 and 0xff))
        assertTrue(ColorUtil.brightness(day) > 0.3f)

        showAt("2026-12-21T00:00:00Z")
        assertTrue(ColorUtil.brightness(sky.getAlphaColor(0f)) < 0.1f)
    }
}
