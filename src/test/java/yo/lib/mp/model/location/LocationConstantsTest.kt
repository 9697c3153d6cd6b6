/*
 * Checks rules that depend on a place's country: which days count as the weekend and which places
 * count as Cis. It then checks which country ids pass the two radar checks, and how a season id
 * maps from one climate to another.
 */
package yo.lib.mp.model.location

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import time.TimeUtils
import yo.lib.mp.model.location.climate.ClimateUtil
import yo.lib.mp.model.location.climate.SeasonMap

@RunWith(RobolectricTestRunner::class)
class LocationConstantsTest {
    @Test
    fun weekendAndCisFollowTheCountryOfThePlace() {
        // Each place is parsed from a server object carrying its own country code.
        val berlin = LocationInfo.parseJsonString("""{"server":{"id":"2950159","name":"Berlin","country_code":"DE","ids":"2921044/2950157/2950159"}}""")
        val cairo = LocationInfo.parseJsonString("""{"server":{"id":"360630","name":"Cairo","country_code":"EG"}}""")
        val moscow = LocationInfo.parseJsonString("""{"server":{"id":"524901","name":"Moscow","country_code":"RU"}}""")
        // Friday 2026-12-11 and Sunday 2026-12-13, 15:00 local
        val friday = TimeUtils.parseTime("2026-12-11T15:00:00")
        val sunday = TimeUtils.parseTime("2026-12-13T15:00:00")
        // Berlin's weekend includes Sunday but not Friday, while Cairo's includes Friday but not
        // Sunday.
        assertFalse(berlin.isWeekend(friday))
        assertTrue(berlin.isWeekend(sunday))
        assertTrue(cairo.isWeekend(friday))
        assertFalse(cairo.isWeekend(sunday))
        assertTrue(moscow.isCis)
        assertFalse(berlin.isCis)
    }

    @Test
    fun radarCountriesAndSeasonsOfTheClimates() {
        // The Japan id passes the wider radar check but not the European one, and the last id
        // passes neither.
        assertTrue(LocationConstants.isRallelixEuropeanRadarCountry("2921044"))
        assertFalse(LocationConstants.isRallelixEuropeanRadarCountry(LocationConstants.GEONAME_ID_JAPAN))
        assertTrue(LocationConstants.isRallelixRadarCountry(LocationConstants.GEONAME_ID_JAPAN))
        assertFalse(LocationConstants.isRallelixRadarCountry("6252001"))

        // Winter in the default climate maps to NAKED in the Mediterranean one, while summer stays
        // summer. The same climate keeps its season, and an unknown climate gives null.
        assertEquals(SeasonMap.NAKED, ClimateUtil.reflectSeasonId(ClimateUtil.DEFAULT, ClimateUtil.MEDITERRANIAN, "winter"))
        assertEquals("summer", ClimateUtil.reflectSeasonId(ClimateUtil.DEFAULT, ClimateUtil.MEDITERRANIAN, "summer"))
        assertEquals("winter", ClimateUtil.reflectSeasonId(ClimateUtil.DEFAULT, ClimateUtil.DEFAULT, "winter"))
        assertEquals(null, ClimateUtil.reflectSeasonId(ClimateUtil.DEFAULT, "tundra", "winter"))
        // Every season id has an entry in the season names map.
        SeasonMap.SEASONS.forEach { assertTrue(SeasonMap.SEASON_NAMES.containsKey(it)) }
    }
}
