package yo.lib.gl.effects.smoke

import app.bridge.FloatRange
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.pixi.RegionImage
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureBitmap

/**
 * Puffs of smoke or steam sent from this object's position (a locomotive chimney or valve). The
 * puffs themselves live in [displayObject], a layer added to [host], so that a trail stays behind
 * while the emitter moves on. While [play] and [emitting] are on, a puff leaves every
 * [emitInterval] ms (more often with [intensity]); it lives [lifetime] ms (longer in cold air, see
 * [temperature]), grows over [sizeRange] pixels, drifts by ([offsetX], [offsetY]) times a speed
 * from [speedRange] plus the wind ([windSpeed]), and fades out. Runs on the stage's ticker while on
 * stage.
 */
class Puff(private val textures: Array<RegionImage>, private val host: DisplayObjectContainer) : DisplayObjectContainer() {
    /** The layer that holds the puffs; its colour transform tints them all. */
    val displayObject = DisplayObjectContainer()

    var temperature = 0f
    var windSpeed = 0f
    var play = false
        set(value) {
            if (field == value) return
            field = value
            validateTicker()
        }
    var emitting = true
    var intensity = 1f
    var emitInterval = 250L
    var lifetime = 2000L
    var sizeRange = FloatRange(10f, 48f)
    var speedRange = FloatRange(0.5f, 1f)
    var offsetX = 0f
    var offsetY = -150f

    private var sinceEmit = 0L
    private var tickerStage: Stage? = null
    private val puffs = ArrayList<Particle>()
    private val tempPoint = MutablePoint()

    private class Particle(val bitmap: TextureBitmap, val x0: Float, val y0: Float, val dx: Float, val dy: Float, val lifetime: Long) {
        var age = 0L
    }

    private val tickListener = EventListener<Event> {
        val stage = tickerStage ?: return@EventListener
        advance(minOf(100L, stage.renderer.ticker.getDelta()))
    }

    init {
        displayObject.name = "puffs"
        host.addChild(displayObject)
    }

    fun isEmitting(): Boolean = emitting

    /**
     * Drops the puffs in the air and sends the next one at once.
     */
    fun restart() {
        for (p in puffs) {
            displayObject.removeChild(p.bitmap)
            p.bitmap.dispose()
        }
        puffs.clear()
        sinceEmit = Long.MAX_VALUE / 2
    }

    /**
     * Moves the puffs on by [dt] ms and sends a new one when due.
     */
    fun advance(dt: Long) {
        val it = puffs.iterator()
        while (it.hasNext()) {
            val p = it.next()
            p.age += dt
            val k = p.age.toFloat() / p.lifetime
            if (k >= 1f) {
                it.remove()
                displayObject.removeChild(p.bitmap)
                p.bitmap.dispose()
                continue
            }
            p.bitmap.x = p.x0 + p.dx * k
            p.bitmap.y = p.y0 + p.dy * k
            val size = sizeRange.start + (sizeRange.end - sizeRange.start) * k
            p.bitmap.setScale(size / TEXTURE_SIZE * scaleX)
            p.bitmap.alpha = (1f - k) * alpha * intensity.coerceIn(0f, 1f)
        }
        if (!emitting || intensity <= 0f || textures.isEmpty() || parent == null) return
        sinceEmit += dt
        // A stronger puff sends more often: intensity 0.5 halves the rate.
        val interval = (emitInterval / intensity.coerceAtMost(1f)).toLong()
        if (sinceEmit < interval) return
        sinceEmit = 0L
        emit()
    }

    private fun emit() {
        tempPoint.x = 0f
        tempPoint.y = 0f
        val global = localToGlobal(tempPoint, tempPoint)
        val local = displayObject.globalToLocal(global, global)
        val texture = textures[(Math.random() * textures.size).toInt().coerceAtMost(textures.size - 1)]
        val bitmap = TextureBitmap(texture)
        bitmap.x = local.x
        bitmap.y = local.y
        bitmap.setScale(sizeRange.start / TEXTURE_SIZE * scaleX)
        bitmap.alpha = alpha * intensity.coerceIn(0f, 1f)
        displayObject.addChild(bitmap)
        val speed = speedRange.randomValue()
        // Wind in metres per second pushes the puff sideways, 20 px per m/s over its life.
        val dx = (offsetX * speed + windSpeed * 20f) * scaleX
        val dy = offsetY * speed * scaleY
        // Colder air keeps the puff visible longer, up to half as long again at -30 degrees.
        val cold = ((10f - temperature) / 80f).coerceIn(0f, 0.5f)
        puffs.add(Particle(bitmap, local.x, local.y, dx, dy, (lifetime * (1f + cold)).toLong()))
    }

    private fun validateTicker() {
        val stage = if (play && isOnStage) stage else null
        if (tickerStage === stage) return
        tickerStage?.renderer?.ticker?.onTick?.remove(tickListener)
        tickerStage = stage
        stage?.renderer?.ticker?.onTick?.add(tickListener)
    }

    override fun doStageAdded() {
        validateTicker()
    }

    override fun doStageRemoved() {
        tickerStage?.renderer?.ticker?.onTick?.remove(tickListener)
        tickerStage = null
    }

    override fun doDispose() {
        doStageRemoved()
        restart()
        displayObject.parent?.removeChild(displayObject)
        displayObject.dispose()
        super.doDispose()
    }

    companion object {
        /** Width in pixels that the puff textures are drawn at scale 1. */
        private const val TEXTURE_SIZE = 64f
    }
}
