package collections

/**
 * List helpers callable alike from Java and Kotlin.
 */
object CollectionUtils {
    @JvmStatic
    fun <T> emptyList(): List<T> = kotlin.collections.emptyList()

    @JvmStatic
    fun <T> listOf(items: Array<T>): List<T> = items.toList()

    @JvmStatic
    fun <T> copyList(list: List<T>): List<T> = ArrayList(list)

    @JvmStatic
    fun <T> toMutableList(list: List<T>): MutableList<T> = ArrayList(list)

    /** Index of the item (by equals), -1 when absent. */
    @JvmStatic
    fun <T> indexOf(list: List<T>, item: T): Int = list.indexOf(item)

    /** The last item, null for an empty list. */
    @JvmStatic
    fun <T> last(list: List<T>): T? = list.lastOrNull()

    /** Index of the last item, -1 for an empty list. */
    @JvmStatic
    fun lastIndex(list: List<*>): Int = list.size - 1
}
