package collections

/**
 * Map helpers callable alike from Java and Kotlin.
 */
object EventParams {
    /**
     * A mutable copy of the map, in its order.
     */
    @JvmStatic
    fun <K, V> toMutableMap(map: Map<K, V>): MutableMap<K, V> = LinkedHashMap(map)
}
