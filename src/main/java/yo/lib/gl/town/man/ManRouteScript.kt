/*
 * Walks a man through a list of street locations, one location at a time. doStart reserves the
 * locations, sets isExit from the last location's anchor, and starts the first segment.
 * startNextRouteSegment chooses a sub-script from where the man stands and what the next location
 * is: a gate exit, a gate entry, a street walk, an avenue walk, or a horizontal or vertical step.
 * Each finish listener removes itself, ignores cancelled scripts, and then calls passFirstLocation
 * or afterExitEntrance. Those methods drop and release route[0] and start the next segment until
 * the route is empty. route[0] is the target of the segment that is running.
 */
package yo.lib.gl.town.man

import app.bridge.BuildFlags
import log.Log2

import rs.lib.mp.event.EventListener
import rs.lib.mp.script.Script

import rand.Random2

import yo.lib.gl.creature.WalkBehavior
import yo.lib.gl.town.creature.StreetWalkScript
import yo.lib.gl.town.street.Avenue
import yo.lib.gl.town.street.GateLocation
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLocation

/**
 * route is changed in place: locations are removed from the front as they are reached, and the
 * whole list is replaced when a target gate is busy.
 */
class ManRouteScript(man: Man, val route: ArrayList<StreetLocation>) : ManScript(man) {
    /**
     * When true, doStart keeps route[0] as the first target instead of removing it and placing the
     * man there.
     */
    var startFromCurrentLocation: Boolean = false
    /*
    True when the last location of the route has an exit anchor, then the man exits when the route is done.
     */
    private var isExit = true


    @Suppress("LocalVariableName")
    private val onStreetWalkFinish = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            val script = (checkNotNull(event) as ScriptEvent).script
            script.onFinishSignal.remove(this)

            // A cancelled sub-script or a disposed man ends the route here, and no further segment
            // is started.
            if (script.isCancelled) return
            if (man.isDisposed) return

            val location = route[0]
            // After the street walk, the location counts as reached if the man is already at its z
            // or its z is unset; otherwise a vertical walk brings him to that z first.
            if (man.worldZ == location.z || java.lang.Float.isNaN(location.z)) {
                passFirstLocation()
                return
            }

            val verticalScript = ManVerticalWalkScript(man)
            verticalScript.checkTargetOnTick = true
            val targetZ = if (location.z.isNaN()) {
                checkNotNull(man.streetLocation)
                        .z
            } else {
                location.z
            }
            verticalScript.targetZ = targetZ
            verticalScript.onFinishSignal.add(onVerticalWalkFinish)
            runSubScript(verticalScript)
        }
    }

    private val onAvenueWalkFinish = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            val event = event as ScriptEvent?
            val script = checkNotNull(event).script
            script.onFinishSignal.remove(this)

            if (script.isCancelled) return

            if (man.isDisposed) return

            passFirstLocation()
        }

    }

    @Suppress("LocalVariableName")
    private val onVerticalWalkFinish = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            val event = event as ScriptEvent?
            val script = (event as ScriptEvent).script
            script.onFinishSignal.remove(this)
            if (script.isCancelled) return
            passFirstLocation()
        }
    }

    private val onHorizontalWalkFinish = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            val event = event as ScriptEvent?
            val script = (event as ScriptEvent).script
            script.onFinishSignal.remove(this)
            if (script.isCancelled) return
            passFirstLocation()
        }
    }

    private val onExitEntrance = object : EventListener<Any?> {
        override fun onEvent(event: Any?) {
            val event = event as ScriptEvent?
            val script = checkNotNull(event).script
            script.onFinishSignal.remove(this)
            if (script.isCancelled) return
            afterExitEntrance()
        }
    }

    init {
        if (route.size == 0) Log2.i("ManRouteScript(), route is empty")

    }

    /** The man has reached the first location: it is released and the route goes on from it. */
    private fun passFirstLocation() {
        val curLocation = route.removeAt(0)
        curLocation.release()
        // An empty route after the removal means the reached location was the last one, so
        // finish(curLocation) gives it the chance to run an enter script.
        if (route.size == 0) {
            finish(curLocation)
            return
        }
        man.selectStreetLocation(curLocation)
        startNextRouteSegment()
    }

    /**
     * Runs after the man has left a gate. Unlike passFirstLocation, it selects the location before
     * the end check and finishes without asking for an enter script.
     */
    private fun afterExitEntrance() {
        val curLocation = route.removeAt(0)
        curLocation.release()
        man.selectStreetLocation(curLocation)
        if (route.size == 0) {
            Log2.i("ManRouteScript.onDoorwayScriptFinish(), path.length == 0, finish")
            finish()
            return
        }
        startNextRouteSegment()
    }

    /**
     * Ends the route at location. If the location supplies an enter script, the man runs that
     * instead, and this method does not call finish().
     */
    private fun finish(location: StreetLocation) {
        man.selectStreetLocation(location)
        val enterScript = location.createEnterScript(man)
        if (enterScript != null) {
            man.runScript(enterScript)
            return
        }
        finish()
    }

    private fun startNextRouteSegment() {
        if (route.size == 0) {
            Log2.i("startNextPathSegment(), path is empty")
            return
        }
        // A detached street life throws in debug builds; other builds only log the message and go
        // on.
        if (!man.streetLife.isAttached) {
            val errorMessage = "StreetLife is not attached, man=${man}, man.parent=${man.parent}"
            if (BuildFlags.isDebug) {
                throw IllegalStateException(errorMessage)
            }
            Log2.i(errorMessage)
        }
        val next = route[0]
        val cur = man.streetLocation
        // Leaving a gate comes first: the gate's own exit script is used, or a plain vertical walk
        // to next.z when the gate has none.
        if (cur is GateLocation) {
            var script: Script? = cur.createExitScript(man, next.z)
            if (script == null) {
                script = ManVerticalWalkScript(man)
                script.targetZ = next.z
                script.checkTargetOnTick = true
            }
            script.onFinishSignal.add(onExitEntrance)
            runSubScript(script)
            return
        }
        if (next is GateLocation) {
            // A busy target gate drops the whole route and releases every location still in it. It
            // puts in a random entrance on the same street instead: direction 1 passes 1, and any
            // other direction passes 2.
            if (next.isBusy()) {
                for (loc in route) {
                    loc.release()
                }
                route.clear()
                val street = next.road as Street
                val alternative = man.streetLife
                        .menController.randomiseStreetEntrance(street, (if (man.direction != 1) 2 else 1))
                route.add(alternative)
                startNextRouteSegment()
                return
            }
            // The gate's enter script runs on the man directly, not as a sub-script, so no finish
            // listener here moves the route on.
            val script = next.createEnterScript(man)
                    ?: throw IllegalStateException("Required value was null.")


            man.runScript(script)
            return
        } else if (cur != null && cur.road is Street) {
            val street = cur.road as Street
            // For an avenue target without x, x is taken from the avenue at the man's current z.
            // If x is still NaN, control falls through to the checks below.
            var x = next.x
            if (next.road is Avenue) {
                val avenue = next.road as Avenue
                if (x.isNaN()) {
                    x = avenue.getXForZ(man.worldZ, next.direction)
                }
            }
            if (!x.isNaN()) {
                val script = StreetWalkScript(man, street)
                // Anchors 1 and 2 make the walk exit by itself, the same test doStart uses for
                // isExit.
                script.autoExit = next.anchor == 1 || next.anchor == 2
                script.setTargetAnchor(next.anchor)
                script.setTargetX(x)
                script.checkTargetOnTick = true
                script.onFinishSignal.add(onStreetWalkFinish)
                runSubScript(script)
                return
            }
        }
        // On an avenue, an unset z toward a street is chosen by that street. Direction is 3 when
        // moving to a greater z and 4 otherwise; for example, worldZ 5 and nextZ 8 give 3.
        if (cur != null && cur.road is Avenue) {
            val avenue = cur.road as Avenue
            var nextZ = next.z
            if (next.road is Street) {
                val street = next.road as Street
                if (java.lang.Float.isNaN(nextZ)) {
                    nextZ = street.randomiseZ()
                }
            }
            man.direction = (if (nextZ > man.worldZ) 3 else 4)
            val script = ManAvenueWalkScript(man, avenue)
            script.setTargetZ(nextZ)
            script.setTargetX(avenue.getXForZ(nextZ, man.direction))
            script.checkTargetOnTick = true
            script.onFinishSignal.add(onAvenueWalkFinish)
            runSubScript(script)
            return
        }
        // With z matching or unset, a matching or unset x ends the location at once. Otherwise a
        // horizontal walk goes to next.x, or to cur.x when next.x is unset.
        if (man.worldZ == next.z || java.lang.Float.isNaN(next.z)) {
            // Already at the target: the location is consumed without starting a sub-script.
            if (man.worldX == next.x || java.lang.Float.isNaN(next.x)) {
                passFirstLocation()
                return
            }
            if (man.worldZ != next.z && !java.lang.Float.isNaN(next.z)) {
                Log2.i("both z and x do not match")
                return
            }
            val script = WalkBehavior(man)
            script.checkTargetOnTick = true
            checkNotNull(cur)
            script.setTargetX(if (next.x.isNaN()) cur.x else next.x)
            script.onFinishSignal.add(onHorizontalWalkFinish)
            runSubScript(script)
            return
        }
        // Here z differs, so a vertical walk starts only when x already matches or is unset.
        // Otherwise the method logs and returns with no sub-script running.
        if (man.worldX != next.x && !java.lang.Float.isNaN(next.x)) {
            Log2.i("both z and x do not match")
            return
        }
        val verticalScript = ManVerticalWalkScript(man)
        verticalScript.checkTargetOnTick = true

        checkNotNull(cur)
        verticalScript.targetZ = if (next.z.isNaN()) cur.z else next.z
        verticalScript.onFinishSignal.add(onVerticalWalkFinish)
        runSubScript(verticalScript)
    }

    /**
     * Animation stops whenever a live man's route finishes. The exit call happens only for routes
     * that were not cancelled and whose last location has anchor 1 or 2.
     */
    override fun doFinish() {
        if (!man.isDisposed) man.body.stopAnimation()
        if (isCancelled) return
        if (isExit) man.exited()
    }

    override fun doStart() {
        // On a day where isNotableDate(2) holds, about half of the men get a hearts controller.
        if (man.landscapeView.context.getDay().isNotableDate(2) && Random2.nextDouble() < 0.5) {
            val heartsController = ManHeartsController(man)
            man.heartsController = (heartsController)
            heartsController.start()
        }

        // Locations are reserved up front and released as they are removed from the route.
        for (loc in route) {
            loc.reserve()
        }
        // An empty route, which init only logs, makes this index throw.
        val exit = route[route.size - 1]
        isExit = exit.anchor == 2 || exit.anchor == 1
        if (startFromCurrentLocation) {
            startNextRouteSegment()
            return
        }

        // Otherwise the first location is the starting point: it is removed, released, and
        // selected for the man if he is not already on it.
        val startLocation = route.removeAt(0)
        startLocation.release()
        if (man.streetLocation != startLocation) {
            man.selectStreetLocation(startLocation)
        }
        startNextRouteSegment()
    }
}
