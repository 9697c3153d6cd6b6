package yo.lib.mp.model

import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationInfoCollection

/**
 * The landscapes of a location that the user is told about: a landscape counts while it is new and
 * not yet notified.
 */
object LocationLandscapeUtil {
    private fun landscapesOf(locationId: String?): List<LandscapeInfo> {
        val info = LocationInfoCollection.getOrNull(locationId) ?: return emptyList()
        val landscapeId = info.landscapeId ?: return emptyList()
        val landscape = LandscapeInfoCollection.get(landscapeId) ?: return emptyList()
        return listOf(landscape)
    }

    @JvmStatic
    fun findLandscapesToNotifyAbout(locationId: String?): List<LandscapeInfo> {
        return landscapesOf(locationId).filter { it.isNew && !it.isNotified }
    }

    @JvmStatic
    fun markAllLandscapesNotified(locationId: String?) {
        for (landscape in findLandscapesToNotifyAbout(locationId)) {
            landscape.isNotified = true
            landscape.apply()
        }
    }
}
