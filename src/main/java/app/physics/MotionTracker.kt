/*
 * Records the tracked foot's position, moves its clip and estimates its velocity from the
 * positions recorded in the last 150 ms. Each recordPosition call timestamps the point, drops
 * stale ones and recomputes the velocity. BallPhysics reads the position, radius and velocity
 * point, which is returned live rather than copied, when it resolves kicks.
 */
package app.physics

import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.pixi.TextureBitmap
import core.Clock

class MotionTracker(private val game: ActivityHandler, private val clip: TextureBitmap) {

    private var enabled: Boolean = true
    private val velocity = MutablePoint()
    private var x: Float = 0.0f
    private var y: Float = 0.0f
    private val timedPoints = mutableListOf<TimedPoint>()
    var radius: Float = 0.0f


    fun isEnabled(): Boolean {
        return enabled
    }

    fun getClip(): TextureBitmap {
        return clip
    }


    fun getVelocity(): MutablePoint {
        return velocity
    }

    fun getX(): Float {
        return x
    }

    fun getY(): Float {
        return y
    }

    fun setEnabled(value: Boolean) {
        this@MotionTracker.enabled = value
    }

    fun recordPosition(x: Float, y: Float) {
        this@MotionTracker.x = x
        this@MotionTracker.y = y
        val now = Clock.now()
        timedPoints.add(TimedPoint(now, MutablePoint(x, y)))
        clip.setX(x)
        clip.setY(y)
        computeVelocity()
    }

    private fun computeVelocity() {
        val now = Clock.now()
        val maxMs = 150

        // Points 150 ms old or older are dropped, so the estimate reflects only recent motion.
        while (!timedPoints.isEmpty() && now - timedPoints[0].getTimestamp() >= maxMs) {
            timedPoints.removeAt(0)
        }

        val count = timedPoints.size
        var distX = 0f
        var distY = 0f
        var timeSpan = 0L

        if (count != 0) {
            var previousPoint: TimedPoint? = null
            for (i in 0..<count) {
                val currentPoint = timedPoints[i]
                if (previousPoint != null) {
                    // Summing consecutive differences telescopes to last minus first, and timeSpan
                    // likewise to the newest minus the oldest timestamp.
                    distX += currentPoint.getPoint().x - previousPoint.getPoint().x
                    distY += currentPoint.getPoint().y - previousPoint.getPoint().y
                    timeSpan += currentPoint.getTimestamp() - previousPoint.getTimestamp()
                }
                previousPoint = currentPoint
            }

            val minTimeMs = 20L

            // A span under 20 ms, including a single point, gives zero velocity rather than a
            // noisy spike.
            if (timeSpan < minTimeMs) {
                velocity.x = 0f
                velocity.y = 0f
                return
            }

            val timeF = timeSpan.toFloat()
            distX /= timeF
            distY /= timeF
        }

        // Turns pixels per millisecond into BallPhysics units: 30 px over 100 ms is 0.3, and with
        // game.scale 1 it becomes 0.3 * 5 = 1.5.
        val scale = 1000 / (200 * game.scale)

        val speedX = distX * scale
        val speedY = distY * scale

        velocity.x = speedX
        velocity.y = speedY
    }
}
