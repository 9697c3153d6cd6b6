/*
 * Rotates one clock-hand display object to show the hour fraction, minute or second of a time
 * value, at 30 degrees per hour and 6 degrees per minute or second. Moment changes set the hand
 * straight to its angle through instantMotion. A liveSecond call from the owning Clock does the
 * same for hour hands or while a motion is running; otherwise, when the value has changed, it
 * starts an animation on the clock's ticker. In that animation, tick sweeps the hand over 200 ms
 * and then wobbles it for 400 ms before removing itself. isMotionRunning keeps tick from being
 * added twice and tells dispose whether to remove it.
 */
package yo.lib.gl.town.clock

import kotlin.math.PI
import kotlin.math.sin
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import time.TimeUtils
import core.Clock as SystemClock
import log.Log2

class ClockHandle(private val clock: Clock, private val type: String, private val dob: DisplayObject) {
    private var isMotionRunning = false
    private var motionStart: Long = 0
    /**
     * NaN until the first reading, so the first instantMotion always rotates the hand.
     */
    private var lastValue = Float.NaN

    private val onMomentChange: EventListener<Event?> = object : EventListener<Event?> {
        override fun onEvent(event: Event?) {
            var t = clock.moment.getLocalTime()
            instantMotion(t)
        }
    }

    // Sweeps from the previous value to the new one, then settles with a damped oscillation
    private val tick: EventListener<Event?> = object : EventListener<Event?> {
        override fun onEvent(event: Event?) {
            var t = TimeUtils.now()
            var dt: Long = t - motionStart
            // After the sweep comes a decaying sine wobble around the final angle. At easeT = 50
            // ms, easeT01 = 0.125 and the offset is 2 * sin(pi/2) * 0.875 = 1.75 degrees; the
            // wobble falls to zero as easeT reaches 400 ms, and tick then removes itself.
            if (dt > MOTION_PERIOD) {
                var easeT: Long = dt - MOTION_PERIOD
                var original = lastValue * degreesInType.getValue(type)
                var easeT01 = easeT.toFloat() / MOTION_EASING_TIME.toFloat()
                var oscillating = MOTION_EASING_AMP * sin(easeT01 * PI * MOTION_EASING_ITERATIONS.toDouble()) * (1 - easeT01).toDouble()
                var value = (original + oscillating).toFloat()
                dob.setRotation((value * PI / 180).toFloat())
                if (easeT >= MOTION_EASING_TIME) {
                    isMotionRunning = false
                    clock.ticker.event.remove(this)
                }
            } else {
                // A linear sweep from one unit behind lastValue up to lastValue. For a minute hand
                // at 15 and dt = 100, the angle is 14 * 6 + 6 * 0.5 = 87 degrees.
                var t01 = (lastValue - 1) * degreesInType.getValue(type) + (degreesInType.getValue(type) * (dt.toFloat() / MOTION_PERIOD.toFloat()))
                dob.setRotation((t01 * PI / 180).toFloat())
            }
        }
    }

    init {
        clock.moment.onChange.add(onMomentChange)
        instantMotion(clock.moment.getLocalTime())
    }

    private fun getRealValue(moment: Long): Float {
        if (type == TYPE_HOUR) {
            return TimeUtils.hourFraction(moment)        } else if (type == TYPE_MINUTE) {
            return TimeUtils.getMinute(moment).toFloat()
        } else if (type == TYPE_SECOND) {
            return TimeUtils.getSecond(moment).toFloat()
        }
        return 0f
    }

    private fun instantMotion(moment: Long) {
        var value = getRealValue(moment)
        // Leaves the rotation untouched when the value is unchanged.
        if (!lastValue.isNaN() && value == lastValue) return
        lastValue = value
        dob.setRotation((value * degreesInType.getValue(type) * PI / 180).toFloat())
    }

    private fun startMotion() {
        if (isMotionRunning) {
            Log2.info("ClockHandle.startMotion(), alread running")
            return
        }
        isMotionRunning = true
        motionStart = System.currentTimeMillis()
        clock.ticker.event.add(tick)
    }

    fun dispose() {
        clock.moment.onChange.remove(onMomentChange)
        if (isMotionRunning) {
            isMotionRunning = false
            clock.ticker.event.remove(tick)
        }
    }

    fun liveSecond(moment: Long) {
        // A new live value during an animation abandons it and sets the hand directly to the
        // current angle.
        if (isMotionRunning) {
            isMotionRunning = false
            clock.ticker.event.remove(tick)
            instantMotion(moment)
        } else {
            if (type === TYPE_HOUR) {
                instantMotion(moment)
                return
            }
            var value = getRealValue(moment)
            // lastValue is set before the motion starts, because tick sweeps toward it.
            if (!lastValue.isNaN() && value == lastValue) return
            lastValue = value
            startMotion()
        }
    }

    companion object {
        const val TYPE_MINUTE = "minutes"
        const val TYPE_HOUR = "hours"
        const val TYPE_SECOND = "seconds"
        private val degreesInType = linkedMapOf<String, Int>("minutes" to 6, "hours" to 30, "seconds" to 6)
        private const val MOTION_PERIOD = 200
        private const val MOTION_EASING_TIME = 400
        private const val MOTION_EASING_AMP = 2
        private const val MOTION_EASING_ITERATIONS = 4
    }

}
