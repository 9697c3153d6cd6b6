package yo.lib.mp.model.radar

/**
 * Sizes shared by the radar's tile code.
 */
object RadarConstants {
    /** Radar tiles are square web-map tiles of this many pixels. */
    const val TILE_SIZE = 256

    /** Inset in pixels of the reload button drawn over a tile that failed to load. */
    const val TILE_BUTTON_OFFSET = 96
}
