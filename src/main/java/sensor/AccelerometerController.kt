package sensor

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.MutablePoint

/**
 * Stand-in: the device's accelerometer, which this host lacks. No sensor is read, so the tilt
 * stays level (0, 0) and neither signal fires; the switches are kept as the app sets them.
 */
class AccelerometerController {
    /**
     * Dispatched when a new sensor reading arrives.
     */
    val onChange = Signal<Event?>()

    /**
     * Dispatched after the tilt has been updated for a frame.
     */
    val signal = Signal<Any?>()

    private val tiltVector = MutablePoint(0f, 0f)
    private var enabled = false
    private var parallaxEnabled = false

    fun isEnabled(): Boolean = enabled

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    fun isParallaxEnabled(): Boolean = parallaxEnabled

    fun setParallaxEnabled(value: Boolean) {
        parallaxEnabled = value
    }

    /**
     * Tilt angles around the x and y axes, in radians.
     */
    fun getTiltVector(): MutablePoint = tiltVector
}
