package overlay

/**
 * Finds radar location categories by key.
 */
object LocationCategories {
    /** The category with the key; an unknown key is [LocationCategory.OTHER]. */
    fun fromKey(key: String): LocationCategory {
        return LocationCategory.entries.firstOrNull { it.key() == key } ?: LocationCategory.OTHER
    }
}
