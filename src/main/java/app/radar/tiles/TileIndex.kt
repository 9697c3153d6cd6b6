package app.radar.tiles

import app.radar.TileParams

/**
 * Links tiles to the tiles they wait on or are made of: a parent and its linked children.
 */
class TileIndex {
    private val children = HashMap<TileParams, MutableList<TileParams>>()
    private val parents = HashMap<TileParams, TileParams>()

    @Synchronized
    fun link(parent: TileParams, child: TileParams) {
        val list = children.getOrPut(parent) { ArrayList() }
        if (!list.contains(child)) {
            list.add(child)
        }
        parents[child] = parent
    }

    /** A copy of the children linked to the parent, or null when none are. */
    @Synchronized
    fun subtilesOf(parent: TileParams): List<TileParams>? = children[parent]?.let { ArrayList(it) }

    @Synchronized
    fun parentOf(child: TileParams): TileParams? = parents[child]

    /** Drops the parent and its links. */
    @Synchronized
    fun remove(parent: TileParams) {
        val list = children.remove(parent) ?: return
        for (child in list) {
            if (parents[child] == parent) {
                parents.remove(child)
            }
        }
    }
}
