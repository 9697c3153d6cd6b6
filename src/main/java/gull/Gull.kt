package gull

import landscape2.ChangeFlags
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * A gull swimming on the water: it floats at (u, v) in the landscape's vector coordinates and
 * paddles to and fro within [range] vector units of that point, at [speed] vector units per
 * millisecond, while the landscape plays. Its colour follows the light and fog at its distance.
 * It is hidden while the sea is frozen (below -2 degrees).
 */
class Gull(distance: Float) : LandscapePart() {
    var u = 0f
    var v = 0f
    var speed = 0.1f
    var scale = 1f
    var range = 40f

    private var mc: DisplayObject? = null
    private var offset = 0f
    private var direction = -1

    private val tickListener = EventListener<Event> { tick(context.renderer.ticker.getDeltaMs()) }

    init {
        this.distance = distance
    }

    override fun doAttach() {
        val mc = buildDobForKeyOrNull("Gull") ?: return
        mc.name = "gull_mc"
        mc.setScale(vectorScale * scale)
        container.addChild(mc)
        this.mc = mc
        place()
        update()
        context.renderer.ticker.onTick.add(tickListener)
    }

    override fun doDetach() {
        context.renderer.ticker.onTick.remove(tickListener)
        mc?.let { it.parent?.removeChild(it) }
        mc = null
    }

    override fun doLandscapeContextChange(delta: ChangeFlags) {
        if (delta.allChanged || delta.lightChanged || delta.weatherChanged) update()
    }

    /**
     * Moves the gull by speed * ms, turning back at either end of its range.
     */
    fun tick(ms: Long) {
        if (!isPlay() || mc == null) return
        offset += direction * speed * ms
        if (offset < -range) {
            offset = -range
            direction = 1
        } else if (offset > range) {
            offset = range
            direction = -1
        }
        place()
    }

    private fun place() {
        val mc = mc ?: return
        val vs = vectorScale
        mc.x = (u + offset) * vs
        mc.y = v * vs
        // The clip faces the way it swims.
        mc.scaleX = -direction * vs * scale
    }

    private fun update() {
        val mc = mc ?: return
        val temperature = context.getWeather().temperature.value
        mc.isVisible = temperature.isNaN() || temperature >= -2
        setDistanceColorTransform(mc, distance)
    }
}
