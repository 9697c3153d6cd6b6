/*
 * Builds a capabilities document from three synthetic time sets. It checks which timestamps
 * RadarFrameBuilder picks for the regional radar and for the general forecast, and which frame it
 * marks as now.
 */
package app.radar

import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Test
import yo.lib.mp.model.radar.CapabilitiesData

class RadarFrameBuilderTest {
    private val start = LocalDateTime.of(2026, 12, 15, 6, 0)

    /** A data set's times, every [step] minutes from [from] minutes after six o'clock. */
    private fun set(key: String, from: Long, count: Int, step: Long, current: Int): String {
        // Each time is a local date-time with seconds appended. For example, from 120 with step 15
        // the first time is 08:00:00.
        val times = (0 until count).joinToString(",") { "\"" + start.plusMinutes(from + it * step) + ":00\"" }
        return "{\"key\":\"$key\",\"id\":1,\"times\":{\"available\":[$times],\"current\":$current}}"
    }

    /**
     * radar-eu runs from 06:00 to 08:00 every 10 minutes, with current at 08:00. The 15-minute
     * forecast starts at 08:00 and spans 24 hours. The hourly forecast covers 06:00 to 15:00, with
     * current at 11:00.
     */
    private val capabilities = CapabilitiesData.parse("{\"images\":[" +
        set("radar-eu", 0, 13, 10, 12) + "," +
        set("precip-forecast-15min", 120, 97, 15, 0) + "," +
        set("precip-forecast", 0, 10, 60, 5) + "]}")

    /**
     * Offsets in minutes from the first frame.
     */
    private fun minutes(frames: List<RadarFrame>) = frames.map { (it.getTimestamp() - frames[0].getTimestamp()) / 60000 }

    @Test
    fun aRegionalRadarShowsHalfHoursBeforeNowThenTheForecastHourlyThenEveryTwoHours() {
        val frames = checkNotNull(RadarFrameBuilder.getFrames(RadarApi.RALLELIX_EU_RADAR, capabilities))
        val hourly = (3L..14L).map { it * 60 }
        // Now is 120 minutes in, at index 4. The forecast then runs hourly from 3 to 14 hours, and
        // every two hours up to 1320 minutes.
        assertEquals(listOf(0L, 30, 60, 90, 120) + hourly + listOf(960L, 1080, 1200, 1320), minutes(frames))
        assertEquals(listOf(4), frames.indices.filter { frames[it].isNow })
    }

    @Test
    fun elsewhereTheForecastShowsTwoHoursBeforeNowAndFourAfter() {
        val frames = checkNotNull(RadarFrameBuilder.getFrames(RadarApi.RALLELIX_PRECIP_FORECAST, capabilities))
        // Now is 11:00, two hours after the first frame at 09:00, and the last frame is at 15:00.
        assertEquals((0L..6L).map { it * 60 }, minutes(frames))
        assertEquals(listOf(2), frames.indices.filter { frames[it].isNow })
    }
}
