package grass

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import timer.DelayTimer
import kotlin.math.PI
import kotlin.math.sin

/**
 * One tuft of grass bending in the wind. It leans by offset degrees per unit of wind level,
 * toward the wind's sign, and while playing swings about that lean by scale halves of it,
 * one swing every [PERIOD_MS]. Its own timer moves the swing.
 */
class GrassItem(private val display: DisplayObject) {
    var name: String? = null
        private set

    /**
     * Lean in degrees at wind level 1.
     */
    private var offset = 8f

    /**
     * Depth of the swing as a share of the lean.
     */
    private var scale = 1f
    private var windLevel = 0f

    /**
     * Swing phase in radians; tufts start apart so they do not swing in step.
     */
    private var phase = (Math.random() * 2 * PI).toFloat()

    private val timer = DelayTimer(STEP_MS)
    private val tickListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            phase = ((phase + STEP_MS.toFloat() / PERIOD_MS * 2 * PI) % (2 * PI)).toFloat()
            update()
        }
    }

    init {
        timer.onTick.add(tickListener)
    }

    fun getDisplay(): DisplayObject = display

    fun setName(value: String?) {
        name = value
    }

    fun setOffset(value: Float) {
        offset = value
        update()
    }

    fun setScale(value: Float) {
        scale = value
        update()
    }

    fun setWindLevel(value: Float) {
        windLevel = value
        update()
    }

    fun setPlay(value: Boolean) {
        timer.setRunning(value)
    }

    /**
     * Stops the swing and leaves the tuft at its plain lean.
     */
    fun stop() {
        timer.stop()
        phase = 0f
        update()
    }

    fun dispose() {
        timer.onTick.remove(tickListener)
        timer.dispose()
    }

    /**
     * The rotation at the current phase, in radians.
     */
    fun computeRotation(): Float {
        val lean = offset * windLevel
        val degrees = lean + lean * scale / 2f * sin(phase)
        return (degrees * PI / 180).toFloat()
    }

    private fun update() {
        display.rotation = computeRotation()
    }

    companion object {
        private const val STEP_MS = 33L
        private const val PERIOD_MS = 2500f
    }
}
