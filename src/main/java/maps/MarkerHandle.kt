package maps

/**
 * A marker that stands on the map.
 */
interface MarkerHandle {
    fun getId(): String

    fun showBubble()

    var isVisible: Boolean
}
