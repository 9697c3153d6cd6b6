/*
 * Spawns airplane actors into the landscape at random intervals and keeps a list of the live ones
 * for cleanup. doInit builds a DurationScript on the renderer ticker. Each time the script
 * finishes, one plane is spawned and the delay restarts with a new random length, until doDetach
 * cancels it and disposes the tracked planes. Planes leave the list through their onDisposed
 * listener.
 */
package airplane

import app.bridge.FloatRange
import log.Log2
import app.weather.landscape.WeatherStage
import collections.CollectionUtils
import random.MathUtil
import rand.Random2
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.Actor2dEvent
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.script.DurationScript
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapePart
import kotlin.math.PI

class AirplaneSpawner : LandscapePart() {
    private var currentPlane: AirplaneActor? = null
    /**
     * Created in doInit; doAttach and restartDelayScript read it, so doInit must run before
     * either.
     */
    private lateinit var delayScript: DurationScript
    var heightRange = FloatRange(500f, 850f)
    var distanceRange = FloatRange(400f, 2500f)
    var perspectiveDistance = 1000f
    var identityScale = 0.5f
    var color = 0xc0ac89
    private val planes: MutableList<LandscapeActor> = ArrayList()
    private var spawnInterval = defaultSpawnInterval
    private val delayFinishedListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(o: Any?) {
            onDelayFinished(o as Script.ScriptEvent?)
        }

        private fun onDelayFinished(event: Script.ScriptEvent?) {
            // A cancelled delay spawns nothing and does not reschedule.
            if (delayScript.isCancelled) return
            spawnAirplane()
            restartDelayScript()
        }
    }


    private val planeDisposedListener: EventListener<Any?> = object: EventListener<Any?> {
        override fun onEvent(o: Any?) {
            onPlaneDisposed(o as Actor2dEvent)
        }

        private fun onPlaneDisposed(event: Actor2dEvent) {
            val plane = event.actor as LandscapeActor
            plane.onDisposed.remove(this)
            val index = CollectionUtils.indexOf(planes, plane)
            // A plane missing from the list is logged and otherwise ignored.
            if (index == -1) {
                Log2.i("plane not found")
                return
            }
            planes.removeAt(index)
        }
    }

    private fun restartDelayScript() {
        // Cancelling first keeps at most one pending delay.
        if (delayScript.isRunning) {
            delayScript.cancel()
        }
        val duration = MathUtil.randomLongInRange(spawnInterval)
        delayScript.setDuration(duration)
        delayScript.start()
    }

    override fun doAttach() {
        restartDelayScript()
    }

    override fun doDetach() {
        if (delayScript.isRunning) {
            delayScript.cancel()
        }
        val n = planes.size
        for (i in 0 until n) {
            // Disposes the current last plane each pass. This relies on planeDisposedListener
            // removing it from planes during dispose, so each pass reaches a different plane.
            planes[planes.size - 1].dispose()
        }
    }

    override fun doDispose() {
        delayScript.onFinishSignal.remove(delayFinishedListener)
    }

    override fun doInit() {
        val ticker = context.renderer.ticker
        delayScript = DurationScript(1000L)
        delayScript.setTicker(ticker)
        delayScript.onFinishSignal.add(delayFinishedListener)
        delayScript.setPlay(true)
    }

    override fun doSpecialEvent(name: String): Boolean {
        if (name == "spawnAirplane") {
            spawnAirplane()
            return true
        }
        return false
    }

    fun spawnAirplane() {
        // Height is drawn from heightRange and scaled by vectorScale, like the speed below.
        val y = MathUtil.randomInRange(heightRange) * vectorScale
        val airplaneView = buildDobForKey("AirplaneMc") as DisplayObjectContainer
        val plane = AirplaneActor(view, airplaneView)
        plane.color = color
        plane.perspectiveDistance = perspectiveDistance
        plane.identityScale = identityScale
        plane.distance = MathUtil.randomInRange(distanceRange)
        // Nearer planes draw larger: distance 400 gives 1000 / 400 × 0.5 = 1.25, and distance 2500
        // gives 0.2.
        plane.scale = plane.perspectiveDistance / plane.distance * plane.identityScale
        plane.autoSizeAndHitArea()
        plane.speed = 0.07f * vectorScale
        plane.turnFactor = (PI / 24).toFloat()
        plane.rotation = 0f
        val r = Random2.defaultImpl.nextDouble()
        // 30% of planes get a tilt of up to ±5°, converted to radians.
        if (r < 0.3) {
            plane.rotation = (MathUtil.randomBetween(-5f, 5f) * PI / 180).toFloat()
        }
        plane.setDirection(if (Random2.defaultImpl.nextDouble() < 0.5) 1 else 2)
        // Starts half a width beyond the edge opposite its travel. Direction 2 flies right, so it
        // enters from the left; direction 1 enters from the right.
        plane.setWorldX(if (plane.getDirection() == 2) -plane.getWidth() / 2 else view.landWidth + plane.getWidth() / 2)
        plane.setWorldY(y)
        val c = container
        // Inserted into the container ordered by the plane's distance.
        landscape.addChildSortedByZ(c, plane, plane.distance)
        currentPlane = plane
        plane.onDisposed.add(planeDisposedListener)
        planes.add(plane)

    }

    companion object {
        /**
         * Bounds for each random delay, from 5,000 to 480,000 in the DurationScript's time units.
         */
        private val defaultSpawnInterval: FloatRange = FloatRange(5 * 1000f, 8 * 60 * 1000f)
    }
}
