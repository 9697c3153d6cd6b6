/*
 * Draws a lantern that swings in the wind and turns its light on in the dark. It has a tappable
 * body part. Attaching builds a Stick on the display object and pushes it with the parent House's
 * wind force. The parent must be a House. A light or full context change switches between the
 * "on_mc" and "off_mc" children.
 */
package app.house

import log.Log2
import landscape2.ChangeFlags
import physics.Stick
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.TappableMaterialPart

class Lantern(path: String): LandscapePart(path) {
	private lateinit var stick: Stick

	init {
		add(TappableMaterialPart("body_mc", DISTANCE))
	}

	override fun doAttach() {
		stick = Stick(dob)
		// Math.random() is in [0, 1), so the length falls in [5.6, 8). For example, 0.5 gives (0.7
		// + 0.15) * 8 = 6.8, so each lantern swings a little differently.
		stick.setLength(((0.7f + 0.3f * Math.random()) * 8f).toFloat())
		stick.setDamping(0.98f)
		applyWindToStick()
	}

	private fun applyWindToStick() {
		val house = parent as House
		//we stick has the same orientation as wind force and here we need to move it in opposite direction
		val stickWindForce = -house.lanternWindForce
		stick.setForce(stickWindForce)
	}

	override fun doDetach() {
		// A fresh Stick is made on every attach, so the old one is released here.
		stick.dispose()
	}

	override fun doLandscapeContextChange(delta: ChangeFlags) {
		// Only light or full changes can switch the lamp, so other deltas are ignored.
		if (delta.allChanged || delta.lightChanged) {
			updateLight()
		}
	}

	private fun updateLight() {
		if (dob == null) {
			Log2.i("Lantern.updateLight(), mc missing")
			return
		}

		// A dark sky means the lamp is lit.
		val isLightOn = context.skyColors.isDark()
		val onDob = container.getChildByName("on_mc")
		val offDob = container.getChildByName("off_mc")
		if (isLightOn) {
			onDob.setVisible(true)
			offDob.setVisible(false)
			// The lit child gets the "light" variant of the distance tint, while the unlit one
			// gets the plain tint.
			setDistanceColorTransform(onDob, DISTANCE, "light");
		} else {
			onDob.setVisible(false)
			offDob.setVisible(true)
			setDistanceColorTransform(offDob, DISTANCE);
		}
	}

	/**
	 * House calls this after it refreshes lanternWindForce.
	 */
	fun onWindSpeedChange() {
		applyWindToStick()
	}


	companion object {
		private const val DISTANCE = 400f
	}
}
