/*
 * Runs a cat's wandering: it walks, slows down, sits for a while, and then walks on, until it
 * passes the left or right bound. doStart subscribes to control-point events and starts a
 * WalkBehavior. doTick counts down the millisecond timers that move the cat between WALK and SIT.
 * When a control point is reached beyond the bound in the current direction, the script finishes.
 * A tap from Cat makes the cat walk again if it was sitting and then sets all its speeds to the
 * top of the speed range.
 */
package yo.lib.gl.town.cat

import random.MathUtil
import util.DirectionUtil
import app.bridge.FloatRange
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.gl.creature.CreatureBehavior
import yo.lib.gl.creature.WalkBehavior

class CatBrowseScript (cat: Cat) : CreatureBehavior(cat) {
    private var state = 0
    private var walkScript: WalkBehavior? = null
    /**
     * -1 means not running. For sitRequestTimer, -1 while walking means the slowdown has already
     * been asked for.
     */
    private var sitRequestTimer = -1f
    private var sitTimer = -1f
    private var speedChangeTimer = -1f
    private var sitPending = false
    @JvmField
    var left = 0f
    @JvmField
    var right = 0f

    private fun enterSit() {
        state = SIT
        val body = creature.body
        body.setAnimationName("default")
        // Picks either sitting pose with equal chance.
        body.selectArmature(if (Random.nextFloat() < 0.5) CatBody.SITUP else CatBody.SITDOWN)
        sitTimer = SIT_TIME_RANGE.randomValue()
    }

    /**
     * Each call makes a new WalkBehavior, resets the sit request and the speed-change timers, and
     * restores the preferred speed as the target speed.
     */
    private fun enterWalk() {
        state = WALK
        val walkScript = WalkBehavior(creature)
        this.walkScript = walkScript
        creature.targetSpeed = creature.preferredSpeed
        sitRequestTimer = SIT_REQUEST_TIME_RANGE.randomValue()
        sitPending = false
        speedChangeTimer = SPEED_CHANGE_TIME_RANGE.randomValue()
        runSubScript(walkScript)
    }

    private fun exited() {
        finish()
    }

    private fun randomiseTargetSpeed() {
        val cat = creature
        val range = Cat.SPEED_RANGE
        // The step is one eighth of the range width: (0.12 - 0.02) / 8 = 0.0125 before scaling.
        var speedVariantFactor = (range.end - range.start) / 8f
        // go extreme
        if (cat.speed - Cat.REGULAR_SPEED * cat.vectorScale < 0 == Random.nextFloat() < 0.5f) {
            speedVariantFactor = -speedVariantFactor
        }
        speedVariantFactor *= cat.vectorScale
        val speedMin = range.start * cat.vectorScale
        // The result is clamped into the scaled speed range.
        cat.targetSpeed = min(range.end * cat.vectorScale, max(speedMin, cat.speed + speedVariantFactor))
    }

    override fun doStart() {
        creature.onControlPoint.add(onControlPointListener)
        enterWalk()
    }

    /**
     * A cat in SIT keeps its state. The listener removal pairs with the add in doStart.
     */
    override fun doFinish() {
        if (state == WALK) {
            state = IDLE
        }
        creature.onControlPoint.remove(onControlPointListener)
    }

    override fun doTick (dt: Long) {
        if (state == WALK) {
            if (sitRequestTimer == -1f) {
                // the cat has slowed down, sit now
                if (sitPending && creature.targetSpeed.isNaN()) {
                    checkNotNull(walkScript).cancel()
                    enterSit()
                }
            } else {
                sitRequestTimer -= dt.toFloat()
                if (sitRequestTimer < 0) {
                    sitRequestTimer = -1f
                    sitPending = true
                    // slow down before entering sit
                    creature.preferredSpeed = creature.speed
                    creature.targetSpeed = STOP_SPEED * creature.vectorScale
                }
            }
            if (!sitPending) {
                // do not randomly change walk speed when sitting
                speedChangeTimer -= dt.toFloat()
                if (speedChangeTimer < 0) {
                    randomiseTargetSpeed()
                    speedChangeTimer = MathUtil.randomInRange(SPEED_CHANGE_TIME_RANGE)
                }
            }
        } else if (state == SIT) {
            if (sitTimer != -1f) {
                sitTimer -= dt.toFloat()
                if (sitTimer < 0) {
                    sitTimer = -1f
                    // After a sit ends, a face flip has a 10% chance, a pose switch 0.9 × 0.2 =
                    // 18%, and walking on 72%.
                    if (Random.nextFloat() < .1f) { // change face direction and continue sitting
                        creature.direction = DirectionUtil.flip(creature.direction)
                        // so that the walk on starts the new way (the direction alone leaves vx)
                        creature.updateXSpeed()
                        sitTimer = SIT_TIME_RANGE.randomValue()
                    } else if (Random.nextFloat() < .2f) { // stay and switch the sit pose
                        val body = creature.body
                        val currentArmature = body.currentArmature
                        body.selectArmature(if (currentArmature?.name == CatBody.SITDOWN) CatBody.SITUP else CatBody.SITDOWN)
                        sitTimer = SIT_TIME_RANGE.randomValue()
                    } else { // walk further
                        enterWalk()
                    }
                }
            }
        }
    }

    /**
     * Reaction to a tap on the cat
     */
    fun tapped() {
        // enterWalk runs first, so the full speed below overrides the target speed that it sets.
        if (state == SIT) {
            enterWalk()
        }
        // run away at full speed
        val speed = Cat.SPEED_RANGE.end * creature.vectorScale
        creature.preferredSpeed = speed
        creature.targetSpeed = speed
        creature.speed = speed
    }

    private val onControlPointListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            val vd = creature.directionSign
            // Only the bound ahead of the cat counts. A cat moving right past left, or left past
            // right, keeps going.
            if (vd > 0 && creature.worldX > right || vd < 0 && creature.worldX < left) {
                exited()
            }
        }
    }

    companion object {
        private const val IDLE = 0
        private const val WALK = 1
        private const val SIT = 2
        private val SPEED_CHANGE_TIME_RANGE = FloatRange(1000f, 15000f)
        /**
         * All timer ranges are in milliseconds, the unit of dt.
         */
        private val SIT_TIME_RANGE = FloatRange(500f, 15000f)
        private val SIT_REQUEST_TIME_RANGE = FloatRange(1000f, 60000f)
        private const val STOP_SPEED = .02f
    }
}
