/*
 * Plays a timed shadow effect over one cloud. The clip set fades in while the cloud's own image
 * fades out, stays for a while, then cross-fades back before the object disposes itself. A ticker
 * calls updateTransform on each tick. That method measures the time since construction, runs
 * updateLight for the fades, and then recomputes the scale, a small rotation sway and a vertical
 * bob. Disposal clears cloud.shadow, which the spawner checks before it attaches a new shadow.
 */
package app.landscape.cloud

import timer.DelayTimer
import math.FloatUtils
import core.Clock
import app.bridge.ErrorReporter
import rs.lib.mp.color.ColorTransform
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.MovieClip as ClipSet
import rs.lib.mp.pixi.DisplayObjectContainer
import kotlin.math.sin

class CloudShadow(private val cloud: Cloud, val clipSet: ClipSet) : DisplayObjectContainer() {
    var flipX = false
    private var flipY = false
    private val colorTransform = ColorTransform.create()
    private val fadeDuration = 30_000f
    private val ticker = DelayTimer(66)
    /**
     * Stays -1 until the first tick, which sets it to the milliseconds since startMillis.
     */
    private var elapsedTime = -1L
    private var speedFactor: Float
    private val baseWidth: Float
    private val baseHeight: Float
    private var startMillis: Long
    private val tickListener = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            updateTransform()
        }
    }

    init {
        ticker.onTick.add(tickListener)
        addChild(clipSet)
        // This is the unscaled clip size, used as the pivot and as the reference height for
        // matching the cloud image.
        baseWidth = clipSet.width / clipSet.scaleX
        baseHeight = clipSet.height / clipSet.scaleY
        // Any speed below 40, negative ones included, counts as 40 and is then divided by 20, so
        // the sway is at least 2 degrees; a speed of 100 gives 5.
        speedFactor = if (cloud.getSpeed() < 40) 40f else cloud.getSpeed()
        speedFactor /= 20
        ticker.start()
        startMillis = Clock.now()
    }

    private fun updateTransform() {
        if (isDisposed) return
        elapsedTime = Clock.now() - startMillis
        updateLight()
        val sx = if (flipX) -1f else 1f
        val sy = if (flipY) -1f else 1f
        // The scale is recomputed on every tick so that the shadow's height follows the cloud
        // image's height, and it replaces any scale set from outside. The flips only change its
        // sign.
        val s = cloud.image.height / baseHeight
        scaleX = sx * s
        scaleY = sy * s
        pivotX = baseWidth / 2
        pivotY = baseHeight / 2
        val px = baseWidth / 2
        val py = baseHeight / 2
        // gentle swaying, amplitude in degrees grows with the cloud speed
        rotation = ((speedFactor * sin((elapsedTime / 1000f).toDouble())).toFloat() * Math.PI / 180f).toFloat()
        x = px
        // Bobs 2 units around the centre, one full cycle every pi seconds.
        y = (py + 2 * sin(2f * elapsedTime.toFloat() / 1000f)).toFloat()
    }

    override fun doDispose() {
        ticker.stop()
        ticker.onTick.remove(tickListener)
        // Clearing the back reference lets the spawner treat this cloud as free again.
        cloud.shadow = null
    }

    fun updateLight() {
        // During the first 2000 ms, q rises from 0 to 1, fading the clip in and the cloud image
        // out.
        if (elapsedTime < 2000) {
            clipSet.visible = true
            val q = FloatUtils.map(elapsedTime.toFloat(), 0f, 2000f, 0f, 1f)
            clipSet.alpha = q
            cloud.image.alpha = 1 - q
        } else if (elapsedTime > fadeDuration) {
            if (elapsedTime - fadeDuration < 2000f) {
                val q = FloatUtils.map(elapsedTime - fadeDuration, 0f, 2000f, 0f, 1f)
                clipSet.alpha = 1 - q
                cloud.image.alpha = q
            } else {
                cloud.image.alpha = 1f
                ErrorReporter.Debug.log("disposed", isDisposed)
                if (!isDisposed) {
                    dispose()
                }
            }
        } else {
            // Between 2000 and 30000 ms the clip shows and the cloud image stays hidden.
            clipSet.colorTransform = colorTransform
            cloud.image.alpha = 0f
        }
    }
}
