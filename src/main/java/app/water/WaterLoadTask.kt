package app.water

import rs.lib.mp.task.TaskBase

/**
 * Loads what a water layer needs before it shows: its ripple normal map (the foam, ice and
 * noise maps the layer fetches itself as the season asks). The map may fail to load; the layer
 * then keeps its flat stand-in map.
 */
class WaterLoadTask(val layer: WaterLayer) : TaskBase() {
    init {
        name = "WaterLoadTask"
    }

    override fun doInit() {
        layer.loadTexture(WaterLayer.TextureSlot.RIPPLE, RIPPLE_PATH)
        add(checkNotNull(layer.textureTask(WaterLayer.TextureSlot.RIPPLE)), true)
    }

    private companion object {
        const val RIPPLE_PATH = "landscape/share/water/ripple.png"
    }
}
