package yo.lib.mp.model.location.moment

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/**
 * Low-precision positions of the sun and the moon (good to a fraction of a degree for the sun and
 * about a degree for the moon), from the GMT time and the place.
 */
object SunMoonCalculator {
    private const val RAD = Math.PI / 180.0

    fun compute(gmt: Long, latitude: Double, longitude: Double, out: SunMoonState) {
        // Days since J2000.0 (2000-01-01 12:00 UT).
        val d = gmt / 86400000.0 + 2440587.5 - 2451545.0
        val e = (23.439 - 0.00000036 * d) * RAD

        val g = norm(357.529 + 0.98560028 * d) * RAD
        val q = norm(280.459 + 0.98564736 * d)
        val sunLon = norm(q + 1.915 * sin(g) + 0.020 * sin(2 * g)) * RAD
        val sunRa = atan2(cos(e) * sin(sunLon), cos(sunLon))
        val sunDec = asin(sin(e) * sin(sunLon))

        val moonL = norm(218.316 + 13.176396 * d)
        val moonM = norm(134.963 + 13.064993 * d) * RAD
        val moonF = norm(93.272 + 13.229350 * d) * RAD
        val moonLon = norm(moonL + 6.289 * sin(moonM)) * RAD
        val moonLat = 5.128 * sin(moonF) * RAD
        val moonRa = atan2(sin(moonLon) * cos(e) - tan(moonLat) * sin(e), cos(moonLon))
        val moonDec = asin(sin(moonLat) * cos(e) + cos(moonLat) * sin(e) * sin(moonLon))

        // Local sidereal time, radians.
        val lst = norm(280.46061837 + 360.98564736629 * d + longitude) * RAD
        val lat = latitude * RAD
        toHorizon(lst - sunRa, sunDec, lat, out.sun)
        toHorizon(lst - moonRa, moonDec, lat, out.moon)
        out.moonPhase = norm((moonLon - sunLon) / RAD) / 360.0
        // The lit limb's position angle, turned by the parallactic angle into the local sky.
        val limb = atan2(cos(sunDec) * sin(sunRa - moonRa),
            sin(sunDec) * cos(moonDec) - cos(sunDec) * sin(moonDec) * cos(sunRa - moonRa))
        val moonHourAngle = lst - moonRa
        val parallactic = atan2(sin(moonHourAngle), tan(lat) * cos(moonDec) - sin(moonDec) * cos(moonHourAngle))
        out.moonAngle = norm((limb - parallactic) / RAD)
    }

    private fun toHorizon(hourAngle: Double, dec: Double, lat: Double, out: SkyPosition) {
        out.elevation = asin(sin(lat) * sin(dec) + cos(lat) * cos(dec) * cos(hourAngle)) / RAD
        out.azimuth = norm(atan2(-sin(hourAngle), tan(dec) * cos(lat) - sin(lat) * cos(hourAngle)) / RAD)
    }

    private fun norm(deg: Double): Double {
        val v = deg % 360.0
        return if (v < 0) v + 360.0 else v
    }
}
