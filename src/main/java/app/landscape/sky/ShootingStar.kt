/*
 * Animates one shooting star as a four-cornered color rect moving along a random straight path
 * across its StarSky. Construction computes the path, shapes and rotates the streak, and registers
 * it with the sky. start positions the star and drives it from a 33 ms timer. finish runs once
 * progress passes the end of the path; it stops the timer and unregisters the star.
 */
package app.landscape.sky

import app.bridge.FloatRange
import geom.Segment as Trajectory
import random.MathUtil
import rand.Random2
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.ColorRect
import timer.DelayTimer
import kotlin.math.PI
import kotlin.math.tan

class ShootingStar(private val box: StarSky) : ColorRect() {
    private var progress = 0f
    private val timer = DelayTimer(33)
    private val length = 150f
    /**
     * Computed during construction from the sky's current size, so the sky must already have a
     * width and height.
     */
    private val path: Trajectory = computeTrajectory()

    // px per second
    private val distance = 2000f

    init {
        // The quad is long along its local y axis: 0.8 wide at -length/2 and 1.0 wide at
        // +length/2. The narrow end is half-alpha white and the wide end is fully transparent.
        setCorner(0, -0.4f, -length / 2)
        setCorner(1, 0.4f, -length / 2)
        setCorner(2, -0.5f, length / 2)
        setCorner(3, 0.5f, length / 2)
        val frontColor = ColorUtil.applyAlpha(0x00ffffff, 0.5f)
        val backColor = ColorUtil.applyAlpha(0x00ffffff, 0f)
        setVertexColorArgb(0, frontColor)
        setVertexColorArgb(1, frontColor)
        setVertexColorArgb(2, backColor)
        setVertexColorArgb(3, backColor)
        // The path angle is treated as degrees, turned by 90 and converted to radians, so the
        // quad's long y axis lines up with the path.
        rotation = ((path.angle() + 90) / 180f * PI).toFloat()
        box.addChild(this)
        box.addStar(this)
    }

    private val listener = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            // Seconds come from the timer's elapsed value times its 33 ms interval. At 2000 px per
            // second, a 1000 px path is finished just after half a second.
            val elapsed = timer.elapsed() * timer.interval() / 1000f
            val d = elapsed * distance
            progress = d / path.length()
            x = path.start.x + path.dx() * progress
            y = path.start.y + path.dy() * progress
            if (progress > 1.0) finish()
        }
    }

    private fun computeTrajectory(): Trajectory {
        // degrees
        var a = MathUtil.randomInRange(FloatRange(20f, 70f))
        val startX = Random2.nextFloat() * box.width
        val startY = 0f
        var endX = box.width
        if (startX > box.width / 2) {
            // On the right half the angle is mirrored to 180 minus a, so the star heads left: 30
            // becomes 150.
            a = (90 - a) * 2f + a
            endX = 0f
        }
        val tgA = tan(a * PI / 180f).toFloat()
        var endY = box.height
        val dy = (endX - startX) * tgA
        // The star ends at the side edge unless it would pass the bottom first. For example, with
        // width 1000, height 400, startX 200 and a of 30, dy is about 462, which is more than 400,
        // so endY stays 400 and endX becomes about 893.
        if (tgA == 0f || Math.abs(dy) < box.height) {
            endY = startY + dy
        } else {
            endX = (endY - startY) * (1 / tgA) + startX
        }
        return Trajectory(startX, startY, endX, endY)
    }

    fun finish() {
        timer.stop()
        timer.events.removeListener(listener)
        box.removeChild(this)
        box.removeStar(this)
    }

    fun start() {
        // Positions the star once right away instead of waiting for the first tick.
        listener.onEvent(null)
        timer.events.addListener(listener)
        timer.start()
    }
}
