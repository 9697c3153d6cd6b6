/*
 * Drives one sheep of a SheepFlock. The sheep repeatedly picks a random target inside the flock's
 * current pivotRect, walks to it in a straight line, and then picks the next. start() issues the
 * first step, tick() advances it, and the flock calls updateLight to tint the sheep.
 */
package yo.lib.gl.effects.sheep

import rs.lib.mp.color.ColorTransform
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.MutablePoint
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView

class Sheep (private val flock: SheepFlock, landscapeView: LandscapeView, dob: DisplayObject) : LandscapeActor(landscapeView, dob) {

    private val myTargetPoint = MutablePoint()
    private var stepLength = Float.NaN
    private var stepProgress = 0f
    private var speed = 0f

    // The wool colour, read by updateLight; it stands in for the display object's tint colour.
    private var woolColor = 0xCCCCCC
    override fun getColor() = woolColor
    override fun setColor(rgb: Int) { woolColor = rgb }

    private fun onStepFinish() {
        stepProgress = 0f
        stepLength = 0f
        startNextStep()
    }

    private fun startNextStep() {
        val rect = flock.pivotRect
        val point = flock.randomisePointInsideArea(rect)
        myTargetPoint.x = point.x
        myTargetPoint.y = projector!!.toZ(point.y)
        if (speed == 0f) {
            speed = 0.001f
        } else {
            // After a fast step the sheep keeps a fast pace with probability 0.7; after a slow
            // step it takes one with probability 0.2. A fast pace is 0.002–0.007 per ms and the
            // slow one is 0.001, and both are then scaled by vectorScale.
            val stayProbability = if (speed > 0.001f * flock.vectorScale) 0.7f else 0.2f
            val probability = Math.random()
            if (probability < stayProbability) speed = ((2 + Math.random() * 5) / 1000).toFloat() else speed = 0.001f
        }
        speed *= flock.vectorScale
        val dx = myTargetPoint.x - worldX
        val dz = myTargetPoint.y - worldZ
        stepLength = Math.sqrt((dx * dx + dz * dz).toDouble()).toFloat()
        stepProgress = 0f
        // Velocity is the unit direction times speed. For example, dx 30 and dz 40 give stepLength
        // 50, and at speed 0.001 they give vx 0.0006 and vz 0.0008.
        vx = dx * speed / stepLength
        vz = dz * speed / stepLength
    }

    private val colorTransform = ColorTransform.create()
    fun start() {
        startNextStep()
    }

    override fun tick(millisecondsPassed: Long) {
        super.tick(millisecondsPassed)
        // Speed stays zero until start() is called, so an unstarted sheep does not move.
        if (speed == 0f) return
        val dt = millisecondsPassed.toFloat()
        stepProgress += speed * dt
        if (stepProgress > stepLength) {
            onStepFinish()
        } else {
            worldX += vx * dt
            worldZ += vz * dt
        }
    }

    fun updateLight(airColorTransform: FloatArray, zz: Float) {
        ColorTransform.setColor(colorTransform, color, zz)
        ColorTransform.multiply(colorTransform, airColorTransform)
        DisplayUtil.applyColorTransform(content, colorTransform)
    }
}
