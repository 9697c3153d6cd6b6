/*
 * Walks a man along an avenue in Z, and moves his X in proportion from his start X to a target X
 * as Z goes from start to target. In the walk state, each tick advances Z unless that would take
 * him past the man ahead. When he reaches the next car street crossing, he checks the approaching
 * vehicles and may switch to a timed wait that also pauses the walk animation. Avenue actor add
 * and remove events link him again to the nearest man ahead and cap his speed. doStart must run
 * before doFinish, which removes the listeners that doStart added.
 */
package yo.lib.gl.town.man

import dragonBones.Armature
import util.DirectionUtil
import log.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.gl.town.car.CarStreet
import yo.lib.gl.town.street.Avenue
import yo.lib.gl.town.vehicle.StreetVehicle
import kotlin.math.abs
import kotlin.math.absoluteValue

class ManAvenueWalkScript(man: Man, private val avenue: Avenue) : ManScript(man) {
    /**
     * When true, the target Z is checked on every tick; when false, it is checked once per
     * completed walk animation loop through onStep.
     */
    @JvmField
    var checkTargetOnTick = false
    /**
     * startZ and targetZ are the span over which doTick moves X from startX to targetX.
     */
    private var startZ = Float.NaN
    private var targetZ = Float.NaN
    /**
     * If targetX is still NaN at doStart, it becomes startX, so the man walks straight along Z.
     */
    private var startX = Float.NaN
    private var targetX = Float.NaN
    private var state = WALK

    /**
     * >= 0 time to wait
     */
    private var waitVehicleTimer = -1L

    /**
     * speed that blocks my movement
     */
    private var blockingSpeed = -1f
    /**
     * This is the nearest car street still ahead and the Z where the man stops to check it; that Z
     * is NaN when no street is ahead, so checkNextVehicleStreetCrossing never fires.
     */
    private var nextVehicleStreet: CarStreet? = null
    private var nextVehicleStreetZ = 0f
    private lateinit var armature: Armature

    /**
     * armature is lateinit, so this relies on doStart having run.
     */
    override fun doFinish() {
        man.previousMan = null
        armature.removeEventListener("loopComplete", onLoopComplete)
        avenue.onActorAdded.remove(onActorAdded)
        avenue.onActorRemoved.remove(onActorRemoved)
    }

    override fun doPlay(play: Boolean) {
        if (man.isDisposed) return
        updateTrackPlay()
    }

    override fun doStart() {
        man.previousMan = null
        // Direction 3 walks toward growing Z and is shown from behind; any other direction uses
        // the front armature.
        val side = if (man.direction == 3) "Back" else "Front"
        man.body.setAnimationName("walk")
        armature = checkNotNull(man.body.selectArmature(side))
        startX = man.worldX
        if (targetX.isNaN()) targetX = startX
        startZ = man.worldZ
        // Linking to the man ahead and finding the first street before the first tick gives that
        // tick a speed and a crossing point.
        synchToSiblings()
        updateNextVehicleStreet()
        man.body.startAnimation()
        man.body.setPlay(isPlay)
        armature.addEventListener("loopComplete", onLoopComplete)
        avenue.onActorAdded.add(onActorAdded)
        avenue.onActorRemoved.add(onActorRemoved)
    }

    private fun checkDangerVehicle() {
        val street = checkNotNull(nextVehicleStreet)
        var dangerCar = findClosestDangerVehicle(street)
        if (dangerCar != null) {
            // The crossing distance is the street's Z width plus a margin of 5 vector-scale units.
            val zDistance = street.z1.minus(street.z2).absoluteValue + man.landscapeView.vectorScale * 5
            val dangerCarDirectionSign = DirectionUtil.sign(dangerCar.direction)
            // This is the car's front edge, half its width ahead of its center in its travel
            // direction.
            val dangerCarX = dangerCar.worldX + dangerCar.boundsWidth * dangerCarDirectionSign / 2
            val xDistance = (man.worldX - dangerCarX) * dangerCarDirectionSign
            // This compares the time the car needs to reach the man with the time the man needs to
            // cross. For example, xDistance 20 at vx 0.1 gives 200, against zDistance 20 at vz
            // 0.05 giving 400, so he waits 500 ms and checks again. At xDistance 100 the car needs
            // 1000, so he crosses.
            if ((xDistance / dangerCar.vx).absoluteValue < (zDistance / man.vz).absoluteValue) {
                enterState(WAIT_VEHICLE)
                waitVehicleTimer = 500L
                return
            }
        }
        crossStreet()
    }

    private fun checkNextVehicleStreetCrossing() {
        val directionSign = DirectionUtil.sign(man.direction)
        // This fires once the man's Z reaches the crossing point from his side; when the point is
        // NaN the comparison is false.
        if ((man.worldZ - nextVehicleStreetZ) * directionSign <= 0) {
            checkDangerVehicle()
        }
    }

    private fun checkTargetZ() {
        if (targetZ.isNaN()) {
            Log2.i("targetZ is Float.NaN")
            return
        }
        // Direction 4 moves toward lower Z, so passing the target means dropping below it; Z is
        // clamped to the target before the script finishes.
        if (man.direction == 4) {
            if (man.worldZ < targetZ) {
                man.worldZ = targetZ
                finish()
            }
        } else {
            if (man.worldZ > targetZ) {
                man.worldZ = targetZ
                finish()
            }
        }
    }

    private fun crossStreet() {
        enterState(WALK)
        // The street just crossed is passed as the previous street and left out of the search, so
        // the man does not stop at it again.
        updateNextVehicleStreet()
    }

    private fun enterState(value: Int) {
        if (state == value) return
        state = value
        // Entering WAIT_VEHICLE pauses the body animation; entering WALK resumes it if the script
        // is playing.
        updateTrackPlay()
    }

    /**
     * Returns the closest vehicle that has not yet passed the man,
     * or right away a vehicle that is level with him.
     */
    private fun findClosestDangerVehicle(street: CarStreet): StreetVehicle? {
        var streetActors = street.actors
        var n = streetActors.size
        var dangerCarMinX = Float.MAX_VALUE
        var dangerCar: StreetVehicle? = null
        for (i in 0 until n) {
            var a = street.actors[i]
            if (a !is StreetVehicle) continue
            var car = a as StreetVehicle
            val directionSign = DirectionUtil.sign(car.direction)
            // dist >= 0 means the car's front edge has not yet reached the man's X; the car with
            // the smallest such dist is kept.
            var dx = man.worldX - (car.worldX + car.boundsWidth * directionSign / 2)
            var dist = dx * directionSign
            if (dist >= 0) {
                if (dist < dangerCarMinX) {
                    dangerCarMinX = dist
                    dangerCar = car
                }
            } else if (directionSign * (man.worldX - (car.worldX - car.boundsWidth * directionSign / 2)) > 0) {
                dangerCar = car
                break
            }
        }
        return dangerCar
    }

    override fun doTick(deltaTime: Long) {
        when (state) {
            WALK -> {
                var manZ = man.worldZ + man.vz * deltaTime
                var prevMan = man.previousMan
                // do not step past the man in front
                var shouldMove = prevMan == null || (manZ > prevMan.worldZ) != (man.direction == 3)
                if (shouldMove) man.worldZ = manZ
                checkNextVehicleStreetCrossing()
                // For example, startZ 100, targetZ 200 and Z 150 give dz 0.5, which puts X halfway
                // between startX and targetX.
                var dz = (man.worldZ - startZ) / (targetZ - startZ)
                man.worldX = startX + dz * (targetX - startX)
                var nearThreatDistance = 30 * man.landscapeVectorScale
                val pois = avenue.pois
                if (pois != null) {
                    // Any nearby big-threat poi sets bigThreat.
                    man.bigThreat = false
                    for (i in pois.indices) {
                        val loc = pois[i]
                        if (loc.bigThreat && abs(manZ - loc.z) < nearThreatDistance) man.bigThreat = true
                    }
                }
                if (checkTargetOnTick) checkTargetZ()
            }

            WAIT_VEHICLE -> {
                waitVehicleTimer -= deltaTime
                // After the wait, the crossing is checked again, which either starts another 500
                // ms wait or crosses.
                if (waitVehicleTimer < 0) onWaitVehicleTimerFinish()
            }
        }
    }

    /**
     * This runs at the end of each walk animation loop and stops early if the script is no longer
     * running after controlPoint.
     */
    private val onLoopComplete: EventListener<Event?> = EventListener {
        man.controlPoint()
        if (!isRunning) return@EventListener
        onStep()
        if (!isRunning) return@EventListener
    }

    internal fun onStep() {
        if (state == WALK) {
            if (!checkTargetOnTick) checkTargetZ()
        }
    }

    private val onActorAdded = EventListener<Any?> {
        synchToSiblings()
    }

    private val onActorRemoved = EventListener<Any?> {
        synchToSiblings()
    }

    private fun onWaitVehicleTimerFinish() {
        waitVehicleTimer = -1L
        if (waitVehicleTimer != -1L) return
        checkNextVehicleStreetCrossing()
    }

    /**
     * connect with siblings: find the man in front
     */
    private fun synchToSiblings() {
        // The reset means a man who has left the avenue no longer slows this one.
        blockingSpeed = -1f
        var manToMove: Man? = null
        var streetActors = avenue.actors
        val n = streetActors.size
        /* find the nearest man ahead */
        for (i in 0 until n) {
            var a = avenue.actors[i]
            // Every avenue actor is cast to Man, so an actor that is not a Man throws. Only men
            // with the same direction and strictly ahead in Z are considered.
            var otherMan = a as Man
            if (man === otherMan || man.direction != otherMan.direction) continue
            if (otherMan.worldZ == man.worldZ) continue
            val sameForward = (otherMan.worldZ > man.worldZ == (man.direction == 3))
            if (!sameForward) continue
            // When someone ahead is slower than the preferred speed, blockingSpeed takes the
            // slowest such man's speed.
            if (otherMan.speed < man.preferredSpeed) {
                if (this.blockingSpeed == -1f || otherMan.speed < this.blockingSpeed) this.blockingSpeed = otherMan.speed
            }

            if (manToMove == null) {
                manToMove = otherMan
            } else {
                // For direction 3, the smaller Z among the men ahead is nearer, so the loop keeps
                // the nearest man ahead.
                val zForward = (otherMan.worldZ < manToMove.worldZ == (otherMan.direction == 3))
                if (zForward) {
                    manToMove = otherMan
                }
            }
        }
        if (man === manToMove) Log2.i("same man")
        if (manToMove != null) {
            // If this man is already in the chain behind the chosen one, linking them would close
            // a loop, so he gets no man ahead.
            if (manToMove.findInPreviousMen(man, 0)) {
                Log2.i("myMan prev loop, myMan.z=" + man.worldZ + ", prev.z=" + manToMove!!.worldZ)
                manToMove = null
            }
        }
        man.previousMan = manToMove
        updateSpeed()
    }

    fun setTargetX(targetX: Float) {
        this.targetX = targetX
    }

    fun setTargetZ(targetZ: Float) {
        this.targetZ = targetZ
    }

    private fun updateNextVehicleStreet() {
        var prevStreet = nextVehicleStreet
        nextVehicleStreet = null
        var minZDistance = Float.NaN
        nextVehicleStreetZ = Float.NaN
        for (i in avenue.intersections.indices) {
            val ix = avenue.intersections[i]
            if (ix.street !is CarStreet) continue
            val street = ix.street as CarStreet
            if (prevStreet === street) continue
            // The stop point lies 4 units before the street: z1 + 4 when Z falls, and z2 - 4 for
            // direction 3. A negative distance means the street is already behind, and the nearest
            // remaining street wins.
            var streetZ = street.z1 + 4;
            var zDistance = actor.worldZ - streetZ
            if (man.direction == 3) {
                streetZ = street.z2 - 4
                zDistance = streetZ - actor.worldZ
            }
            if (zDistance < 0) continue
            if (minZDistance.isNaN() || zDistance < minZDistance) {
                nextVehicleStreetZ = streetZ
                nextVehicleStreet = street
                minZDistance = zDistance

            }
        }
    }

    private fun updateSpeed() {
        man.speed = man.preferredSpeed
        // The speed is the preferred speed unless a slower man ahead set blockingSpeed; the Z
        // speed is then refreshed from it.
        if (blockingSpeed != -1f) man.speed = blockingSpeed
        man.updateZSpeed()
    }

    private fun updateTrackPlay() {
        man.body.setPlay(isPlay && state != WAIT_VEHICLE)
    }


    companion object {
        private const val WALK = 1
        private const val WAIT_VEHICLE = 2
    }
}
