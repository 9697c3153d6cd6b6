/*
 * Simulates a ball sprite that falls under gravity with quadratic drag, bounces off the game's
 * side walls and is kicked upward by the tracked foot. update turns elapsed milliseconds into
 * seconds and advances velocity, then position. It bounces the ball off the side walls, reports a
 * drop past the bottom edge, and then runs collideWithFoot, spin rotation and any pending scale
 * animation, in that order. Positions go through setX/setY so the clip follows, and horizontal
 * velocity goes through setVelocityX so spin stays tied to it. lastScale is both the current
 * display size and the ball's collision radius.
 */
package app.physics

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sqrt
import math.FloatUtils
import rand.Random2
import rs.lib.mp.pixi.TextureBitmap

class BallPhysics(private val game: ActivityHandler, val clip: TextureBitmap) {

    companion object {
    }

    /**
     * Current display size and collision radius; it starts at 0 until setDisplaySize is called.
     */
    private var lastScale: Float = 0.0f
    /**
     * Base size: setDisplaySize gives the clip a scale relative to it, so a display size equal to
     * scale means clip scale 1.
     */
    var scale: Float = 0.0f
    private var x: Float = 0.0f
    private var y: Float = 0.0f

    private var velocityX: Float = 0.0f
    private var velocityY: Float = 0.0f
    private var accelX: Float = 0.0f // Stays 0 for left-right motion
    private var accelY: Float = 0.0f // Gravity and drag

    private var spin = 0f
        set(value) = Unit.also { field = value }

    /**
     * -1 means no scale animation is running; update resets it to -1 once the target is reached.
     */
    private var targetScale: Float = -1f
    private var scaleSpeed: Float = -1f

    private var gravityScale = 1.0f;


    fun reset() {

    }

    fun setDisplaySize(scale: Float) {
        // Skips redundant clip updates when the size is unchanged.
        if (lastScale == scale) return
        this.lastScale = scale
        clip.setScale(scale / this.scale)
    }

    fun animateToScale(value: Float) {
        // The target is relative to the base scale: value 0.5 with scale 40 animates toward 20,
        // and NaN animates back to 40.
        this.targetScale = if (value.isNaN()) this.scale else this.scale * value
        this.scaleSpeed = 0.02f
    }

    fun setX(x: Float) {
        this.x = x
        clip.setX(this.x)
    }

    fun setY(y: Float) {
        this.y = y
        clip.setY(this.y)
    }

    private fun playKickSound(velocityY: Float) {
        // Volume is 20 times FloatUtils.mapRange of the vertical speed, mapped from 4..7 onto
        // 0.1..0.7, so harder kicks play louder, panned by the ball's x.
        val volume = 20 * FloatUtils.mapRange(kotlin.math.abs(velocityY), 4f, 7f, 0.1f, 0.7f);
        game.playSound("soccer_kick", volume, this.x);
    }

    fun collideWithFoot() {
        val config = game.config;
        val footTracker = game.getFoot();
        // Sum of foot and ball radii, the centre distance at which the two circles touch.
        val ballRadius = footTracker.radius + lastScale;
        val dx = x - footTracker.getX();
        val dy = y - footTracker.getY();
        val distance = sqrt(dx.pow(2) + dy.pow(2));
        val overlap = distance - ballRadius;


        // Kicks only when the circles overlap and the ball is moving down (positive velocityY), so
        // a ball already rising through the foot is not kicked twice.
        if (overlap < 0 && velocityY > 0) {
            game.onKick();

            // Moves the ball out along the centre line by the overlap: distance 30, radii sum 40,
            // dx 30, dy 0 gives x + 10.
            setX(x - dx * overlap / distance);
            setY(y - dy * overlap / distance);

            // recompute after pushing the ball out of the foot
            val dxs = x - footTracker.getX();
            val dys = y - footTracker.getY();
            val cosFootImpactAngle =
                    dxs /
                    sqrt(dxs.pow(2) + dys.pow(2));
            // Only upward offsets (dys <= 0) count, so a ball below the foot centre gets a sine of
            // 0.
            val sinFootImpactAngle = -(if (dys > 0) 0f else dys) /
                    sqrt(dxs.pow(2) + dys.pow(2));

            if (sinFootImpactAngle < 0) throw Error("cosFootImpactAngle < 0");

            val foscale = 1 * config.kickPower();

            // True unless the foot is moving up faster than 0.5; only then can the random boost
            // apply.
            val footSlower = footTracker.getVelocity().y > -0.5;

            // Floors the incoming speed at 4, so even a slow-falling ball leaves with a usable
            // kick.
            if (velocityY < 4) {
                velocityY = 4.0f;
            }

            if (abs(velocityY) < 5) {
                // A speed of 4 becomes 4.8 here, then may be boosted, then is scaled by kickPower.
                velocityY *= 1.2f // 20% accelerate

                if (footSlower && Random2.Default.nextFloat() < config.boostChance()) {
                    velocityY *= config.boostFactor(); // boost
                }

                velocityY *= foscale;
            }
            if (y > footTracker.getY()) {
                // A ball hit from below the foot centre gets a fixed speed of 8, replacing the
                // computed one.
                velocityY = 8f // ball below the foot center
            }
            // Flips the downward speed into an upward launch before the foot's own vertical motion
            // is added.
            velocityY = -velocityY

            velocityY += footTracker.getVelocity().y;

            playKickSound(velocityY);

            // Side speed rises from 0 toward 2 with how sideways the hit is: cos 1 and
            // sideKickFactor 1 give 2 * (1 - e^-1) ≈ 1.26, and the sign follows which side of the
            // foot the ball is on.
            val sideSpeed = 2.0f * (1.0 - exp((-abs(cosFootImpactAngle) * config.sideKickFactor()).toDouble())).toFloat()
            setVelocityX(if (cosFootImpactAngle < 0) -sideSpeed else sideSpeed)

            // add the foot's horizontal velocity
            setVelocityX(velocityX + footTracker.getVelocity().x);

            this.updateSpin();
        }
    }

    fun update(deltaTime :Long) {

        val dtSeconds = deltaTime.toFloat() / 1000.0f

        // Gravity with quadratic drag against the vertical motion
        accelY = (9.8f * gravityScale + 0.02f * velocityY * velocityY * (if (velocityY > 0) -1 else 1) * (9.8f * gravityScale)) / gravityScale

        // Update Velocity (vf = vi + at)
        setVelocityX(velocityX + (accelX * dtSeconds))
        velocityY += (accelY * dtSeconds)
        // Update Position (dx = vf * t)
        val scale = game.scale

        // Velocities are in units per second and are scaled by 200 * game.scale pixels;
        // MotionTracker converts foot speed back into the same units.
        val speed = 200 * scale

        setX(x + (velocityX * dtSeconds * speed))
        setY(y + (velocityY * dtSeconds * speed))

        // --- Collision Detection ---

        val goal = game.getY() + game.getHeight();

        // The ball counts as dropped only once its top edge (y - radius) passes the bottom of the
        // game area.
        if (y - lastScale > goal) {
            game.onBallDropped(this);
        }


        val config = game.config;

        if (x - lastScale < game.getX()) {
            setX(game.getX() + lastScale);
            setVelocityX(-velocityX);
            // After mirroring, a slow leftward bounce is raised to at least minWallSpeed moving
            // right.
            if (velocityX < config.minWallSpeed()) {
                setVelocityX(config.minWallSpeed());
            }
        } else if (x + lastScale > game.getX() + game.getWidth()) {
            setX(game.getX() + game.getWidth() - lastScale);
            // Clamping before the negation makes the ball leave the right wall at -minWallSpeed or
            // faster.
            if (velocityX < config.minWallSpeed()) {
                setVelocityX(config.minWallSpeed());
            }
            setVelocityX(-velocityX);
        }

        collideWithFoot();

        clip.setRotation(clip.getRotation() + this.spin)

        val fit = this.targetScale


        if (fit != -1.0f) {
            // At 0.02 per millisecond, a 16 ms frame changes the size by 0.32; an overshoot snaps
            // to the target and ends the animation.
            val scaleRatePerSecond = scaleSpeed * deltaTime
            if (fit > lastScale) {
                setDisplaySize(lastScale + scaleRatePerSecond);

                if (lastScale >= fit) {
                    setDisplaySize(fit);
                    targetScale = -1f;
                }
            } else {

                setDisplaySize(lastScale - scaleRatePerSecond);

                if (lastScale <= fit) {
                    setDisplaySize(fit);
                    targetScale = -1f;
                }
            }
        }

    }

    private fun setVelocityX(x: Float) {
        velocityX = x
        updateSpin();
    }

    private fun updateSpin() {
        // Spin is degrees per update equal to ten times velocityX, stored in radians: velocityX
        // 1.5 gives 15° ≈ 0.262 rad.
        spin = ( (velocityX * 10).toDouble() * Math.PI / 180 ).toFloat()
    }

}
