/*
 * Runs a man's bike ride as a script. Each tick moves the man by vx times the elapsed milliseconds
 * and turns the shatun while pedalling. A random 2–8 second timer toggles the pedalling on and
 * off. Once a target x is set, the tick clamps worldX to it and finishes when the
 * direction-dependent check holds. doStart enables horizontal dragging, and doFinish disables it
 * unless the script was cancelled.
 */
package yo.lib.gl.town.bike

import random.MathUtil
import kotlin.random.Random

import rs.lib.mp.pixi.DisplayObject

import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManBody
import yo.lib.gl.town.man.ManScript

class BikeRideScript(man: Man, private val bike: Bike) : ManScript(man) {
    private lateinit var shatun: DisplayObject
    private var targetX = Float.NaN
    /**
     * -1 means no timer; doStart arms one only with 80% probability and a speed above zero.
     */
    private var cycleTimer = -1f
    private var isCycling = true

    private fun scheduleCycleTimer() {
        if (isCycling) {
            // Gives 2000 to 8000 ms.
            cycleTimer = MathUtil.randomBetween(2f, 8f) * 1000
        } else {
            cycleTimer = MathUtil.randomBetween(2f, 8f) * 1000
        }
    }

    private fun updateBodyPlay() {
        // The body animates only while the script plays and pedalling is on.
        creature.body.setPlay(isPlay && isCycling)
    }

    override fun doFinish() {
        if (isCancelled) return
        man.canDragHorizontally = false
        man.exited()
    }

    override fun doPlay(play: Boolean) {
        if (creature.isDisposed) return
        updateBodyPlay()
    }

    override fun doStart() {
        man.canDragHorizontally = true
        shatun = bike.mc.getChildByName("shatun")
        val body = man.body as ManBody
        body.startAnimation()
        updateBodyPlay()
        if (Random.nextDouble() < .8 && man.speed > 0*man.vectorScale*man.scale) {
            scheduleCycleTimer()
        }
    }

    override fun doTick(timeMs: Long) {
        creature.worldX += creature.vx * timeMs
        if (isCycling) {
            val shatun = this.shatun
          	shatun.rotation += bike.shatunRotationSpeed * timeMs
        }
        if (cycleTimer != -1f) {
            cycleTimer -= timeMs
            // When the timer runs out, pedalling flips and a fresh timer is drawn, so the state
            // keeps alternating.
            if (cycleTimer < 0) {
                isCycling = !isCycling
                updateBodyPlay()
                scheduleCycleTimer()
            }
        }
        // NaN is the default until setTargetX is called, meaning there is no target yet.
        if (targetX.isNaN()) return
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

    fun setTargetX(targetX: Float) {
        this.targetX = targetX
    }
}
