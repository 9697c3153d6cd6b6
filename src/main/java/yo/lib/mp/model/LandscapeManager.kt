package yo.lib.mp.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import yo.lib.mp.model.landscape.RandomLandscapeController
import yo.lib.mp.model.location.LocationInfoCollection

/**
 * Which landscape each location shows. A location names a landscape id, "#random" for the
 * random landscape of the day, or "#global" for the landscape chosen for all locations; a
 * location without a choice shows the global one too. The manager's options (the global choice
 * and the random landscape's state) are kept with the landscape catalogue.
 */
class LandscapeManager {
    /** The landscape of "#global"; never "#global" itself. */
    var globalLandscapeId: String = DEFAULT_LANDSCAPE_ID
        set(value) {
            check(value != ID_GLOBAL) { "global landscape can't be #global" }
            if (field == value) return
            field = value
            invalidate()
        }

    val randomController = RandomLandscapeController(this)

    private var isInvalid = false
    private var isStarted = false

    fun start() {
        val json = YoModel.landscapeRepo.optionsJson
        globalLandscapeId = JsonUtils.getString(json, "global") ?: DEFAULT_LANDSCAPE_ID
        randomController.start()
        isInvalid = false
        isStarted = true
    }

    /**
     * The landscape that the location (or its city) names, null when it names none.
     */
    fun findLandscapeIdForLocationId(locationId: String?): String? {
        if (locationId == null) return null
        val cityId = YoModel.locationManager.resolveCityIdOrNull(locationId) ?: return null
        return LocationInfoCollection.getOrNull(cityId)?.landscapeId
    }

    /**
     * The real landscape id for an id a location names: "#global" and no id stand for the global
     * landscape, "#random" for the current random one.
     */
    fun resolveLandscapeIdOrNull(landscapeId: String?): String? {
        val id = if (landscapeId == null || landscapeId == ID_GLOBAL) globalLandscapeId else landscapeId
        if (id == ID_RANDOM) return randomController.currentId
        return id
    }

    fun resolveLandscapeId(landscapeId: String?): String = checkNotNull(resolveLandscapeIdOrNull(landscapeId))

    fun resolveLandscapeIdForLocationId(locationId: String?): String =
        resolveLandscapeId(findLandscapeIdForLocationId(locationId))

    /** Marks the options as changed; [apply] saves them. */
    fun invalidate() {
        isInvalid = true
    }

    fun apply() {
        if (!isInvalid || !isStarted) return
        isInvalid = false
        val map = HashMap<String, JsonElement>()
        JsonUtils.putString(map, "global", globalLandscapeId)
        randomController.writeJson(map)
        YoModel.landscapeRepo.setOptionsJson(JsonObject(map))
    }

    companion object {
        const val ID_GLOBAL = "#global"
        const val ID_RANDOM = "#random"
        const val DEFAULT_LANDSCAPE_ID = "com.yowindow.village"
    }
}
