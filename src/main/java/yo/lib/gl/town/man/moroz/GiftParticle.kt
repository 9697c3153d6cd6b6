/*
 * Simulates one thrown gift sprite in pixels per millisecond, with y growing downward toward its
 * own ground line yGround. Each tick applies host-scaled gravity in the air, friction on the
 * ground, damped bounces and roll-based spin, then copies x, y and rotation onto the display
 * object. start() registers the particle with the host, which then drives tick(). tick() calls
 * stop() itself once both speeds have settled, which removes the particle from the host's list.
 */
package yo.lib.gl.town.man.moroz

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import kotlin.math.PI
import kotlin.math.abs

class GiftParticle(private val host: GiftParticleHost, mc: DisplayObjectContainer) {
    var mc: DisplayObject = mc
        private set
    @JvmField
    var running = false
    private var startScaleX = 0f
    private var startScaleY = 0f
    @JvmField
    var box = false
    @JvmField
    var stripe = false
    var stripeRotation = 0f
    @JvmField
    var stripeRotationSpeed = 0.6f
    @JvmField
    var rotation = 0f
    @JvmField
    var x = 0f
    @JvmField
    var y = 0f
    @JvmField
    var elasticity = 0.4f
    @JvmField
    var xSpeed: Float = 0f
    @JvmField
    var ySpeed: Float = 0f
    @JvmField
    var yGround: Float = 0f
    /**
     * Per-instance counter value, used only to give each display object a distinct name.
     */
    private val myId = ourId++

    init {
        mc.name = "particle-" + myId
        mc.setInteractive(false)
    }

    fun start() {
        running = true
        startScaleX = mc.scaleX
        startScaleY = mc.scaleY
        host.particleStarted(this)
    }

    fun stop() {
        host.particleStopped(this)
        running = false
    }

    fun tick(dt: Long) {
        // Caps the step at 50 ms so a long frame gap cannot carry a particle far past its ground
        // line in one jump.
        val maxDt = 50
        var dt = dt
        if (dt > maxDt) {
            dt = maxDt.toLong()
        }
        val t = dt.toFloat()
        // calculate gravity
        var gravity = 0f
        if (y < yGround) {
            gravity = this.host.groundAcceleration * this.host.scale
        }

        var xDrag = 0f
        // Friction acts only while resting exactly on the ground: with xSpeed 0.1 and t 16, xDrag
        // is -0.00015 and the speed drops to 0.0976. If a step would flip its sign, the speed is
        // zeroed instead.
        if (y == this.yGround && xSpeed != 0f) {
            val g = 1.5f
            xDrag = -g * xSpeed / 1000
            val vPre = xSpeed + xDrag * t
            if (vPre * xSpeed < 0) {
                xSpeed = 0f
                xDrag = 0f
            }
        }

        xSpeed += xDrag * t
        val vPre = ySpeed + gravity * t
        if (vPre * ySpeed == -1f) {
            gravity = 0f
        }

        // If this step would carry the particle below yGround, gravity is skipped so the bounce
        // below works from the current speed.
        if ((ySpeed + gravity * t) * t + y > yGround) {
            gravity = 0f
        }

        ySpeed += gravity * t
        x += xSpeed * t
        y += ySpeed * t
        // A bounce snaps the particle to the ground, keeps 75% of its horizontal speed and
        // reverses the vertical speed scaled by elasticity: 0.2 becomes -0.08 at elasticity 0.4.
        if (ySpeed > 0 && y > yGround) {
            y = yGround
            xSpeed = 0.75f * xSpeed
            ySpeed = -elasticity * ySpeed
            val zeroV = 0.01f
            if (abs(ySpeed) < zeroV * host.scale) {
                ySpeed = 0f
                if (xSpeed == 0f) {
                    stop()
                    return
                }
            }
        }

        // Horizontal motion under 0.005 px/ms per unit of host scale counts as stopped; the
        // particle ends once vertical motion is also zero.
        if (abs(xSpeed) < 0.005f * host.scale) {
            xSpeed = 0f
            if (ySpeed == 0f) {
                stop()
                return
            }
        }

        // a slow box keeps turning the way it rolls until it is upright again
        val rotationSpeedCoef = 0.15f
        // Spin follows the roll: at scale 1, an xSpeed of 0.04 gives 0.006 rad/ms.
        var rotationSpeed = rotationSpeedCoef * xSpeed / host.scale
        val minRotationSpeed = 0.0055f
        if (box && xSpeed != 0f) {
            if (abs(rotationSpeed) < minRotationSpeed) {
                rotationSpeed = 0f
                if (rotation != 0f) {
                    rotationSpeed = if (xSpeed > 0) minRotationSpeed else -minRotationSpeed
                    val rotationPre = rotation + rotationSpeed * t
                    if (rotationSpeed > 0 && rotationPre > 2 * PI || rotationSpeed < 0 && rotationPre < 0) {
                        rotation = 0f
                        rotationSpeed = 0f
                    }
                }
            }
        }

        rotation += rotationSpeed * t
        // Keeps rotation in [0, 2π) for any value down to -2π, which the upright check above
        // relies on.
        rotation = ((rotation + PI * 2) % (PI * 2)).toFloat()
        mc.x = x
        mc.y = y
        mc.rotation = rotation
    }

    companion object {
        private var ourId = 0L
    }

}
