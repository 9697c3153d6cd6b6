package gesture

import core.Clock
import rs.lib.mp.pixi.PixiEvent
import settings.AppSettings

/**
 * Speed of a drag along one axis (mode 1: vertical, others: horizontal), from the moves of the
 * last 150 ms, in density-independent pixels per ms.
 */
class VelocityTracker {
    private class Sample(val time: Long, val position: Float)

    private val samples = ArrayList<Sample>()
    private var vertical = false
    private var tracking = false

    fun setMode(mode: Int) {
        vertical = mode == 1
    }

    fun startTracking(event: PixiEvent) {
        samples.clear()
        tracking = true
        addMove(event)
    }

    fun addMove(event: PixiEvent) {
        if (!tracking) return
        samples.add(Sample(Clock.now(), if (vertical) event.getY() else event.getX()))
    }

    /**
     * Ends the gesture: later moves are ignored, and the samples stay for computeVelocity.
     */
    fun reset() {
        tracking = false
    }

    /**
     * 0 with fewer than two recent samples or under 20 ms of motion.
     */
    fun computeVelocity(): Float {
        val now = Clock.now()
        while (samples.isNotEmpty() && now - samples[0].time >= 150) samples.removeAt(0)
        if (samples.size < 2) return 0f
        val first = samples[0]
        val last = samples[samples.size - 1]
        val dt = last.time - first.time
        if (dt < 20) return 0f
        return (last.position - first.position) / AppSettings.scale / dt
    }
}
