/*
 * Spawns CutterPart children for the parent Sea. On attach, two cutters begin mid-pass if the
 * temperature is known and not below zero. A timer then spawns one cutter after a delay between 5
 * and 30 seconds and reschedules itself, but only while playing and above zero degrees. The
 * special event "w" spawns one cutter at once, and finished cutters are disposed through
 * disposeCutter.
 */
package seaside

import random.MathUtil
import rs.lib.mp.event.EventListener
import timer.DelayTimer
import yo.lib.mp.gl.landscape.core.LandscapePart

class CuttersPart : LandscapePart() {
	private val spawnTimer = DelayTimer(1000L, 1)
	val sea: Sea
		get() = parent as Sea

	private val spawnListener = EventListener<rs.lib.mp.event.Event> {
		if (!isAttached) throw IllegalStateException("not attached")
		val cutter = createCutter()
		cutter?.startPass()
		scheduleSpawn()
	}

	fun disposeCutter(cutter: CutterPart) {
		cutter.dispose()
	}

	/**
	 * A type of -1 means random. The part's dob is checked after add; a part without one is
	 * removed and null is returned, so startPass runs only on cutters that have a boat.
	 */
	private fun createCutter(type: Int = -1): CutterPart? {
		val cutterType = if (type == -1) randomCutterType() else type
		val cutter = CutterPart(cutterType)
		add(cutter)
		if (cutter.dob == null) {
			remove(cutter)
			return null
		}
		return cutter
	}

	private fun spawnCutters() {
		val temp = context.getWeather().temperature.value
		// A NaN or negative temperature spawns nothing here, while zero is allowed; scheduled
		// spawns need a temperature above zero.
		if (!temp.isNaN() && !(temp < 0)) for (i in 0..1) createCutter()?.startPass(!false)
	}

	private fun randomCutterType(): Int {
		// 20% type 2, 10% type 1, otherwise type 0
		val d = Math.random().toFloat()
		// For example, d = 0.25 gives type 1.
		return if (d < 0.2) 2 else if (d < 0.3) 1 else 0
	}

	/**
	 * The timer is always stopped first and restarted only when playing and warm, so pausing or
	 * cold weather halts further spawns.
	 */
	private fun scheduleSpawn() {
		spawnTimer.stop()
		val temp = context.getWeather().temperature.value
		if (isPlay() && temp > 0) {
			// For example, an interpolated 12.5 gives a delay of 12500 ms.
			val delay = MathUtil.interpolate(5f, 30f) * 1000f
			spawnTimer.setDelay(delay.toLong())
			spawnTimer.reset()
			if (isPlay()) spawnTimer.start()
		}
	}

	override fun doAttach() {
		spawnCutters()
		scheduleSpawn()
		spawnTimer.onTick.add(spawnListener)
	}

	override fun doDetach() {
		removeAll()
		spawnTimer.onTick.remove(spawnListener)
		spawnTimer.stop()
	}

	override fun doPlay(play: Boolean) {
		spawnTimer.setPlay(play)
		scheduleSpawn()
	}

	override fun doSpecialEvent(name: String): Boolean {
		if (name == "w") {
			createCutter()?.startPass()
			return true
		}
		return false
	}
}
