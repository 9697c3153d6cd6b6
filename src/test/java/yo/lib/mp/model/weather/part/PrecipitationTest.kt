/*
 * Checks Precipitation.resolveDensity against precipitation JSON. No data gives 0 and heavier rain
 * gives more. An unknown or missing intensity gives the same as regular, and snow differs from
 * rain at the same intensity.
 */
package yo.lib.mp.model.weather.part

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PrecipitationTest {
    /**
     * Reads the JSON into a new Precipitation, or passes null when no JSON is given, and returns
     * the resolved density.
     */
    private fun density(json: String?): Float {
        val p = Precipitation()
        p.reflectJson(json?.let { Json.parseToJsonElement(it).jsonObject })
        return p.resolveDensity()
    }

    @Test
    fun densityFollowsTheModeAndTheIntensityAndAnUnknownIntensityCountsAsRegular() {
        assertEquals(0f, density(null))
        assertEquals(0f, density("{}"))
        val light = density("""{"mode":"rain","intensity":"light"}""")
        val heavy = density("""{"mode":"rain","intensity":"heavy"}""")
        assertTrue(light > 0f && light < heavy)
        assertEquals(density("""{"mode":"rain","intensity":"regular"}"""), density("""{"mode":"rain","intensity":"torrential"}"""))
        assertEquals(density("""{"mode":"rain"}"""), density("""{"mode":"rain","intensity":"regular"}"""))
        assertTrue(density("""{"mode":"snow","intensity":"light"}""") != light)
    }
}
