package app.radar.tiles

/**
 * Where a radar tile stands: its image is on the way, shown, or failed to load.
 */
enum class TileState {
    STATE_LOADING,
    STATE_LOADED,
    STATE_ERROR
}
