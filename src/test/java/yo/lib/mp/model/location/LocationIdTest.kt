/*
 * Checks how location ids are normalized to a gn: prefix, stripped of it and turned into numbers.
 */
package yo.lib.mp.model.location

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LocationIdTest {
    @Test
    fun geonameIdsTakeTheGnPrefixAndAliasesStayAsTheyAre() {
        // A bare number gains gn:, an id that already has the prefix is kept, an id starting with
        // # is left alone, and null stays null.
        assertEquals("gn:2640729", LocationId.normalizeId("2640729"))
        assertEquals("gn:2640729", LocationId.normalizeId("gn:2640729"))
        assertEquals("#home", LocationId.normalizeId("#home"))
        assertNull(LocationId.normalizeIdOrNull(null))

        // Stripping keeps whatever follows the prefix, even when nothing does.
        assertEquals("2640729", LocationId.stripGn("gn:2640729"))
        assertEquals("", LocationId.stripGn("gn:"))
        assertEquals(2640729L, LocationId.getLong("gn:2640729"))
        // not a number: the undefined value 0
        assertEquals(0L, LocationId.getLong("#home"))
    }
}
