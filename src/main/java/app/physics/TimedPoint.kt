package app.physics

import rs.lib.mp.pixi.MutablePoint

/**
 * Pairs a Clock.now() timestamp with a recorded position for MotionTracker's velocity window.
 */
class TimedPoint(private val timestamp: Long, private val point: MutablePoint) {

    fun getTimestamp(): Long {
        return timestamp
    }

    fun getPoint(): MutablePoint {
        return point
    }
}
