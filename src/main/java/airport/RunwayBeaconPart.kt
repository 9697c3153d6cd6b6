/*
 * Builds a car actor from the "RunawayCar" element with a BeaconLight child, and drives the actor,
 * its scroll script and the light from the renderer ticker. The light's colour follows the
 * landscape lighting. startCarScript scrolls the actor across the land width. When that script
 * ends without being cancelled, the part asks its parent CarsPart to dispose it. startCarScript
 * reads actor, so it only works after doAttachDob has built it.
 */
package airport

import rs.lib.mp.color.ColorTransform
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.Actor2d
import rs.lib.mp.gl.actor.ScrollAnimation
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.SharedColorTransform
import rs.lib.mp.script.Script
import landscape2.ChangeFlags
import yo.lib.gl.effects.beaconLight.BeaconLight
import yo.lib.mp.gl.landscape.core.LandscapePart

class RunwayBeaconPart : LandscapePart() {
	lateinit var actor: Actor2d
	private lateinit var beaconLight: BeaconLight
	private var carScript: Script? = null
	private val tickListener = TickListener()
	private val carScriptListener = CarScriptFinishListener()

	override fun doAttachDob() {
		// Without the car element it returns early, leaving actor unset and no ticker listener
		// added.
		val carDob = buildDobForKeyOrNull("RunawayCar") ?: return
        val actor = Actor2d(carDob)
        this.actor = actor
		this.dob = actor
		createdDob = actor
		checkNotNull(parent).container.addChild(actor)
		val lampBitmap = buildDobForKey("BeaconLight_Lamp") as Sprite
		val rayBitmap = buildDobForKey("BeaconLight_Ray") as Sprite
		rayBitmap.mode = 2
        val beaconLight = BeaconLight(lampBitmap, rayBitmap)
		actor.addChild(beaconLight)
		beaconLight.name = "beaconLight_mc"
		beaconLight.setVectorScale(vectorScale)
		beaconLight.setRayLength(106.66667f)
		beaconLight.setAngleDelta(10f)
		this.beaconLight = beaconLight
		beaconLight.y = -14 * vectorScale
		// 70/75 scales the light to about 0.933 of its built size.
		beaconLight.scaleX = 70 / 75f
		beaconLight.scaleY = 70 / 75f
		updateLight()
		// Added only after the actor and light exist, because the tick listener uses both.
		context.renderer.ticker.tickSignal.add(tickListener)
	}

	private inner class TickListener : EventListener<Event> {
		override fun onEvent(e: Event) {
			val t = context.renderer.ticker.time
			actor.tick(t)
			carScript?.tick(t)
			beaconLight.tick(t)
		}
	}

	override fun doDetach() {
		context.renderer.ticker.tickSignal.remove(tickListener)
		carScript?.cancel()
		// The isInitialized check covers the early return in doAttachDob, where the light was
		// never built.
		if (::beaconLight.isInitialized) beaconLight.dispose()
	}

	override fun doPlay(play: Boolean) {
		carScript?.setPlay(play)
	}

	private fun updateLight() {
        val actor = actor
		// The body is tinted by distance 200, while the light colour is multiplied by the
		// context's "light" transform at distance 100; ctvUpdated must follow the in-place
		// changes.
		setDistanceColorTransform(actor.content, 200f)
        val ctv = beaconLight.ctv
		ColorTransform.setColor(ctv, 0xffb834)
		val fs = SharedColorTransform.obtain().values
		context.findColorTransform(fs, 100f, "light")
        ColorTransform.multiply(ctv, fs)
		beaconLight.ctvUpdated()
	}

	override fun doLandscapeContextChange(delta: ChangeFlags) {
		if (delta.allChanged || delta.lightChanged) updateLight()
	}

	fun startCarScript() {
        // Cancelling first leaves at most one live script, and the isCancelled guard keeps the
        // replaced script from disposing the car.
        carScript?.cancel()
		val sc = ScrollAnimation(actor)
        sc.startScreenX = 0f
        sc.scrollRange = view.landWidth.toFloat()
        carScript = sc
        // The new script starts paused if the part is paused.
        sc.setPlay(isPlay())
        sc.onFinishCallback = carScriptListener
        sc.start()
	}

    private inner class CarScriptFinishListener : Script.FinishCallback {
        override fun onEvent(s: Script) {
            if (carScript?.isCancelled == true) return
            // The cast requires this part to be a child of CarsPart.
            val carsPart = parent as CarsPart
            carsPart.disposeCar(this@RunwayBeaconPart)
        }
    }

	companion object
}
