package yo.lib.mp.model.location

import rs.lib.mp.event.Signal

/**
 * The location infos known to the app, by location id. [onChange] carries each info that was
 * put or applied, so its owner can store it.
 */
object LocationInfoCollection {
    private val map = LinkedHashMap<String, LocationInfo>()

    @JvmField
    val onChange = Signal<LocationInfo>()

    @JvmStatic
    fun get(id: String?): LocationInfo = getOrNull(id) ?: throw IllegalStateException("LocationInfo missing, id=$id")

    /**
     * The id with or without the "gn:" prefix.
     */
    @JvmStatic
    fun getOrNull(id: String?): LocationInfo? {
        if (id == null) return null
        return map[LocationId.normalizeId(id)]
    }

    @JvmStatic
    fun put(info: LocationInfo) {
        map[info.id] = info
        onChange.dispatch(info)
    }

    @JvmStatic
    fun getMap(): Map<String, LocationInfo> = map

    /**
     * Applies the changes of every info.
     */
    @JvmStatic
    fun apply() {
        for (info in ArrayList(map.values)) info.apply()
    }

    @JvmStatic
    fun onInfoChange(info: LocationInfo) {
        onChange.dispatch(info)
    }
}
