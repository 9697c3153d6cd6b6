package geo

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Distances between places on the earth.
 */
object NearCategoryRepository {
    private const val EARTH_RADIUS_METERS = 6371000.0

    /**
     * The great-circle distance in meters between two points given in degrees.
     */
    @JvmStatic
    fun distance(latitude1: Double, longitude1: Double, latitude2: Double, longitude2: Double): Double {
        val lat1 = Math.toRadians(latitude1)
        val lat2 = Math.toRadians(latitude2)
        val dLat = lat2 - lat1
        val dLon = Math.toRadians(longitude2 - longitude1)
        val a = sin(dLat / 2) * sin(dLat / 2) + cos(lat1) * cos(lat2) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * EARTH_RADIUS_METERS * asin(min(1.0, sqrt(a)))
    }
}
