/*
 * Moves an airplane sprite sideways across the landscape each tick. When tapped, it flies one to
 * three full loops before drifting off screen. The tap handler arms a sequence by setting the
 * target turn speed, target speed and state; tick eases turnSpeed and speed toward those targets,
 * rotates the sprite, counts finished loops and advances the world position. doAdded subscribes to
 * the landscape context's change event and applies the lighting, and doRemoved undoes both.
 */
package airplane

import app.bridge.Direction
import math.FloatUtils
import rand.Random2
import random.MathUtil
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiEvent
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import landscape2.LandscapeContext
import landscape2.ChangeFlags as LandscapeContextDelta
import yo.lib.mp.gl.landscape.core.LandscapeView
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class AirplaneActor(landscapeView: LandscapeView, mc: DisplayObjectContainer) : LandscapeActor(landscapeView, mc) {
    /**
     * Either idleState or activeState. While active, tick ramps the turn speed and never reports
     * the plane as exited.
     */
    private var state: Int = idleState
    var speed = 0.05f
    var targetSpeed = speed
    /**
     * Change in speed per unit of tick delta. tick steps speed toward targetSpeed by acceleration
     * × delta and snaps to the target once a step would reach or pass it.
     */
    private var acceleration = 0.0002f
    /**
     * Angle in [0, 2π) that ends a loop. The tap stores the current wrapped rotation here, so each
     * loop is a turn back round to that angle.
     */
    private var targetRotation = 0f

    var turnFactor = 5f

    private var turnSpeed = 0f
    var targetTurnSpeed = 0f
    var turnAcceleration = TURN_SPEED_ACCELERATION

    var identityScale = 0.5f
        set(value) {
            field = value
        }
    var perspectiveDistance = 1000f

    private var turnSequenceActive = false
    /**
     * Loops still to fly in the current sequence; when it reaches zero in tick, the plane returns
     * to idle.
     */
    private var turnsLeft = 0
    private val pointerDispatcher = TapListener()
    private val pointerHandler: TapListener.Handler2
    private val contextDeltaListener: EventListener<DeltaEvent>
    /**
     * Tints the container child named "color" with the given light color.
     */
    override fun setColor(value: Int) {
            getContainer().getChildByName("color").setColorLight(value)
        }


    init {
        // The shared counter gives each actor created in the process a distinct name.
        name = "airplane-" + nextId++
        setMcDirection(1)
        distance = 1000f
        isInteractive = true
        pointerHandler = object : TapListener.Handler2() {
            override fun handle(e: PixiEvent?) {
                if (turnSequenceActive) return
                turnSequenceActive = true
                targetTurnSpeed = TURN_SPEED_TARGET_LEFT_RIGHT
                turnAcceleration = TURN_SPEED_ACCELERATION
                // Raises the target to a random 3.5 to 5 times the current speed; tick eases
                // toward it rather than jumping.
                targetSpeed = speed * MathUtil.randomBetween(3.5f, 5f)
                state = AirplaneActor.getActiveState()
                targetRotation = ((this@AirplaneActor.rotation + 2 * PI) % (2 * PI)).toFloat()

                // One draw picks the loop count: r below 0.05 gives 3, r from 0.05 up to 0.2 gives
                // 2, and anything else keeps 1, which are chances of 5%, 15% and 80%.
                turnsLeft = 1
                val r = Random2.defaultImpl.nextDouble()
                if (r < 0.05) {
                    turnsLeft = 3
                } else if (r < 0.2) {
                    turnsLeft = 2
                }
            }
        }
        contextDeltaListener = object : EventListener<DeltaEvent> {
            override fun onEvent(o: DeltaEvent) {
                handleDelta(o)
            }

            private fun handleDelta(event: DeltaEvent) {
                // Ignores change events that arrive after the actor has been disposed.
                if (isDisposed) return
                val e = event.value as LandscapeContextDelta
                if (e.allChanged || e.lightChanged) {
                    updateLight()
                }
            }
        }
    }

    private fun updateLight() {
        // Looks up the color transform 1000 beyond the actor's own distance, then applies it to
        // the sprite.
        val distance = distance + 1000f
        val colorTransform = requestColorTransform()
        landscapeView.context.findColorTransform(colorTransform, distance)
        applyColorTransform()
    }

    override fun doAdded() {
        super.doAdded()
        landscapeView.context.changeEvent.add(contextDeltaListener)
        pointerDispatcher.attach(this, pointerHandler)
        updateLight()
    }

    override fun doRemoved() {
        landscapeView.context.changeEvent.remove(contextDeltaListener)
        pointerDispatcher.detach()
        super.doRemoved()
    }

    override fun tick(delta: Long) {
        super.tick(delta)
        var doneTurn = false
        if (turnSpeed != 0.0f) {
            // The sign comes from the facing direction, so left- and right-facing planes loop in
            // mirrored senses.
            var rotationDelta = - turnSpeed * Direction.getSign(getDirection()) * delta
            val rotation = ((rotation + 2 * PI) % (2 * PI)).toFloat()
            this.rotation = ((rotation + rotationDelta + 2 * PI) % (2 * PI)).toFloat()

            // the turn is done once the rotation has passed the target angle
            doneTurn = FloatUtils.isAngleBetween(rotation, this.rotation, targetRotation, rotationDelta < 0) || this.rotation == targetRotation
            // On the last loop, crossing angle π drops the target to the lower forward turn speed
            // with a smaller acceleration, so the turn slows over the final half of the loop.
            if ((FloatUtils.isAngleBetween(rotation, this.rotation, PI.toFloat(), rotationDelta < 0) || this.rotation == PI.toFloat()) && turnsLeft == 1) {
                targetTurnSpeed = TURN_SPEED_TARGET_FORWARD
                turnAcceleration = 1.0471975e-06f
            }
        }

        if (state == activeState) {
            if (turnSpeed != targetTurnSpeed) {
                var speedDelta = if (turnSpeed < targetTurnSpeed) {
                    turnAcceleration
                } else {
                    -turnAcceleration
                }
                speedDelta *= delta
                // Steps only while turnSpeed would still be short of the target afterwards,
                // otherwise snaps to it, so it never overshoots.
                if ((targetTurnSpeed - (turnSpeed + speedDelta)) * speedDelta > 0) {
                    turnSpeed += speedDelta
                } else {
                    turnSpeed = targetTurnSpeed
                }
            }

            if (doneTurn) {
                turnsLeft--
                if (turnsLeft == 0) {
                    // With turnSpeed zero, tick skips the rotate block; targetSpeed keeps its
                    // raised value.
                    state = idleState
                    turnSpeed = 0f
                    targetTurnSpeed = 0f
                } else {
                    // turn again
                    val r = Random2.defaultImpl.nextDouble()
                    // With one loop left, a 50% draw raises the target speed by a further 20%.
                    if (r < 0.5 && turnsLeft == 1) {
                        targetSpeed *= 1.2f
                    }
                }
            }
        }

        if (speed != targetSpeed) {
            var speedDelta = if (speed < targetSpeed) {
                acceleration
            } else {
                -acceleration
            }
            speedDelta *= delta
            // Example: speed 0.05, target 0.2, acceleration 0.0002, delta 16 give a step of
            // 0.0032, and (0.2 − 0.0532) × 0.0032 > 0, so speed becomes 0.0532. Near the target
            // the product turns non-positive and speed snaps to 0.2.
            if ((targetSpeed - (speed + speedDelta)) * speedDelta > 0) {
                speed += speedDelta
            } else {
                speed = targetSpeed
            }
        }
        // Farther planes move less per tick: at perspectiveDistance 1000 and distance 2000, each
        // step is halved.
        val taperDistance = perspectiveDistance / distance
        val cameraOrientation = this.rotation
        // Direction 2 flies opposite the nose angle. With rotation 0, velocityOrientation is π and
        // dx = −cos π = +1, so the plane moves right; direction 1 gives dx = −1 and moves left.
        var velocityOrientation = if (getDirection() == 2) {
            cameraOrientation + PI.toFloat()
        } else {
            cameraOrientation
        }
        var dx = -cos(velocityOrientation.toDouble()).toFloat()
        var dy = -sin(velocityOrientation.toDouble()).toFloat()

        dx = dx * speed * delta * taperDistance
        dy = dy * speed * delta * taperDistance

        setWorldX(getWorldX() + dx)
        setWorldY(getWorldY() + dy)
        // Reports exit only once the plane is a full width past the edge it is heading for, and
        // never during a sequence.
        if (dx < 0) {
            if (getWorldX() + getWidth() < 0 && state != activeState) {
                exited()

            }
        } else {
            if (getWorldX() - getWidth() > landscapeView.landWidth && state != activeState) {
                exited()
            }
        }
    }

    companion object {
        private const val TURN_SPEED_TARGET_LEFT_RIGHT = 0.0026179939f
        private const val TURN_SPEED_TARGET_FORWARD = 0.0006981317f
        private const val TURN_SPEED_ACCELERATION = 1.7453293e-06f
        private var nextId = 0
        private var idleState = 0
        private var activeState = 1

        fun getActiveState(): Int {
            return AirplaneActor.activeState
        }
    }
}
