/*
 * Fills the landscape with moving RunwayBeaconPart children. On attach it places one or two of
 * them along the land and starts spawnTimer. Each tick spawns one more at an edge and re-arms the
 * timer with a new delay. Each child runs its own scroll script and, when that script ends, comes
 * back through disposeCar to be disposed. Pausing stops the timer, resuming re-arms it, and detach
 * stops it, unhooks the listener and removes every child.
 */
package airport

import kotlin.math.floor
import random.MathUtil
import rand.Random2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import timer.DelayTimer
import yo.lib.mp.gl.landscape.core.LandscapePart
import landscape2.ChangeFlags

class CarsPart(name: String?, factoryName: String?) : LandscapePart(name, factoryName) {

	private val spawnTimer = DelayTimer(1000, 1)
	private val tickListener = CarSpawnTickListener()

	/**
	 * Starts the car just off the left edge moving right, or on half the calls just off the right
	 * edge moving left and flipped; e.g. width 40 and landWidth 1000 give x = -20 or 1020.
	 */
	private fun spawnCar(): RunwayBeaconPart {
        val vectorScale = vectorScale
		val car = RunwayBeaconPart()
		add(car)
        val actor = car.actor
        val speed = randomSpeed()
		actor.vx = speed * vectorScale
		actor.setWorldX(-actor.getWidth() / 2f)
		actor.setWorldY(5f * vectorScale)
		if (Math.random() < 0.5) {
			actor.setWorldX(view.landWidth + actor.getWidth() / 2)
			actor.vx = -actor.vx
			actor.setFlipX(true)
		}
		car.startCarScript()
		return car
	}

	fun disposeCar(car: RunwayBeaconPart) {
		car.dispose()
	}

	private fun spawnInitialCars() {
        // floor(2 * random) is 0 or 1, so N is 1 or 2.
        val N = 1 + floor(2 * Math.random()).toInt()
        for (i in 0..N - 1) {
            spawnCarOnEdge()
        }
	}

	private fun spawnCarOnEdge(): RunwayBeaconPart {
        val vectorScale = vectorScale
		val car = RunwayBeaconPart()
		add(car)
        val actor = car.actor
        val speed = randomSpeed()
		actor.vx = speed * vectorScale
		// Places the car anywhere from -width/2 up to landWidth + width/2, so it may start already
		// in view.
		actor.setWorldX(-actor.getWidth() / 2 + Math.floor(((view.landWidth + actor.getWidth()) * Random2.defaultImpl.nextFloat()).toDouble()).toFloat())
		actor.setWorldY(5f * vectorScale)
		if (Math.random() < 0.5) {
			actor.vx = -actor.vx
			actor.setFlipX(true)
		}
		car.startCarScript()
 		return car
	}

	private fun randomSpeed(): Float {
        // Speed falls in [20, 70) and is scaled by vectorScale at each call site.
        val speed = 20f + Math.random() * 50f
		return speed.toFloat()
	}

	private fun scheduleNextSpawn() {
		val t = MathUtil.interpolate(10000f, 20000f)
        spawnTimer.setDelay(t.toLong())
		spawnTimer.reset()
		spawnTimer.start()
	}

	private inner class CarSpawnTickListener : EventListener<Event> {
		override fun onEvent(e: Event) {
            // Spawning needs the part to be attached, because the new child is added to this part
            // and reads view.
            if (isAttached.not()) throw IllegalStateException("CarsPart is not attached")
            spawnCar()
			scheduleNextSpawn()
		}
	}

	override fun doAttach() {
		spawnInitialCars()
		scheduleNextSpawn()
        spawnTimer.tickSignal.add(tickListener)
	}

	override fun doDetach() {
		spawnTimer.stop()
        spawnTimer.tickSignal.remove(tickListener)
		removeAll()
	}

	private fun update() {
		updateLight()
	}

	private fun updateLight() {

	}

	override fun doLandscapeContextChange(delta: ChangeFlags) {
		if (delta.allChanged) {
			update()
			return
		}
		if (delta.lightChanged) updateLight()
	}

	override fun doPlay(play: Boolean) {
		if (!play) {
			spawnTimer.stop()
			return
		}
		// Resuming re-arms the timer with a new random delay rather than the time that was left.
		scheduleNextSpawn()
	}

	companion object
}
