package app.radar.tiles

import app.radar.TileParams

/**
 * The tiles in memory, the least recently used dropped beyond [MAX_TILES]. Shared by the
 * download threads and the map's tile threads, so every call is synchronized.
 */
object MemoryTileCache : TileCache {
    private const val MAX_TILES = 400

    private val map = object : LinkedHashMap<TileParams, RadarItemState>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<TileParams, RadarItemState>?): Boolean {
            return size > MAX_TILES
        }
    }

    @Synchronized
    override fun get(params: TileParams): RadarItemState? = map[params]

    @Synchronized
    override fun put(state: RadarItemState) {
        map[state.params] = state
    }

    @Synchronized
    override fun remove(params: TileParams) {
        map.remove(params)
    }

    @Synchronized
    fun clear() {
        map.clear()
    }
}
