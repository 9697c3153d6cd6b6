package stations

import yo.lib.mp.model.location.StationInfo

/**
 * How a weather station is named on screen: its name, with the distance from the place when known.
 */
object StationUtils {
    /** The station's name (its id when the server gave none). */
    @JvmStatic
    fun getStationName(station: StationInfo): String = station.name

    /** The name as a list row shows it: with the station id when the name differs from it. */
    @JvmStatic
    fun displayName(station: StationInfo): String {
        val name = getStationName(station)
        return if (name == station.id) name else "$name (${station.id})"
    }

    /** The name and the distance from the place, e.g. "Heathrow (EGLL), 12 km". */
    @JvmStatic
    fun format(station: StationInfo): CharSequence {
        val distance = station.distanceKm
        if (distance.isNaN()) return displayName(station)
        return displayName(station) + ", " + Math.round(distance) + " km"
    }
}
