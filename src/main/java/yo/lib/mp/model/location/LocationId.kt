package yo.lib.mp.model.location

/**
 * Location ids are geoname ids written with the "gn:" prefix; ids starting with "#" are aliases
 * such as "#home" that the location manager resolves.
 */
object LocationId {
    private const val PREFIX = "gn:"

    @JvmStatic
    fun normalizeId(id: String): String =
        if (id.startsWith(PREFIX) || id.startsWith("#")) id else PREFIX + id

    @JvmStatic
    fun normalizeIdOrNull(id: String?): String? = id?.let { normalizeId(it) }

    @JvmStatic
    fun stripGn(id: String): String = id.removePrefix(PREFIX)

    @JvmStatic
    fun stripGnOrNull(id: String?): String? = id?.let { stripGn(it) }

    /**
     * The geoname number of the id, or 0 (undefined) when the id is not a number.
     */
    @JvmStatic
    fun getLong(id: String): Long = stripGn(id).toLongOrNull() ?: 0L
}
