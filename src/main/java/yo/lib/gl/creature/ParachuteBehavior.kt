/*
 * Moves a creature down or up under an open parachute toward a target world y, swinging it and
 * letting wind push it sideways. Starting saves the rotation, installs a custom transform and
 * opens the parachute; every tick rebuilds that transform, moves the creature and finishes once
 * the target is passed; finishing undoes all three.
 */
package yo.lib.gl.creature

import rs.lib.mp.pixi.TransformMatrix
import kotlin.math.cos
import kotlin.math.sin

class ParachuteBehavior(creature: Creature, private val targetY: Float) : CreatureBehavior(creature) {
    private var swingPhase = 0f
    private var savedRotation = Float.NaN
    private var swingAngle = 0f

    // Swings the creature around the parachute pivot point
    private fun updateTransform() {
        // h is the vertical distance from the creature's pivot to the parachute pivot; moving up
        // by h, rotating, then moving back makes the swing turn about the parachute, not the body.
        val h = creature.parachutePivotPoint.y - creature.pivotY
        val t = checkNotNull(creature.customTransform)
        TransformMatrix.reset(t)
        TransformMatrix.scale(t, creature.scaleX, creature.scaleY)
        TransformMatrix.translate(t, 0f, -h)
        TransformMatrix.rotate(t, sin(swingAngle), cos(swingAngle))
        TransformMatrix.translate(t, 0f, h)
        TransformMatrix.translate(t, creature.screenX, creature.screenY)
        creature.customTransformUpdated()
    }

    override fun doFinish() {
        creature.isParachuteOpen = false
        creature.customTransform = null
        creature.rotation = savedRotation
    }

    override fun doStart() {
        // The rotation is saved here so doFinish can restore it, and the transform must exist
        // before updateTransform, which requires it.
        val armature = checkNotNull(creature.body.currentArmature)
        val animation = armature.animation
        savedRotation = creature.rotation
        creature.customTransform = TransformMatrix.create()
        animation.gotoAndStop("default")
        creature.isParachuteOpen = true
        updateTransform()
    }

    override fun doTick(deltaTime: Long) {
        // Advances the phase by pi per second, so a 16 ms tick adds about 0.05 rad.
        swingPhase += (Math.PI * deltaTime.toDouble() / 1000 % Math.PI).toFloat()
        // The swing is sin(phase) times 5 degrees, converted to radians, so it stays within ±5
        // degrees.
        swingAngle = ((sin(swingPhase) * 5).toDouble() * Math.PI / 180).toFloat()
        updateTransform()
        // Direction sign: -1 when a projector is set, else 1; at 160 units per second with
        // vectorScale 1, a 16 ms tick moves 2.56.
        val tmp = creature.projector?.run { -1f }?:1f
        val speed = 160 * tmp
        val dy = speed * creature.vectorScale
        val y = creature.worldY + dy * deltaTime / 1000
        val isLowerThanTargetY = y < targetY
        // Reached means y has passed targetY in the direction of travel; y is then clamped to
        // targetY, and finish runs only after the wind drift.
        val reached = tmp < 0.0 && isLowerThanTargetY || tmp >= 0.0 && !isLowerThanTargetY
        if (reached) {
            creature.worldY = targetY
        } else {
            creature.worldY = y
        }
        if (creature.canDragHorizontally) {
            val windSpeed = creature.landscapeView!!.context.getWindSpeed()
            // Drift grows with the square of wind speed, then takes its sign: wind 5 over 100 ms
            // gives 25 × 0.4 × 0.1 = 1.0 unit.
            var dx = windSpeed * windSpeed * 0.4f * deltaTime / 1000
            if (windSpeed < 0) {
                dx = -dx
            }
            creature.worldX += dx
        }
        if (reached) {
            finish()
        }
    }

}
