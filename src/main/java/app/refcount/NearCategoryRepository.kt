package app.refcount

/**
 * Holds the listener that reference counters report to; by default it does nothing.
 */
object NearCategoryRepository {
    private val listener = object : ReferenceListener() {}

    fun getListener(): ReferenceListener = listener
}
