package tileapi

/**
 * A tile overlay that stands on the map.
 */
interface YoTileOverlay {
    fun remove()

    fun clearTileCache()

    var isVisible: Boolean
}
