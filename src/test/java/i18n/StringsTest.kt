/*
 * Checks the Strings table. Lookups go through the current locale's table and fall back to the key
 * itself, and format translates the pattern before filling in its arguments. getLocale maps
 * platform language and country pairs to the app's locale ids, and setLocale sets the
 * right-to-left flag and fires the change event only on a real change. Strings is global state, so
 * each test puts the locale back afterwards.
 */
package i18n

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StringsTest {
    @After
    fun tearDown() {
        // Resetting to English keeps one test's locale from leaking into the next test.
        Strings.setLocale("en")
    }

    @Test
    fun translatesFromTheCurrentTableElseShowsTheKey() {
        Strings.setStrings("de", JsonObject(mapOf(
            "Done" to JsonPrimitive("Fertig"),
            "Open {0}" to JsonPrimitive("{0} öffnen"),
        )))
        Strings.setLocale("de")
        assertEquals("Fertig", Strings.translate("Done"))
        assertEquals("Cancel", Strings.translate("Cancel"))
        // findTranslation returns null for a missing key, while translate shows the key instead.
        assertNull(Strings.findTranslation("Cancel"))
        // the pattern is translated first, then the arguments go in
        assertEquals("Einstellungen öffnen", Strings.format("Open {0}", "Einstellungen"))

        // a locale without a table shows the keys
        Strings.setLocale("fr")
        // get falls back to the key in the same way translate does.
        assertEquals("Done", Strings.get("Done"))
        assertEquals("Open Settings", Strings.format("Open {0}", "Settings"))
    }

    @Test
    fun localeIdsDirectionAndChangeEvent() {
        // Chinese is split by country into simplified and traditional ids, the old code iw maps to
        // he, and Portuguese keeps one id whatever the country.
        assertEquals("chs", Strings.getLocale("zh", "CN"))
        assertEquals("cht", Strings.getLocale("zh", "TW"))
        assertEquals("he", Strings.getLocale("iw", "IL"))
        assertEquals("pt", Strings.getLocale("pt", "BR"))

        val changes = ArrayList<String?>()
        val listener = EventListener<Event> { changes.add(Strings.getLocale()) }
        Strings.localeChangeEvent.add(listener)
        Strings.setLocale("ar")
        assertTrue(Strings.isRtl)
        // Setting ar a second time must not fire the event, as the list checked below shows.
        Strings.setLocale("ar")
        Strings.setLocale("de")
        assertFalse(Strings.isRtl)
        Strings.localeChangeEvent.remove(listener)
        // fired once for each change, not for setting the same locale again
        assertEquals(listOf("ar", "de"), changes)
    }
}
