/*
 * Builds a wind-swayed fir tree from the children of a display container and drives its motion and
 * lighting. The constructor sorts the children by name into one optional garland, a trunk that is
 * left alone, snow overlays and branches, and wraps each branch in a FirSpray with its own random
 * speed. Setting windSpeedMs rescales the sway factors and the stick force, and setting isPlay
 * subscribes or unsubscribes the per-tick listener that rotates every spray. The stick runs only
 * while play is on and the wind is non-zero, and updateLight passes color transforms to every
 * part.
 */
package yo.lib.gl.effects.fir

import holiday.NewYearMonitor
import timing.Ticker
import util.Check
import random.MathUtil
import math.FloatUtils
import app.bridge.BuildFlags
import physics.Stick
import garland.Garland
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/**
 * Fir tree model.
 */
class Fir(
    private val container: DisplayObjectContainer,
    val ticker: Ticker,
    visible: Boolean,
    val newYearMonitor: NewYearMonitor,
) {
    private val stick: Stick
    private var speedFactor = 0f
    private var amplitudeFactor = 0f
    private val sprays = ArrayList<FirSpray>()
    private val snows = ArrayList<DisplayObject>()
    private var garland: Garland? = null

    var windSpeedMs = 0f
        set(value) {
            if (field == value)  return
            field = value
            val speed = abs(value)
            // The absolute speed is used, so wind in either direction gives the same sway speed
            // and amplitude; only the stick force keeps the sign.
            speedFactor = FloatUtils.map(speed, 2f, 10f, 0.1f, 1f)
            amplitudeFactor = FloatUtils.map(speed, 2f, 10f, 0.2f, 1f)
            validateTimer()
            updateStickForce()
        }

    var isPlay = false
        set(value) {
            if (field == value) return
            field = value
            garland?.setPlay(value)
            for (spray in sprays) {
                spray.setPlay(value)
            }
            // The equality check above ensures the listener is added or removed at most once for
            // each change of state.
            if (value) ticker.onTick.add(tick) else ticker.onTick.remove(tick)
            validateTimer()
        }

    init {
        stick = Stick(container)
        stick.setName(container.name)
        stick.setStiffness(20f)
        stick.setDamping(0.9f)
        stick.mass = 10f
        val n = container.children.size
        val branches = ArrayList<DisplayObject>()
        for (i in 0..<n) {
            val child = container.getChildAt(i)
            // Only the first child named "garland" becomes a Garland; later children with that
            // name are ignored and are not treated as branches.
            if (child.name == "garland") {
                if (garland == null) {
                    val garland = Garland(child as DisplayObjectContainer, ticker)
                    garland.setNewYearMonitor(newYearMonitor)
                    garland.setPlay(isPlay)
                    this.garland = garland
                }
            } else if (!Check.isEqual(
                    child.name,
                    "trunk"
                )
            ) {
                // Any child other than the garland and the trunk must have a name, or checkNotNull
                // throws IllegalStateException.
                val name = checkNotNull(child.name);
                if (name.indexOf("snow") == 0) {
                    child.setVisible(visible);
                    if (visible) {
                        // Hidden snow children are not tracked, so updateLight never tints them.
                        snows.add(child);
                    }
                } else {
                    branches.add(child)
                }
            }
        }


        for (branch in branches) {
            val spray = FirSpray(this, branch, visible)
            spray.speed = MathUtil.randomFloat(0.5f, 1f)
            spray.amplitude = 2f
            sprays.add(spray)
        }
    }

    /**
     * Each spray's phase advances by 0.2 degrees, converted to radians, per unit of deltaTime,
     * scaled by the spray's speed and by speedFactor and divided by the build time scale. The
     * rotation is the sine of the phase times amplitude times amplitudeFactor, so with amplitude 2
     * and amplitudeFactor 1 a spray swings between -2 and 2.
     */
    private val tick = object : EventListener<Event?> {
        override fun onEvent(event: Event?) {
            val dt = ticker.deltaTime
            val n = sprays.size
            for (i in 0..<n) {
                val spray = sprays[i]
                val phaseSpeed = spray.speed * speedFactor * dt
                val s = phaseSpeed * 0.2 * PI / 180 / BuildFlags.timeScale
                spray.phase += s.toFloat()
                val a = sin((spray.phase).toDouble())
                spray.setRotation((a * spray.amplitude * amplitudeFactor).toFloat())
            }
        }
    }

    private fun updateStickForce() {
        // Force grows as 1.2 times the wind speed to the power 1.5, with the wind's sign kept; for
        // example a wind of 4 gives 1.2 × 8 = 9.6, and a wind of -4 gives -9.6.
        var force = (1.2f * Math.pow(abs(windSpeedMs).toDouble(), 1.5)).toFloat()
        if (windSpeedMs < 0) force = -force
        stick.setForce(force)
    }

    private fun validateTimer() {
        val isOn = isPlay && windSpeedMs != 0f
        stick.setRunning(isOn)
    }


    fun dispose() {
        stick.dispose()
        // Removing the listener is harmless here even if play was never enabled.
        ticker.onTick.remove(tick)
        garland?.dispose()
        this.garland = null
        for (spray in sprays) {
            spray.dispose()
        }
    }

    fun updateLight(trunkTransform: FloatArray?, snowTransform: FloatArray?, garlandTransform: FloatArray?, active: Boolean) {
        // The trunk is looked up by name on each call and may be null if the container has no
        // trunk child.
        DisplayUtil.applyColorTransform(container.getChildByNameOrNull("trunk"), trunkTransform)
        for (snow in snows) {
            DisplayUtil.applyColorTransform(snow, snowTransform)
        }
        for (spray in sprays) {
            spray.updateLight(trunkTransform, snowTransform, garlandTransform, active)
        }
        garland?.updateLight(garlandTransform, active)
    }
}
