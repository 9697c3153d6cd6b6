package app.radar

/**
 * A tile's load state as the radar's views show it.
 */
enum class RadarLoadState {
    DEFAULT,
    LOADING,
    ERROR,
    LOADED_LOW_RES,
    LOADED_HIGH_RES
}
