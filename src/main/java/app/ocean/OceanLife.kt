package app.ocean

import ocean.sinking.Boat
import ocean.sinking.Duck
import ocean.sinking.OceanCreature
import ocean.sinking.OceanItem
import ocean.sinking.SplashingDuck
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The life on the ocean's water, in the landscape's season book: every 10 to 20 seconds of play
 * one more thing comes in from a side, picked among the kinds that the art has by their shares
 * ([OceanItem.Info.count]): a boat, with an iceberg drifting ahead of it that it runs onto and
 * sinks at and that leaves with it, a duck, a splashing duck, or a fish swimming under the
 * surface. Each is built from the season tree's symbol of its kind; art without a kind's symbol
 * has none of it. At most [MAX_ITEMS] are on the water.
 */
class OceanLife : LandscapePart() {
    val items = ArrayList<OceanItem>()
    private var untilSpawnMs = 0L

    private val tickListener = EventListener<Event> {
        if (!isPlay()) return@EventListener
        untilSpawnMs -= context.renderer.ticker.delta
        if (untilSpawnMs > 0) return@EventListener
        scheduleSpawn()
        spawnRandom()
    }

    override fun doAttach() {
        scheduleSpawn()
        spawnRandom()
        context.renderer.ticker.onTick.add(tickListener)
    }

    override fun doDetach() {
        context.renderer.ticker.onTick.remove(tickListener)
        items.toList().forEach { remove(it) }
    }

    private fun scheduleSpawn() {
        untilSpawnMs = (10000 + Math.random() * 10000).toLong()
    }

    private fun spawnRandom() {
        if (items.size >= MAX_ITEMS) return
        val kinds = KINDS.filter {
            buildDobForKeyOrNull(it.symbol) != null && when (it.id) {
                // A boat comes with its iceberg, in two places.
                BOAT -> items.size < MAX_ITEMS - 1
                // Ducks that the wind carries round stay on the water: they hold at most a third
                // of the places.
                DUCK -> items.count { item -> item is Duck } < MAX_ITEMS / 3
                else -> true
            }
        }
        if (kinds.isEmpty()) return
        var pick = Math.random() * kinds.sumOf { it.info.count }
        val kind = kinds.first { pick -= it.info.count; pick < 0 }
        spawn(kind.id, if (Math.random() < 0.5) 2 else 1)
    }

    /**
     * Brings an item of the kind [id] in from the side that [direction] leaves (2 moves right,
     * from the left edge); null when the art has no symbol for it.
     */
    fun spawn(id: String, direction: Int): OceanItem? {
        val kind = KINDS.first { it.id == id }
        if (buildDobForKeyOrNull(kind.symbol) == null) return null
        val item = when (id) {
            BOAT -> {
                if (buildDobForKeyOrNull(ICEBERG) == null) return null
                val boat = Boat(this, BOAT, kind.info)
                val iceberg = OceanItem(this, ICEBERG, ICEBERG_INFO)
                // The iceberg drifts in the middle third, slowly the other way.
                iceberg.direction = if (direction == 2) 1 else 2
                iceberg.worldX = view.rightEdge * (1f + Math.random().toFloat()) / 3f
                iceberg.velocity = iceberg.speed * vectorScale * iceberg.directionSign
                add(iceberg)
                boat.iceberg = iceberg
                boat
            }
            DUCK -> Duck(this, DUCK, kind.info)
            SPLASHING_DUCK -> SplashingDuck(this, DUCK, kind.info)
            else -> OceanCreature(this, kind.symbol, kind.info)
        }
        item.direction = direction
        item.worldX = if (direction == 2) -item.width / 2 else view.rightEdge + item.width / 2
        item.velocity = item.speed * vectorScale * item.directionSign
        add(item)
        return item
    }

    private fun add(item: OceanItem) {
        item.worldY = WATER_LINE * vectorScale
        items.add(item)
        // Higher levels are drawn over lower ones.
        val index = container.children.indexOfFirst { it is OceanItem && it.level > item.level }
        container.addChildAt(item, if (index < 0) container.children.size else index)
    }

    fun remove(item: OceanItem) {
        if (!items.remove(item)) return
        container.removeChild(item)
        item.dispose()
        // A boat's iceberg leaves the water with it.
        if (item is Boat) remove(item.iceberg)
    }

    private class Kind(val id: String, val symbol: String, val info: OceanItem.Info)

    companion object {
        const val BOAT = "Boat"
        const val ICEBERG = "Iceberg"
        const val DUCK = "yolib/duck-08"
        const val FISH = "Fish"

        /** The splashing duck's kind; its symbol is the duck's. */
        const val SPLASHING_DUCK = "splashingDuck"
        private const val MAX_ITEMS = 6

        /** The water line, in vector units. */
        private const val WATER_LINE = 900f
        private val ICEBERG_INFO = OceanItem.Info(60f, 2f, 100)
        private val KINDS = listOf(
            Kind(BOAT, BOAT, OceanItem.Info(40f, 20f, 100)),
            Kind(DUCK, DUCK, OceanItem.Info(12f, 6f, 300)),
            Kind(SPLASHING_DUCK, DUCK, OceanItem.Info(12f, 10f, 100)),
            Kind(FISH, FISH, OceanItem.Info(10f, 12f, 50)),
        )
    }
}
