/*
 * Checks the sky colours and fog that a landscape context derives from a moment at a fixed place.
 * setUp builds a fresh location, moment model and context for each test. Each test sets the time,
 * optionally with a weather JSON, and reads the context's skyColors and fog. tearDown disposes the
 * context before the moment model.
 */
package landscape2

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.color.ColorUtil
import testutil.placeLocation
import testutil.registerMainThread
import testutil.showMoment
import testutil.testLandscapeContext
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class SkyColorsTest {
    private lateinit var location: Location
    private lateinit var momentModel: MomentModel
    private lateinit var context: LandscapeContext

    @Before
    fun setUp() {
        registerMainThread()
        // Greenwich: time zone 0, so local time is GMT.
        location = placeLocation()
        momentModel = MomentModel(location, "test")
        context = testLandscapeContext(momentModel)
    }

    @After
    fun tearDown() {
        context.dispose()
        momentModel.dispose()
    }

    private fun showAt(isoGmt: String, weather: String?) = showMoment(context, isoGmt, weather)

    @Test
    fun noonIsBrightAndNightIsDark() {
        // apply follows setLocalTime before the sun is read, so the astro state reflects the new
        // time.
        momentModel.moment.setLocalTime(Instant.parse("2026-06-21T12:00:00Z").toEpochMilli())
        momentModel.apply()
        val sun = momentModel.astro.getSunMoonState().sun
        // At Greenwich on the June solstice, the noon sun stands about 62 degrees up and close to
        // due south, within these tolerances.
        assertEquals(62.0, sun.elevation, 1.5)
        assertEquals(180.0, sun.azimuth, 5.0)
        // A clear noon sky comes out as pure white, 0xffffff.
        assertEquals(0xffffff, context.skyColors.getColor())
        assertFalse(context.skyColors.isDark())

        // Midnight at the December solstice is deep night, so the sky must be dark and below a
        // quarter of full brightness.
        momentModel.moment.setLocalTime(Instant.parse("2026-12-21T00:00:00Z").toEpochMilli())
        momentModel.apply()
        assertTrue(momentModel.isNight)
        assertTrue(context.skyColors.isDark())
        assertTrue(ColorUtil.brightness(context.skyColors.getColor()) < 0.25f)
    }

    @Test
    fun rainDarkensTheNoonSkyMoreThanSnow() {
        showAt("2026-06-21T12:00:00Z", null)
        val clear = ColorUtil.brightness(context.skyColors.getColor())
        // Both weathers use the same overcast clouds, so only the precipitation mode differs
        // between the rain and snow readings.
        showAt("2026-06-21T12:00:00Z", """{"sky":{"clouds":{"value":"overcast"},"precipitation":{"mode":"rain"}}}""")
        val rain = ColorUtil.brightness(context.skyColors.getColor())
        showAt("2026-06-21T12:00:00Z", """{"sky":{"clouds":{"value":"overcast"},"precipitation":{"mode":"snow"}}}""")
        val snow = ColorUtil.brightness(context.skyColors.getColor())
        assertTrue("rain=$rain snow=$snow clear=$clear", rain < snow)
        assertTrue(snow < clear)
    }

    @Test
    fun fogThickensAsVisibilityFalls() {
        showAt("2026-06-21T12:00:00Z", """{"visibility":{"value":"20000"}}""")
        val clearAir = context.fog.getDensity()
        showAt("2026-06-21T12:00:00Z", """{"visibility":{"value":"500"}}""")
        val fog = context.fog.getDensity()
        // Cutting visibility from 20000 to 500, a 40-fold drop, multiplies the fog density by 40,
        // so density goes as the inverse of visibility.
        assertEquals(40f, fog / clearAir, 0.01f)
        // At the visibility distance itself the fog amount is almost total, above 0.97.
        assertTrue(context.fog.computeFogAmount(500f) > 0.97f)
    }
}
