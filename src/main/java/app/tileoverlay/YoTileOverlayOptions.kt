package app.tileoverlay

/**
 * Defines the properties of a tile overlay. A tile overlay is defined using a [TileOverlayProvider].
 */
data class YoTileOverlayOptions(
    /**
     * Provides a means of getting tile images for a tile overlay.
     */
    val provider: TileOverlayProvider,

    val transparency: Float = 0.0f,

    val visible: Boolean = true,

    val id: String,

    val workInMainThread: Boolean = true,
) {
}
