/*
 * Moves a man between the street and a cafe chair, with direction 3 for entering and 4 for
 * leaving. Entering walks to the chair, pauses in a profile walk pose facing the chair's
 * direction, snaps to the seat and hands over to ManCafeScript. Leaving starts at the chair in the
 * default pose, pauses, then walks to the street's z1 and frees the chair. doTick counts the pause
 * down, and onWalkFinish follows whichever walk sub-script is stored in walkScript.
 */
package yo.lib.gl.town.cafe

import rs.lib.mp.event.EventListener
import rs.lib.mp.script.Script
import log.Log2
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManScript
import yo.lib.gl.town.man.ManVerticalWalkScript
import yo.lib.gl.town.street.Street

class ManCafeEntranceScript(man: Man, private val location: CafeChairLocation, private val direction: Int) : ManScript(man) {

    private var state = 0

    private lateinit var walkScript: Script
    /**
     * Negative one means no pause is running; otherwise the value is the time left, in the same
     * units as dt.
     */
    private var pauseTimer = -1L

    private val onWalkFinish = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            val e = e as Script.ScriptEvent
            // Detaching first keeps this listener from firing again; a cancelled walk stops here
            // and skips the chair updates.
            walkScript.onFinishSignal.remove(this)
            if (walkScript.isCancelled) {
                return
            }
            if (this@ManCafeEntranceScript.direction == 3) {
                state = PAUSE
                pauseTimer = 500
                man.body.selectArmature("Profile");
                val animation = checkNotNull(man.body.currentArmature).animation
                man.body.stopAnimation()
                animation.gotoAndStop("walk")

                man.direction = location.direction
            } else {
                if (!location.isBusy()) {
                    Log2.i("ManCafeEntranceScript.onWalkFinish(), the chair is NOT busy")
                }
                location.setBusy(false)
                man.bigThreat = false
                man.canDragUp = true
                finish()
            }
        }
    }

    private fun onPause() {
        if (direction == 3) {
            man.screenX = location.seatX
            man.screenY = location.seatY
            finish()
        } else {
            man.direction = 4
            state = WALK
            val walkScript = ManVerticalWalkScript(man)
            // The script is stored in the field because onWalkFinish reads the field, so it checks
            // and detaches this exit walk rather than the entry walk.
            this.walkScript = walkScript
            walkScript.checkTargetOnTick = true
            walkScript.targetX = location.x
            val road = location.road as Street
            walkScript.targetZ = road.z1
            walkScript.onFinishSignal.add(onWalkFinish)
            runSubScript(walkScript)
        }
    }

    override fun doFinish() {
        // A cancelled entry does not start ManCafeScript, and leaving needs no follow-up.
        if (isCancelled) {
            return
        }
        if (direction == 3) {
            val script = ManCafeScript(man, location)
            man.runScript(script)
        }
    }

    override fun doStart() {
        if (direction == 3) {
            if (location.isBusy()) {
                Log2.i("ManCafeEntranceScript.doStart(), the chair is busy")
            }
            location.setBusy(true)
            man.bigThreat = true
            man.streetLocation = location
            man.direction = direction
            val script = ManVerticalWalkScript(man)
            script.checkTargetOnTick = true
            script.targetX = location.x
            script.targetZ = location.z
            state = WALK
            walkScript = script
            script.onFinishSignal.add(onWalkFinish)
            runSubScript(script)
        } else if (direction == 4) {
            man.worldX = location.x
            man.worldY = 0f
            man.worldZ = location.z
            man.body.selectArmature("Profile");
            checkNotNull(man.body.currentArmature).animation.gotoAndStop("default")
            state = PAUSE
            pauseTimer = 500
        } else {
            Log2.i("Unexpected man direction")
        }
    }

    override fun doTick(dt: Long) {
        if (pauseTimer != -1L) {
            pauseTimer -= dt
            // This fires only once the timer drops below zero. Starting from 500 with ticks of 16,
            // the timer reaches 4 after 31 ticks and runs onPause on the 32nd at -12.
            if (pauseTimer < 0) {
                pauseTimer = -1
                onPause()
            }
        }
    }

    companion object {
        const val IDLE = 0
        const val WALK = 1
        const val PAUSE = 2
    }
}
