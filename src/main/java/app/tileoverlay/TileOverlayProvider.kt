package app.tileoverlay

/**
 * Gives the PNG bytes of a 256x256 tile for a tile overlay, or null where there is no tile.
 */
fun interface TileOverlayProvider {
    fun getTile(x: Int, y: Int, zoom: Int): ByteArray?
}
