package app.ocean

import ocean.sinking.OceanItem
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MutablePoint
import kotlin.math.cos
import kotlin.math.sin

/**
 * The spray that an item throws up, in the item's content units: drops (the season tree's "Drop"
 * symbol; art without it throws none) leave the splash's point at an angle of the emitter's range
 * (degrees from straight up, negative to the left), fly for [lifespan] seconds and fall back.
 * The item ticks it.
 */
class Splash(private val item: OceanItem) : DisplayObjectContainer() {
    /** How the drops are thrown. */
    class Emitter {
        internal var scale = 1f
        internal var minAngle = -30f
        internal var maxAngle = 30f
        internal var speedFactor = 1f

        fun setScale(value: Float) {
            scale = value
        }

        fun setRotationRange(min: Float, max: Float) {
            minAngle = min
            maxAngle = max
        }

        /** The launch speed, in drop heights a second over [SPEED]. */
        fun setSpeedFactor(value: Float) {
            speedFactor = value
        }
    }

    private class Drop(val dob: DisplayObject, var vx: Float, var vy: Float, var age: Float)

    val emitter = Emitter()
    var lifespan = 1f

    /** The drop symbol's height, 1 when there is none. */
    val spriteHeight: Float
    private val drops = ArrayList<Drop>()
    private var toEmit = 0f

    init {
        val probe = item.oceanLife.buildDobForKeyOrNull(DROP)
        spriteHeight = if (probe == null) 1f else MutablePoint().also { DisplayUtil.getTotalBounds(probe, it) }.y.coerceAtLeast(1f)
    }

    fun tick(ms: Long) {
        val dt = ms * 0.001f
        toEmit += RATE * dt
        while (toEmit >= 1f) {
            toEmit -= 1f
            emit()
        }
        val it = drops.iterator()
        while (it.hasNext()) {
            val drop = it.next()
            drop.age += dt
            if (drop.age > lifespan) {
                removeChild(drop.dob)
                it.remove()
                continue
            }
            drop.vy += GRAVITY * spriteHeight * dt
            drop.dob.x += drop.vx * dt
            drop.dob.y += drop.vy * dt
            drop.dob.alpha = 1f - drop.age / lifespan
        }
    }

    private fun emit() {
        val dob = item.oceanLife.buildDobForKeyOrNull(DROP) ?: return
        val angle = Math.toRadians((emitter.minAngle + Math.random() * (emitter.maxAngle - emitter.minAngle))).toFloat()
        val speed = SPEED * emitter.speedFactor * spriteHeight
        dob.scale = emitter.scale
        addChild(dob)
        drops.add(Drop(dob, speed * sin(angle), -speed * cos(angle), 0f))
    }

    companion object {
        private const val DROP = "Drop"

        /** Drops a second. */
        private const val RATE = 20f
        private const val SPEED = 240f

        /** In drop heights a second squared. */
        private const val GRAVITY = 600f
    }
}
