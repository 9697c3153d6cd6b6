package yo.lib.mp.model.location

/**
 * The location infos known to the app, by location id.
 */
object LocationInfoCollection {
    private val map = LinkedHashMap<String, LocationInfo>()

    @JvmStatic
    fun get(id: String?): LocationInfo = getOrNull(id) ?: throw IllegalStateException("LocationInfo missing, id=$id")

    @JvmStatic
    fun getOrNull(id: String?): LocationInfo? {
        if (id == null) return null
        return map[id]
    }

    @JvmStatic
    fun put(info: LocationInfo) {
        map[info.id] = info
    }

    @JvmStatic
    fun getMap(): Map<String, LocationInfo> = map
}
