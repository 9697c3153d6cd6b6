/*
 * Ties a bench to a house door so people move between them. attach() installs a spawn handler on
 * the door location and an exit handler on the bench, and createScript() sends a man toward this
 * spot. A spawned man either walks out to a reserved seat or leaves for the gate. A man rising
 * from a seat either goes back through the door or walks off along the street. The busy flag is
 * raised while a door script or door route runs, and setBusy mirrors it to the gate location.
 */
package town.scene

import log.Log2
import rand.Random2
import rs.lib.mp.event.EventListener
import rs.lib.mp.script.Script
import rs.lib.mp.script.Script.FinishCallback
import rs.lib.mp.script.SerialScript
import yo.lib.gl.town.bench.BenchLocation
import yo.lib.gl.town.bench.BenchPart
import yo.lib.gl.town.bench.BenchSeat
import yo.lib.gl.town.man.DoorScript
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManRouteScript
import yo.lib.gl.town.street.DoorLocation
import yo.lib.gl.town.street.GateLocation
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLocation

class BenchDoorController(street: Street, bench: BenchPart, doorLocation: DoorLocation, gateLocation: GateLocation, baseZ: Float) {
    /**
     * True while a door script or door route is running; it is changed only through setBusy, which
     * keeps the gate location in step.
     */
    private var busy = false
    private val exitHandler = object : BenchPart.ExitHandler {
        override fun onExit(seat: BenchSeat, man: Man) {
            man.runScript(
                if (Math.random() < 0.5 && !busy) {
                    buildEnterRoute(seat)
                } else buildExitRoute(seat)
            )
        }
    }

    private inner class DoorSpawnHandler : DoorLocation.SpawnHandler {
        override fun handleSpawn(location: DoorLocation, man: Man) {
            // A busy door is only logged here; the spawn goes on.
            if (busy) {
                Log2.error("Door is busy")
            }
            doorLocation.door.spawnMan(man)
            // Sitting needs a man who can sit in front, a bench in good condition, a vacant seat
            // and a 50% roll; the roll comes last, so it is skipped when an earlier check fails.
            val script = if (man.canSitFront && bench.isGoodCondition() && bench.haveVacantSeat() && Math.random() < 0.5) {
                // reserveSeat follows the haveVacantSeat check; a null result throws
                // IllegalStateException.
                val seat = checkNotNull(bench.reserveSeat(man))
                buildSitScript(seat)
            } else {
                buildEnterDoorScript(man)
            }
            // These listeners are attached to the whole script, so busy covers the sit script's
            // walk to the seat as well as its door part.
            script.onStartSignal.add(BusyStartHandler(this@BenchDoorController))
            script.onFinishSignal.add(BusyFinishHandler(this@BenchDoorController))
            man.runScript(script)
        }
    }

    private class BusyStartHandler(private val controller: BenchDoorController) : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            controller.setBusy(true)
        }

    }

    private class BusyFinishHandler(private val controller: BenchDoorController) : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            controller.setBusy(false)
        }

    }
    /**
     * Constructor arguments kept as properties; the handlers above read them only when they fire,
     * after these are set.
     */
    private var street = street
    private var bench = bench
    private var doorLocation = doorLocation
    private var gateLocation = gateLocation
    private val baseZ = baseZ
    private val spawnHandler = DoorSpawnHandler()
    /**
     * Walks a seated man from his seat to 2 below the bench's z, then to a point beside the door,
     * then through the door; busy is held for the whole route.
     */
    private fun buildEnterRoute(seat: BenchSeat): ManRouteScript {
        if (busy) {
            Log2.error("Door is busy")
        }
        val man = checkNotNull(seat.man)
        val locationList = ArrayList<StreetLocation>()
        val startLocation = StreetLocation()
        startLocation.x = seat.x
        startLocation.z = bench.z
        locationList.add(startLocation)
        val goOutsideLocation = StreetLocation()
        goOutsideLocation.x = seat.x
        goOutsideLocation.z = bench.z - 2
        locationList.add(goOutsideLocation)
        val door = doorLocation.door
        val enterLocation = StreetLocation()
        // x lands within enterRadius of the door's entry point: with enterScreenPoint.x = 100 and
        // enterRadius = 8, 0.5 - Math.random() lies in (-0.5, 0.5], giving x in (92, 108].
        enterLocation.x = (door.enterScreenPoint.x + (door.enterRadius * 2) * (0.5 - Math.random())).toFloat()
        locationList.add(enterLocation)
        val doorRoute = ManRouteScript(man, locationList)
        doorRoute.onFinishCallback = ExitDoorCallback(man, this)
        doorRoute.onStartSignal.add(object : EventListener<Any?> {
            override fun onEvent(e: Any?) {
                setBusy(true)
            }
        })
        doorRoute.onFinishSignal.add(object : EventListener<Any?> {
            override fun onEvent(e: Any?) {
                setBusy(false)
            }
        })
        return doorRoute
    }

    private class ExitDoorCallback(private val man: Man, private val controller: BenchDoorController) : FinishCallback {
        override fun onEvent(s: Script) {
            if (s.isCancelled) return
            val script = DoorScript(man, controller.getDoorLocation())
            script.direction = 3
            man.runScript(script)
        }

    }

    /**
     * Same path as buildEnterRoute up to the door point, but then heads to a random z on the
     * street and on to the gate; it never touches busy, so it can run while the door is in use.
     */
    private fun buildExitRoute(seat: BenchSeat): ManRouteScript {
        val man = checkNotNull(seat.man)
        val door = doorLocation.door
        val locationList = ArrayList<StreetLocation>()
        var location = StreetLocation()
        location.x = seat.x
        location.z = bench.z
        locationList.add(location)
        val locationInFront = StreetLocation()
        locationInFront.x = seat.x
        locationInFront.z = bench.z - 2
        locationList.add(locationInFront)
        location = StreetLocation()
        location.x = (door.enterScreenPoint.x + (door.enterRadius * 2) * (0.5f - Math.random())).toFloat()
        locationList.add(location)
        location = StreetLocation()
        // Only road and z are set, so the man joins the street at a randomised depth.
        location.road = street
        location.z = street.randomiseZ()
        locationList.add(location)
        val routeScript = ManRouteScript(man, locationList)
        routeScript.onFinishCallback = object : FinishCallback {
            override fun onEvent(s: Script) {
                if (s.isCancelled) return
                routeToGate(man)
            }
        }
        return routeScript
    }

    /**
     * A SerialScript runs the door script and then the walk to the seat. The door script ends at
     * the bench's z, and the walk starts where the door left the man, lines up with the seat's x
     * and then takes the seat.
     */
    private fun buildSitScript(seat: BenchSeat): SerialScript {
        if (busy) {
            Log2.error("Door is busy")
        }
        val man = checkNotNull(seat.man)
        val result = SerialScript()
        val door = DoorScript(man, doorLocation)
        door.direction = 4
        door.z2 = bench.z
        door.onStartSignal.add(object : EventListener<Any?> {
            override fun onEvent(e: Any?) {
                setBusy(true)
            }
        })
        door.onFinishSignal.add(object : EventListener<Any?> {
            override fun onEvent(e: Any?) {
                setBusy(false)
            }
        })
        result.addScript(door)
        val locationList = ArrayList<StreetLocation>()
        var location = StreetLocation()
        location.x = seat.x
        locationList.add(location)
        locationList.add(BenchLocation(null, seat))
        val seatScript = ManRouteScript(man, locationList)
        seatScript.startFromCurrentLocation = true
        result.addScript(seatScript)
        return result
    }

    /**
     * Door script ending at baseZ; only when it finishes uncancelled is the man sent on toward the
     * gate.
     */
    private fun buildEnterDoorScript(man: Man): Script {
        if (busy) {
            Log2.error("Door is busy")
        }
        val door = DoorScript(man, doorLocation)
        door.direction = 4
        door.z2 = baseZ
        door.onStartSignal.add(object : EventListener<Any?> {
            override fun onEvent(e: Any?) {
                setBusy(true)
            }
        })
        door.onFinishSignal.add(object : EventListener<Any?> {
            override fun onEvent(e: Any?) {
                // A cancelled door script makes this listener skip both clearing busy and routing.
                if ((e as Script.ScriptEvent).script.isCancelled) return
                setBusy(false)
                routeToGate(man)
            }
        })
        return door
    }

    /**
     * Every gate route starts at gateLocation, and the men controller picks the finish; a finish
     * identical to the start is only logged, and the route is still built and run.
     */
    private fun routeToGate(man: Man) {
        val streetLife = man.streetLife
        val menController = streetLife.menController
        val start = gateLocation
        val target = menController.randomiseRouteFinish(man, start)
        if (target === start) {
            Log2.error("start == finish")
        }
        val route = ArrayList<StreetLocation>()
        menController.router.buildRoute(start, target, route)
        val script = ManRouteScript(man, route)
        man.runScript(script)
    }

    /**
     * Brings a man to a reserved seat from where he is. He first goes to a z between baseZ + 20
     * and baseZ + 40 (nextFloat = 0.5 and baseZ = 100 give 130), then to the seat's x, then to 1
     * below the bench's z, then into the seat.
     */
    private fun buildStandRoute(seat: BenchSeat): ManRouteScript {
        val man = seat.man ?: throw IllegalStateException("Required value was null.")
        val locationList = ArrayList<StreetLocation>()
        var location = StreetLocation()
        location.z = baseZ + 20 + Random2.nextFloat() * 20
        locationList.add(location)
        location = StreetLocation()
        location.x = seat.x
        locationList.add(location)
        location = StreetLocation()
        location.z = bench.z - 1
        locationList.add(location)
        locationList.add(BenchLocation(null, seat))
        val result = ManRouteScript(man, locationList)
        result.startFromCurrentLocation = true
        return result
    }

    private fun buildLeaveDoorScript(man: Man): DoorScript {
        if (busy) {
            Log2.error("Door is busy")
        }
        val door = DoorScript(man, doorLocation)
        door.direction = 3
        door.onStartSignal.add(object : EventListener<Any?> {
            override fun onEvent(e: Any?) {
                setBusy(true)
            }
        })
        door.onFinishSignal.add(object : EventListener<Any?> {
            override fun onEvent(e: Any?) {
                setBusy(false)
            }
        })
        return door
    }

    /**
     * Repeats are ignored, so the several start and finish listeners on one script call
     * gateLocation.setBusy only on a real change.
     */
    private fun setBusy(v: Boolean) {
        if (busy == v) return
        busy = v
        applyBusy()
    }

    private fun applyBusy() {
        val v = busy
        gateLocation.setBusy(v)
    }

    // While the door is busy the man goes to the bench instead, if it has a vacant seat
    fun createScript(man: Man): Script {
        // When busy the bench path skips the random choice, but still needs a bench in good
        // condition with a vacant seat.
        return if (bench.isGoodCondition() && bench.haveVacantSeat() && (man.canSitFront && Math.random() < 0.5 || busy)) {
            // haveVacantSeat was checked just above; a null from reserveSeat throws
            // IllegalStateException.
            val seat = checkNotNull(bench.reserveSeat(man))
            buildStandRoute(seat)
        } else {
            buildLeaveDoorScript(man)
        }
    }

    fun getBench(): BenchPart {
        return bench
    }

    fun getDoorLocation(): DoorLocation {
        return doorLocation
    }

    /**
     * Must be called before the controller reacts to anything; it replaces whatever handlers the
     * bench and door location held.
     */
    fun attach() {
        bench.exitHandler = exitHandler
        doorLocation.spawnHandler = spawnHandler
    }

    companion object
}
