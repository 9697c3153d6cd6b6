package anim

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import timer.DelayTimer
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/**
 * Sways a display object in the wind: it leans by force * strength / 10 degrees, toward the
 * force's sign, and swings about that lean by half of it, one swing each period seconds. Its own
 * timer moves the swing while playing.
 */
class Sway(private val dob: DisplayObject) {
    var name: String? = null

    /**
     * Seconds of one full swing.
     */
    var period = 4f
    var strength = 1f
    var force = 0f

    /**
     * Swing phase in radians.
     */
    var phase = 0f
        private set

    private val timer = DelayTimer(STEP_MS)
    private val tickListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            phase = ((phase + STEP_MS / 1000f / period * 2 * PI) % (2 * PI)).toFloat()
            update()
        }
    }

    init {
        timer.onTick.add(tickListener)
    }

    /**
     * The rotation at the current phase, in radians.
     */
    fun computeRotation(): Float {
        val lean = force * strength / 10f
        val degrees = lean + abs(lean) / 2f * sin(phase)
        return (degrees * PI / 180).toFloat()
    }

    fun update() {
        dob.rotation = computeRotation()
    }

    fun setPlaying(value: Boolean) {
        timer.setRunning(value)
    }

    fun dispose() {
        timer.dispose()
    }

    companion object {
        private const val STEP_MS = 33L
    }
}
