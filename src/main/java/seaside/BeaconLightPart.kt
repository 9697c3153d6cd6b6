/*
 * Shows a beacon light beside the "beacon_mc" display object, but only while the sky colors report
 * dark. The light is created when darkness begins and disposed when it ends. Attach runs the
 * visibility and color update and registers a ticker listener that advances the light each frame.
 * Light-related context changes rerun that update, and parallax reflection moves the light back to
 * its offset from the beacon. The light is added to the beacon's parent, so it is drawn as the
 * beacon's sibling.
 */
package seaside

import landscape2.ChangeFlags
import rand.Random2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Event as EventObject
import rs.lib.mp.pixi.Sprite
import yo.lib.gl.effects.beaconLight.BeaconLight
import yo.lib.mp.gl.landscape.core.LandscapePart

class BeaconLightPart : LandscapePart("beacon_mc") {
	private var light: BeaconLight? = null
	/**
	 * NaN means no fixed angle, so createLight picks a random start angle up to 360. The value is
	 * read only when a light is created.
	 */
	private var angle = Float.NaN
	private val tickListener = EventListener { e: EventObject ->
		val time = context.renderer.ticker.time
		light?.tick(time)
	}

	/**
	 * Requires dob to exist and have a parent; checkNotNull and requireParent fail otherwise.
	 */
	private fun createLight(): BeaconLight {
		val dob = checkNotNull(dob)
		val parent = dob.requireParent()
		val lampTexture = buildDobForKey("BeaconLight_Lamp") as Sprite
		val beamTexture = buildDobForKey("BeaconLight_Ray") as Sprite
		beamTexture.mode = 2
		val light = BeaconLight(lampTexture, beamTexture)
		parent.addChild(light)
		light.setVectorScale(this.vectorScale)
		// The ray length scales with vectorScale; for example, scale 2 gives 900.
		light.setRayLength(450f * this.vectorScale)
		light.setAngle(if (angle.isNaN()) 360 * Random2.defaultImpl.nextFloat() else angle.toFloat())
		light.setScaleX(0.4f)
		light.setScaleY(0.4f)
		return light
	}

	/**
	 * Does nothing when no light exists. The offset is scaled, so vectorScale 2 puts the light 6
	 * right of and 10 below the beacon's position.
	 */
	private fun placeLight() {
		val light = light ?: return
		val dob = checkNotNull(dob)
		light.setX(dob.getX() + 3 * this.vectorScale)
		light.setY(dob.getY() + 5 * this.vectorScale)
	}

	private fun updateVisibility() {
		val lightVisible = context.skyColors.isDark()
		// Acts only when the light's existence differs from the wanted state, so repeated updates
		// neither recreate nor re-dispose it.
		if ((light != null) != lightVisible) {
			if (!lightVisible) {
				light?.dispose()
				light = null
			} else {
				light = createLight()
				placeLight()
			}
		}
	}

	private fun update() {
		updateVisibility()
		updateLight()
	}

	/**
	 * The body's color is updated even when there is no light. After the light's ctv values are
	 * filled, ctvUpdated must be called so the light picks up the new values.
	 */
	private fun updateLight() {
		val body = container.getChildByName("body_mc")
		setDistanceColorTransform(body, Sea.steepDistances[2])
		val light = light ?: return
		val ctv = light.ctv
		context.findColorTransform(ctv, Sea.steepDistances[0], "light")
		light.ctvUpdated()
	}

	override fun doAttach() {
		update()
		context.renderer.ticker.onTick.add(tickListener)
	}

	override fun doDetach() {
		context.renderer.ticker.onTick.remove(tickListener)
		light?.dispose()
		light = null
	}

	override fun doLandscapeContextChange(delta: ChangeFlags) {
		if (delta.allChanged || delta.lightChanged) update()
	}

	override fun doReflectParallax() {
		super.doReflectParallax()
		placeLight()
	}

	fun setAngle(v: Float) {
		angle = v
	}
}
