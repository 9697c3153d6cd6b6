/*
 * Drives a man seated on a bench with timers that count down by dt in doTick, where -1 means
 * inactive. doStart marks the seat occupied and either sits at once or stands for 250 first. sit
 * arms the timeout and the posture changes, and starts an "enough" countdown when conditions turn
 * bad. A tap, the timeout or "enough" leads to requestStandExit, whose short timer sets
 * isExitPending. The exit then finishes at the end of that tick, and doFinish releases the seat
 * and notifies exitHandler unless the script was cancelled.
 */
package yo.lib.gl.town.bench

import random.MathUtil
import rand.Random2
import app.bridge.FloatRange
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.PixiEvent
import landscape2.ChangeFlags as LandscapeContextDelta
import yo.lib.gl.town.man.ManScript

class ManBenchScript(private val bench: BenchPart, private val seat: BenchSeat) : ManScript(checkNotNull(seat.man)) {
    private var isExitPending = false
    var startSitting = false
    private var standTimer: Long = -1L
    private var timeoutTimer: Long = -1L
    private var enoughTimer: Long = -1L
    private var changePostureTimer: Long = -1L
    // milliseconds
    private var exitStandTimer: Float = -1f
    /**
     * Re-evaluates conditions on full or weather changes, so bad weather can end the sitting
     * early.
     */
    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val e = value as DeltaEvent
            val delta = e.value as LandscapeContextDelta
            if (delta.allChanged || delta.weatherChanged) {
                updateEnough()
            }
        }
    }

    private fun changePosture() {
        val manBody = this.man.manBody
        // The posture is left alone while manBody.newspaper is set.
        if (!manBody.newspaper) {
            manBody.randomiseSitPosture(false)
        }
    }

    private fun requestExit() {
        isExitPending = true
    }

    /**
     * Cancels posture changes so the man stays still while standing up. It resets world Y to 0 and
     * starts the exit countdown; EXIT_STAND_RANGE is 200–200, so this is always 200.
     */
    private fun requestStandExit() {
        if (changePostureTimer != -1L) {
            changePostureTimer = -1L
        }
        man.setWorldY(0f)
        man.manBody.selectArmature("Front")
        exitStandTimer = MathUtil.randomLongInRange(EXIT_STAND_RANGE).toFloat()
    }

    private fun sit() {
        val man = this.man
        // Dragging up is blocked while seated; doFinish restores it.
        man.canDragUp = false
        man.manBody.randomiseSitPosture(Random2.nextDouble() < 0.5)
        man.setWorldX(seat.x)
        // World Y is projected from the bench's screen Y at the bench's depth, which needs a
        // projector.
        val projector = man.projector ?: throw IllegalStateException("Required value was null.")
        man.setWorldY(projector.toWorldY(this.bench.seatScreenY, this.bench.z))
        man.setWorldZ(bench.z)
        man.setDirection(4)
        timeoutTimer = MathUtil.randomLongInRange(TIMEOUT_RANGE)
        changePostureTimer = MathUtil.randomLongInRange(CHANGE_POSTURE_RANGE)
        updateEnough()
    }

    private fun stand() {
        val manBody = man.manBody
        manBody.selectArmature("Front")
        val action = manBody.requireCurrentArmature().getAnimation()
        action.gotoAndStop("default")
        standTimer = 250L
    }

    /**
     * Returns when the state already matches: good with no timer, or bad with a timer already
     * running (left unrestarted). Good with a timer cancels it; bad with none starts a random
     * 10000–60000 countdown.
     */
    private fun updateEnough() {
        val good = bench.isGoodCondition()
        if (good == (enoughTimer == -1L)) {
            return
        }
        if (good) {
            enoughTimer = -1L
            return
        }
        enoughTimer = MathUtil.randomLongInRange(ENOUGH_RANGE)
    }

    override fun doFinish() {
        val man = this.man
        man.canDragUp = true
        man.getContext().changeEvent.remove(onLandscapeContextChange)
        if (!this.isCancelled) {
            bench.exitHandler?.onExit(seat, man)
        }
        // The seat is released even on cancel, which clears seat.man and the disposal listener.
        bench.releaseSeat(seat)
    }

    override fun doStart() {
        seat.occupied = true
        val man = this.man
        man.getContext().changeEvent.add(onLandscapeContextChange)
        if (startSitting) {
            sit()
        } else {
            stand()
        }
        val streetLife = man.streetLife
        // The man is registered with street life only if not already present.
        if (!streetLife.haveActor(man)) {
            streetLife.addActor(man)
        }
    }

    override fun doTap(e: PixiEvent) {
        requestStandExit()
    }

    override fun doTick(dt: Long) {
        if (standTimer != -1L) {
            standTimer -= dt
            if (standTimer < 0) {
                standTimer = -1L
                sit()
            }
        }
        if (timeoutTimer != -1L) {
            timeoutTimer -= dt
            if (timeoutTimer < 0) {
                timeoutTimer = -1L
                requestStandExit()
            }
        }
        if (enoughTimer != -1L) {
            enoughTimer -= dt
            if (enoughTimer < 0) {
                enoughTimer = -1L
                requestStandExit()
            }
        }
        if (exitStandTimer != -1f) {
            exitStandTimer -= dt
            if (exitStandTimer < 0f) {
                exitStandTimer = -1f
                requestExit()
            }
        }
        if (changePostureTimer != -1L) {
            changePostureTimer -= dt
            if (changePostureTimer < 0) {
                changePostureTimer = MathUtil.randomLongInRange(CHANGE_POSTURE_RANGE)
                changePosture()
            }
        }
        // Checked last, so an exit triggered by a timer in this same tick finishes now, and no
        // further tick logic runs afterwards.
        if (isExitPending) {
            isExitPending = false
            finish()
            return
        }
    }

    companion object {
        private val ENOUGH_RANGE = FloatRange(10000f, 60000f)
        private val TIMEOUT_RANGE = FloatRange(10000f, 60000f)
        private val CHANGE_POSTURE_RANGE = FloatRange(5000f, 20000f)
        private val EXIT_STAND_RANGE = FloatRange(200f, 200f)
    }
}
