/*
 * Plays a looping walk animation while moving the creature along x and easing its speed toward a
 * target speed. When a target x is set, the creature faces it on start and on resume and is
 * snapped there and finished once it passes it. Arrival is checked either on every tick or, when
 * checkTargetOnTick is false, at the end of each walk animation loop.
 */
package yo.lib.gl.creature

import app.creature.ArmatureAnimationController
import rs.lib.mp.event.Event

open class WalkBehavior(man: Creature) : CreatureBehavior(man) {
    @JvmField
    var checkTargetOnTick = false
    private var targetX = Float.NaN
    private val bodyCon = ArmatureAnimationController(man, man.body)

    override fun doPlay(isPlay: Boolean) {
        if (creature.isDisposed) return
        bodyCon.isPlaying = isPlay
        if (isPlay) {
            updateDirection()
        }
    }

    override fun doFinish() {
        // The listener is removed even when cancelled; playback is stopped only on a normal
        // finish.
        bodyCon.events.removeListener(this::onLoopComplete)
        if (isCancelled) return
        bodyCon.isPlaying = false
    }

    private fun onLoopComplete(e: Event) {
        // Runs on every loop completion, before the running check.
        creature.controlPoint()
        if (!isRunning) return
        onStep()
    }

    override fun doStart() {
        bodyCon.selectProfile("Profile")
        bodyCon.playAnimation(0, "walk", true)
        faceTarget()
        // Matches the animation's playing state to whether the behavior is currently playing.
        bodyCon.isPlaying = isPlay
        bodyCon.events.addListener(this::onLoopComplete)
    }


    override fun doTick(timeMs: Long) {
        // While the creature is held down, it neither moves nor changes speed.
        if (creature.toHoldOnPress && creature.isPressed()) return
        creature.worldX += creature.vx * timeMs
        if (!creature.targetSpeed.isNaN()) {
            val a = creature.acceleration
            val delta = (if (creature.speed < creature.targetSpeed) a else -a) * timeMs.toFloat()
            val newSpeed = creature.speed + delta
            // A positive product means the new speed is still short of the target. With speed 1,
            // target 2, a 0.01 and 50 ms, the speed goes to 1.5, then to 2 on the next tick, where
            // the product is 0, so targetSpeed is cleared to NaN.
            if ((creature.targetSpeed - newSpeed) * delta > 0) {
                creature.speed = creature.speed + delta
            } else {
                creature.speed = creature.targetSpeed
                creature.targetSpeed = Float.NaN
            }
            creature.updateXSpeed()
        }
        if (checkTargetOnTick) checkTargetReached()
    }

    private fun checkTargetReached() {

        if (targetX.isNaN()) return
        // Direction 1 is set when the target is not to the right, so passing it means worldX
        // dropped below targetX.
        if (creature.direction == 1) {
            if (creature.worldX < targetX) {
                creature.worldX = targetX
                finish()
            }
        } else {
            if (creature.worldX > targetX) {
                creature.worldX = targetX
                finish()
            }
        }

    }

    private fun updateDirection() {
        faceTarget()
    }


    private fun faceTarget() {
        if (targetX.isNaN()) return
        // 2 faces right, 1 faces left; setting the target alone does not turn the creature until
        // start or resume.
        creature.setDirection(if (targetX > creature.worldX) 2 else 1)
        creature.updateXSpeed()
    }

    private fun onStep() {
        if (checkTargetOnTick) return
        checkTargetReached()
    }

    fun getTargetX(): Float {
        return targetX
    }

    fun setTargetX(value: Float) {
        targetX = value
    }
}
