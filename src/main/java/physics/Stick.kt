package physics

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import timer.DelayTimer
import kotlin.math.cos
import kotlin.math.sin

/**
 * A stick hanging from its anchor, like a lantern on its cord: a side force (wind) swings it and
 * gravity, its own stiffness and damping bring it back. It turns the anchored display object by
 * its angle, stepped by its own timer, which runs from construction until setRunning(false).
 * At rest under a force F the angle satisfies F cos(a) = m g sin(a) + stiffness * length * a.
 */
class Stick(dob: DisplayObject?) {
    private var anchor: DisplayObject? = dob
    private var name: String? = null
    private var length = 10f
    private var stiffness = 0f
    private var damping = 0.95f
    var mass = 1f
    private var force = 0f

    /**
     * Angle of the stick from the vertical, in radians.
     */
    var angle = 0f
        private set
    private var angularSpeed = 0f

    private val timer = DelayTimer(STEP_MS)
    private val tickListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            step(STEP_MS / 1000f)
        }
    }

    init {
        timer.onTick.add(tickListener)
        timer.start()
    }

    fun setName(value: String?) {
        name = value
    }

    fun setLength(value: Float) {
        length = value
    }

    fun setStiffness(value: Float) {
        stiffness = value
    }

    /**
     * Share of the angular speed kept after each step, 1 keeps it all.
     */
    fun setDamping(value: Float) {
        damping = value
    }

    fun setForce(value: Float) {
        force = value
    }

    fun setRunning(value: Boolean) {
        timer.setRunning(value)
    }

    /**
     * Moves the stick to another display object, which takes the current angle at once.
     */
    fun updateAnchor(dob: DisplayObject?) {
        anchor = dob
        dob?.rotation = angle
    }

    private fun step(dt: Float) {
        val torque = force * cos(angle) - mass * GRAVITY * sin(angle) - stiffness * length * angle
        val acceleration = torque / (mass * length)
        angularSpeed = (angularSpeed + acceleration * dt) * damping
        angle += angularSpeed * dt
        anchor?.rotation = angle
    }

    fun dispose() {
        timer.dispose()
        anchor = null
    }

    override fun toString(): String = "Stick(name=$name, angle=$angle)"

    companion object {
        private const val STEP_MS = 33L
        private const val GRAVITY = 9.8f
    }
}
