/*
 * Sways every child of a container whose name starts with "leaf", driven by a DelayTimer(25) that
 * calls updateLeaves while playing. Each leaf keeps its own phase, seeded at random, and the phase
 * grows with the wind on each tick. The leaf's rotation is a sine of that phase, scaled by an
 * amplitude that is set from the wind.
 */
package app.village

import math.FloatRounding
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import timer.DelayTimer
import kotlin.math.abs

class LeafSway(private val sprite: DisplayObjectContainer) {

    private var wind = 0f
    private var amplitude = 1f
    private val ticker = DelayTimer(25)
    private val listener: EventListener<Event?> = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            updateLeaves()
        }
    }

    private val leaves: Array<Leaf>

    private fun updateLeaves() {
        for (leaf in leaves) {
            swingLeaf(leaf)
        }
    }

    // Advances the leaf phase by the wind and rotates the leaf by a sine of that phase
    private fun swingLeaf(leaf: Leaf) {
        // Example: wind 5 advances the phase by 1 degree (about 0.0175 rad) per tick, and with
        // amplitude 4 the rotation peaks at 8 degrees.
        leaf.angle = (leaf.angle + wind * 0.2f * kotlin.math.PI / 180f).toFloat()
        leaf.sprite.rotation = (kotlin.math.sin(leaf.angle.toDouble()) * amplitude * kotlin.math.PI / 180f * 2).toFloat()
    }

    init {
        ticker.timer.add(listener)
        val n = sprite.children.size
        val tmp = ArrayList<Leaf>()
        for (i in 0..n-1) {
            val child = sprite.getChildAt(i)
            // An unnamed child makes checkNotNull throw.
            val name = checkNotNull(child.name)

            if (name.indexOf("leaf") == 0) {
                val leaf = Leaf(child)
                leaf.angle = FloatRounding.round(Math.random() * 360)
                tmp.add(leaf)
            }
        }
        leaves = tmp.toTypedArray()
    }

    fun dispose() {
        setPlaying(false)
        ticker.timer.remove(listener)
    }

    fun setPlaying(play: Boolean) {
        if (play) {
            ticker.start()
        } else {
            ticker.stop()
        }
    }

    fun setWind(value: Float) {
        if (wind == value) return
        wind = value
        val absWind = abs(value)
        amplitude = absWind * 0.8f
        // Amplitude never drops below 3.2: wind 2 yields 3.2 and wind 10 yields 8.
        if (absWind < 4f) {
            amplitude = 3.2f
        }
    }
}
