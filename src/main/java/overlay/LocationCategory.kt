package overlay

/**
 * The radar region that a location belongs to; [key] is how radar arguments carry it.
 */
enum class LocationCategory(private val key: String) {
    UNITED_STATES("us"),
    EU("eu"),
    JAPAN("jp"),
    AUSTRALIA("au"),
    OTHER("other");

    fun key(): String = key
}
