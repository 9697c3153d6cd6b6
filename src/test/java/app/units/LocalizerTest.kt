/*
 * Checks that Localizer formats stored aspect values in the units of the current unit system, and
 * that it fires its changed signal when that system or one of its units changes. The current
 * system is shared global state. Each test switches it, and tearDown puts it back to "us".
 */
package app.units

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.event.EventListener

@RunWith(RobolectricTestRunner::class)
class LocalizerTest {
    @After
    fun tearDown() {
        // Resets the shared current system after every test, whether the test passed or not.
        Localizer.setCurrent("us")
    }

    @Test
    fun formatsStoredValuesInTheUnitsOfTheCurrentSystem() {
        Localizer.setCurrent("metric")
        // Temperatures are rounded to whole degrees and a positive one gets an explicit plus sign:
        // 20.4 shows as +20 and -5.6 as -6.
        assertEquals("+20°C", Localizer.formatAspectValue("temperature", 20.4f))
        assertEquals("-6°C", Localizer.formatAspectValue("temperature", -5.6f))
        // a value that rounds to zero has no sign
        assertEquals("0°C", Localizer.formatAspectValue("temperature", -0.4f))
        // A stored wind speed of 10 shows as 36 km/h, the factor 3.6 between metres per second and
        // kilometres per hour.
        assertEquals("36 km/h", Localizer.formatAspectValue("wind_speed", 10f))
        assertEquals("1013 hPa", Localizer.formatAspectValue("pressure", 1013.25f))

        Localizer.setCurrent("us")
        // In the us system 20 °C shows as 68°F with no plus sign. With the third argument false,
        // the unit symbol is left out.
        assertEquals("68°F", Localizer.formatAspectValue("temperature", 20f))
        assertEquals("68", Localizer.formatAspectValue("temperature", 20f, false))
        // inches get two decimals and no space, "mm" converts as pressure and as length alike
        assertEquals("29.92\"", Localizer.formatAspectValue("pressure", 1013.25f))
        // 2.54 mm of rain rate is 0.10 inches, and 1609.344 metres is exactly one mile.
        assertEquals("0.10\"", Localizer.formatAspectValue("rain_rate", 2.54f))
        assertEquals("1 mi", Localizer.formatAspectValue("distance", 1609.344f))
        // an explicit unit wins over the system's
        assertEquals("-4°C", Localizer.formatAspectValue("temperature", -4f, true, "c"))
        // A NaN value formats as a question mark.
        assertEquals("?", Localizer.formatAspectValue("temperature", Float.NaN))
    }

    @Test
    fun changingAUnitOfTheCurrentSystemNotifies() {
        var count = 0
        val listener = object : EventListener<Any?> {
            override fun onEvent(e: Any?) {
                count++
            }
        }
        Localizer.changed.add(listener)
        try {
            // Switching to another system fires changed once.
            val custom = Localizer.setCurrent("custom")!!
            assertEquals(1, count)
            // Changing a unit of the current system fires again, and the new unit applies at once:
            // 10 °C shows as 50°F.
            custom.setUnit("temperature", "f")
            assertEquals(2, count)
            assertEquals("50°F", Localizer.formatAspectValue("temperature", 10f))
            // same unit again: no change, no event; another system's change is not heard
            custom.setUnit("temperature", "f")
            Localizer.getById("uk")!!.setUnit("wind_speed", "kph")
            assertEquals(2, count)
            // An unknown system id gives null.
            assertEquals(null, Localizer.setCurrent("nowhere"))
            custom.setUnit("temperature", "c")
        } finally {
            // Removed in finally so the shared signal does not keep the counting listener after
            // this test, even if an assertion failed.
            Localizer.changed.remove(listener)
        }
    }
}
