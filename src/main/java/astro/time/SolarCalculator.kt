package astro.time

import yo.lib.mp.model.location.EarthPosition
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/**
 * The sun's place in the sky of a point on the earth at [time] (GMT ms), to a fraction of a
 * degree.
 */
class SolarCalculator {
    var time: Long = 0L

    class SunPosition {
        /**
         * Degrees above the horizon, negative below it.
         */
        @JvmField
        var altitude = 0.0

        /**
         * Degrees from north, clockwise.
         */
        @JvmField
        var azimuth = 0.0
    }

    private val position = SunPosition()

    /**
     * The returned object is reused by the next call.
     */
    fun getSunPosition(earth: EarthPosition): SunPosition {
        // days since J2000.0 (2000-01-01 12:00 UT)
        val d = time / 86400000.0 + 2440587.5 - 2451545.0
        val e = Math.toRadians(23.439 - 0.00000036 * d)
        val g = Math.toRadians(norm(357.529 + 0.98560028 * d))
        val q = norm(280.459 + 0.98564736 * d)
        val lon = Math.toRadians(norm(q + 1.915 * sin(g) + 0.020 * sin(2 * g)))
        val ra = atan2(cos(e) * sin(lon), cos(lon))
        val dec = asin(sin(e) * sin(lon))
        val lst = Math.toRadians(norm(280.46061837 + 360.98564736629 * d + earth.longitude))
        val lat = Math.toRadians(earth.latitude)
        val h = lst - ra
        position.altitude = Math.toDegrees(asin(sin(lat) * sin(dec) + cos(lat) * cos(dec) * cos(h)))
        position.azimuth = norm(Math.toDegrees(atan2(-sin(h), tan(dec) * cos(lat) - sin(lat) * cos(h))))
        return position
    }

    private fun norm(deg: Double): Double {
        val v = deg % 360.0
        return if (v < 0) v + 360.0 else v
    }
}
