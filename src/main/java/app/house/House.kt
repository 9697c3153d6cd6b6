/*
 * Keeps a lantern force value in step with the landscape wind and passes each change on to its
 * lanterns. The landscape must be an OrientalLandscape, because every wind access casts to it.
 * Attaching computes the force and subscribes to the wind's change event, and detaching
 * unsubscribes. On each change the force is recomputed before the Lantern children are told, so
 * they read the new value.
 */
package app.house

import app.oriental.OrientalLandscape
import physics.WindUtil
import rs.lib.mp.event.EventListener
import yo.lib.mp.gl.landscape.core.LandscapePart

class House : LandscapePart("house_mc") {
	/**
	 * The refresh must come first: Lantern.onWindSpeedChange reads lanternWindForce straight away.
	 */
	private val windSpeedListener = EventListener<Any?> {
		refreshWindForce()
		for (child in children) {
			if (child is Lantern) {
				child.onWindSpeedChange()
			}
		}
	}

	//lantern wind force for all lantern stick (set from the house)
	var lanternWindForce = 0f
		private set


	init {
		// The template gives the child the name "lantern1_mc".
		add(Lantern("lantern${1}_mc"))
	}

	private fun computeLanternWindForce(): Float {
		val windSpeed = (landscape as OrientalLandscape).getWind().speed
		// Clamping limits how hard strong wind pushes, so a speed of 12 becomes 8 and -20 becomes
		// -8.
		val windSpeed4Lanterns = windSpeed.coerceIn(-8f, 8f)
		return WindUtil.scale(windSpeed4Lanterns, 3f)
	}

	private fun refreshWindForce() {
		lanternWindForce = computeLanternWindForce()
	}

	override fun doAttach() {
		// The listener fires only on changes, so the starting force is set here.
		refreshWindForce()
		(landscape as OrientalLandscape).getWind().onChange.add(windSpeedListener)
	}

	override fun doDetach() {
		(landscape as OrientalLandscape).getWind().onChange.remove(windSpeedListener)
	}

	override fun doStart() {
	}

	companion object
}
