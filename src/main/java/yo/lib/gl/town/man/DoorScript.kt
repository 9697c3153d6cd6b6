/*
 * Walks a man into a house door or brings him out of it and onto the street. doStart picks the
 * path from the direction: 3 starts a vertical walk to the door's enter point, and 4 takes the man
 * off the street and holds him still briefly. onWalkFinish and doTick then move him through the
 * state constants: entering goes WALK, ENTERING, ENTERED; exiting goes IDLE_EXIT, WALK, EXITED.
 * The location's busy flag is set in doStart and cleared in doFinish. The man's threat and drag
 * flags are set and cleared the same way.
 */
package yo.lib.gl.town.man

import dragonBones.Armature

import app.bridge.BuildFlags
import log.Log2

import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.MutablePoint
import rs.lib.mp.script.Script

import rand.Random2

import yo.lib.gl.town.house.Door
import yo.lib.gl.town.street.DoorLocation

/**
 * man enters, exits the door
 */
class DoorScript(
    man: Man,
    private val location: DoorLocation
) : ManScript(man) {
    /**
     * -1 leaves the man's own direction in force; doStart then copies the direction it used back
     * here, so onWalkFinish can tell an entering script (3) from an exiting one.
     */
    var direction: Int = -1
    var state = 0
        private set
    private var armature: Armature? = null
    private var walkScript: ManVerticalWalkScript? = null
    val door: Door
    /**
     * Milliseconds spent in ENTERING; doTick ends the script once this passes 2000.
     */
    private var enteringTimer = 0f
    /**
     * Get z man will have inside the door.
     */
    var z1 = java.lang.Float.NaN

    /**
     * Get z man will have afterwards.
     */
    @JvmField
    var z2 = java.lang.Float.NaN
    /**
     * Reused by onWalkFinish to convert the man's position, so no point is allocated per entry.
     */
    private val tempPoint = MutablePoint()
    private var exitingTimer = 0f
    /**
     * Runs when the vertical walk ends. A script started with direction 3 has brought the man to
     * the door and he goes in; otherwise the walk out has finished. The walk itself turns the man
     * toward its target, so his own direction no longer tells which walk it was.
     */
    private val onWalkFinish = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            val script = checkNotNull(walkScript)
            script.onFinishSignal.remove(this)
            if (script.isCancelled) {
                return
            }
            if (direction == 3) {
                man.worldZ = z1 + 2
                state = ENTERING
                man.isOutside = false
                enteringTimer = 0f
                // Converting global to the door clip's local coordinates keeps him at the same
                // screen spot after he is moved from the street into the door.
                val globalPoint = man.localToGlobal(tempPoint)
                val localPoint = door.currentMc.globalToLocal(globalPoint)
                man.setDobX(localPoint.x)
                man.setDobY(localPoint.y)
                if (man.streetLife.isChild(man)) {
                    man.streetLife.removeActor(man)
                }
                door.addActor(man)
                door.isOpened = false
                return
            }
            man.worldZ = z2
            state = EXITED
            man.body.stopAnimation()
            // exited
            man.isOutside = true
            door.isOpened = false
            finish()
        }
    }

    override fun doFinish() {
        if (!location.isBusy()) {
            Log2.warn("DoorScript.doStart(), the door is NOT busy")
        }
        // This runs before the cancel check, so even a cancelled script frees the location.
        location.setBusy(false)
        man.bigThreat = false
        man.canDragUp = true
        // A cancelled script skips the rest of the cleanup.
        if (isCancelled) {
            return
        }
        // The door stays open here unless the man has been disposed.
        if (door.isOpened) {
            if (man.isDisposed) {
                door.isOpened = false
            }
        }
        // ENTERED is only reached from doTick after the 2000 ms entering delay.
        if (state == ENTERED) {
            man.exited()
        }
    }

    override fun doPlay(doPlay: Boolean) {
        if (man.isDisposed) {
            return
        }
        // Only walking and the entering phase animate; IDLE_EXIT and EXITED keep the body still.
        man.body.isPlay =
            doPlay && (state == WALK || state == ENTERING)
    }

    override fun doStart() {
        if (man.streetLife.haveActor(man)) {
            Log2.info("man entering door, man=" + man.name)
        }
        if (direction != -1) {
            man.direction = direction
        }
        direction = man.direction
        // For an unattached door, debug builds throw; otherwise the script returns in state 0,
        // without setting the busy flag or the man's flags.
        if (!door.isAttached) {
            val message = "door is not attached, man.disposed=" + man.isDisposed +
                    ", house.attached=" + door.house.isAttached
            if (BuildFlags.debug) {
                throw IllegalStateException(message)
            }
            return
        }
        man.bigThreat = true
        man.canDragUp = false
        door.isOpened = true
        location.setBusy(true)
        man.body.setAnimationName("walk")
        // A direction other than 3 or 4 matches neither branch, so only the flags and the walk
        // animation are set.
        if (man.direction == 3) {
            // *** ENTERING ***
            man.isOutside = true
            val projector = checkNotNull(man.projector)
            z1 = projector.toZ(
                door.enterScreenPoint.y
            )
            walkScript = ManVerticalWalkScript(man)
            walkScript!!.checkTargetOnTick = true
            // The target keeps his current x, so the walk changes only depth toward the door's
            // enter line.
            walkScript!!.targetX = man.worldX
            walkScript!!.targetZ = projector.toZ(
                door.enterScreenPoint.y
            )
            state = WALK
            walkScript!!.onFinishSignal.add(onWalkFinish)
            runSubScript(walkScript!!)
        }
        if (direction == 4) {
            // *** EXITING ***
            // Off the street until he steps out, as a man entering is (a route's walker starts on it).
            if (man.streetLife.isChild(man)) {
                man.streetLife.removeActor(man)
            }
            armature =
                man.body.selectArmature("Front")
            exitingTimer = 0f
            state = IDLE_EXIT
            man.isOutside = false
            man.body.stopAnimation()
            man.body.isPlay = false
        }
        man.updateZSpeed()
    }

    override fun doTick(timeSpan: Long) {
        if (door.isDisposed) {
            Log2.warn("DoorScript.doTick(), the door is already disposed")
            return
        }
        if (state == ENTERING) {
            enteringTimer += timeSpan
            if (enteringTimer > 2000) {
                state = ENTERED
                door.removeActor(man)
                finish()
            }
        }
        if (state == IDLE_EXIT) {
            exitingTimer += timeSpan
            // After 100 ms of idling inside, he is put back on the street and walks out toward z2.
            if (exitingTimer > 100.0) {
                state = WALK
                man.isOutside = true
                door.removeActor(man)
                man.streetLife.addActor(man)
                val projector = checkNotNull(man.projector)
                man.worldZ = projector.toZ(
                    door.enterScreenPoint.y
                )
                // random horizontal offset within the door's enter radius
                man.screenX =
                    (door.enterScreenPoint.x + door.enterRadius * 2 * (.5 - Random2.nextFloat())).toFloat()
                man.screenY = door.enterScreenPoint.y
                man.direction = 4
                walkScript = ManVerticalWalkScript(man)
                walkScript!!.checkTargetOnTick = true
                walkScript!!.targetX = man.worldX
                // z2 stays NaN unless a caller sets it before the man exits.
                walkScript!!.targetZ = z2
                walkScript!!.onFinishSignal.add(onWalkFinish)
                runSubScript(walkScript!!)
            }
        }
    }

    init {
        door = location.door
    }

    companion object {
        const val ENTERING = 3
        const val EXITED = 6
        const val ENTERED = 4
        const val WALK = 2
        const val IDLE_EXIT = 5
    }
}
