/*
 * Turns pointer motion along one axis into a decaying fling. onDown starts a fresh sample list,
 * and onMove appends samples that record travel and elapsed milliseconds. start derives a clamped
 * velocity from the last 150 ms and runs a 16 ms timer. Each tick advances in whole 60 fps frames,
 * dispatching an InertiaEvent with that frame's displacement through the tick signal and
 * multiplying velocity by 0.95, until velocity drops below the minimum.
 */
package tooltip

import core.Clock
import settings.AppSettings
import timer.DelayTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.pixi.PixiEvent
import kotlin.math.roundToInt

class InertiaScroller {
	private val minVelocity = 0.0001f
	private val maxVelocity = 0.1f

	private var lastTime: Long = -1

	private var tickEvent = Signal<Event>()
	private var samples: ArrayList<MotionSample>? = null
	private var ticker: DelayTimer = DelayTimer(16)
	private var fingers: Int? = 2
	private var flipAxis = true

	private var velocity = 0f

	class InertiaEvent(val velocity: Float): Event("inertia")

	init {
		ticker.onTick.add(::tick)
	}

	private fun tick(event: Event?) {
		val dt = Clock.now() - lastTime
		lastTime += dt

		val frameTime = 1000 / 60f

		// Elapsed time becomes whole frames: a 40 ms gap gives round(2.4) = 2 steps, and a gap
		// under about 8.3 ms gives 0, so the tick does nothing.
		val steps: Int = (dt / frameTime).roundToInt()

		for (i in 0 until steps) {
			var velocity1 = velocity
			val dispacemenet = velocity1 * AppSettings.getDpiScale() * frameTime

			velocity1 = velocity1 * 0.95f

			velocity = velocity1

			if (Math.abs(velocity1) < minVelocity) {
				ticker.stop()
				break
			}

			val e = InertiaEvent(dispacemenet)
			tickEvent.dispatch(e)

		}
	}

	fun dispose() {
		ticker.onTick.remove(::tick)
		ticker.stop()
	}

	/**
	 * computes resulting velocity of the samples from the last 150 ms
	 * @return velocity per ms
	 */
	fun computeVelocity(): Float {
		val dt = 150
		val now = Clock.now()
		val samples = samples ?: throw IllegalStateException("Required value was null.")
		while(true) {
			if (samples.size == 0) break
			val sample = samples[0]
			if (now - sample.time < dt) break
			samples.remove(samples[0])
		}

		if (samples.size == 0) return 0f

		var dx = 0L
		var dy = 0L
		var i = 0
		val n = samples.size
		while (i < n) {
			val sample = samples[i]
			dx += sample.deltaX.toLong()
			dy += sample.deltaY.toLong()
			i++
		}
		// Velocity is total travel divided by total elapsed ms, with the dpi scale removed; under
		// 20 ms of samples the result is 0.
		if (dy < 20) return 0f
		return (dx / AppSettings.getDpiScale() / dy).toFloat()
	}

	fun getTickEvent(): Signal<Event> {
		return tickEvent
	}

	fun setFingers(fingers: Int?) {
		if (this.fingers == fingers) return
		this.fingers = fingers
		// Axes are swapped unless exactly one finger is set, so point.x then holds the pointer's
		// y.
		flipAxis = fingers == null || fingers != 1
	}

	fun start() {
		if (samples == null) return
		velocity = computeVelocity()
		if (velocity > maxVelocity) {
			velocity = maxVelocity
		} else if (velocity < -maxVelocity) {
			velocity = -maxVelocity
		}

		lastTime = Clock.now()
		ticker.start()
	}

	fun onRelease() {
	}

	fun reset() {
		velocity = 0f
		ticker.stop()
	}

	fun onDown(event: PixiEvent) {
		var x = event.getX()
		var y = event.getY()
		if (flipAxis) {
			val t = x
			x = y
			y = t
		}
		val point = MutablePoint(x, y)
		val samples: ArrayList<MotionSample> = ArrayList()
		samples.add(MotionSample(Clock.now(), point))
		this.samples = samples
	}

	fun onMove(event: PixiEvent) {
		val samples = samples ?: return
		var x = event.getX()
		var y = event.getY()
		if (flipAxis) {
			val t = x
			x = y
			y = t
		}
		val point = MutablePoint(x, y)
		val sample = MotionSample(Clock.now(), point)
		val last = samples[samples.size - 1]
		sample.deltaX = point.x - last.point.x
		sample.deltaY = (sample.time - last.time).toFloat()
		samples.add(sample)
	}

	fun onCancel() {
	}
}
