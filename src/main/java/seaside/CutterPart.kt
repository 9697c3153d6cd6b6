/*
 * Runs one boat crossing the sea channel chosen by index. Attaching the display object builds the
 * "Cutter" sprite as a BoatActor inside the Sea's channel container and creates a looping motor
 * sound. startPass then randomizes depth and speed and runs a ScrollAnimation that the ticker
 * listener advances. When that animation finishes without being cancelled, the parent CuttersPart
 * disposes this part. The parent must be a CuttersPart under a Sea, and startPass must run before
 * the first tick because the listener requires a script.
 */
package seaside

import app.sound.SoundInstance
import app.sound.SoundPool2
import landscape2.ChangeFlags
import random.MathUtil
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ScrollAnimation
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.core.LandscapePart

class CutterPart(private val index: Int) : LandscapePart() {
	lateinit var boat: BoatActor
		private set
	private var script: Script? = null
	private lateinit var motorSoundLoop: SoundInstance
	private val scriptListener = object : Script.FinishCallback {
		override fun onEvent(script: Script) {
			// A script cancelled by doDetach returns here, so detaching does not also ask the
			// parent to dispose the cutter.
			val script = checkNotNull(this@CutterPart.script)
			if (script.isCancelled) return
			val parent = parent as CuttersPart
			parent.disposeCutter(this@CutterPart)
		}
	}

	private val tickListener = EventListener<rs.lib.mp.event.Event> { event -> checkNotNull(script).tick(context.renderer.ticker.deltaTime) }
	/**
	 * The magnitude comes from MathUtil.interpolate between 5 and 10, and the sign is random.
	 * After BoatActor multiplies by 20, vx lies between 100 and 200 times vectorScale, and it
	 * points left in about half the passes.
	 */
	private fun randomOffset(): Float {
		val q = MathUtil.interpolate(5.0F, 10.0F)
		return if (Math.random() < 0.5) -q else q
	}

	private fun updateLight() {
		val dob = checkNotNull(dob)
		setDistanceColorTransform(dob, boat.getWorldZ(), "snow")
	}

	override fun doAttachDob() {
		motorSoundLoop = SoundPool2.createInstance(soundManager, "yolib/cutter_loop_short_1.ogg")
		val parent = parent as CuttersPart
		val parentContainer = parent.sea.channelContainers[index]
		// Without a "Cutter" asset this returns before boat is set; CuttersPart then sees a null
		// dob and removes the part.
		val dob = buildDobForKeyOrNull("Cutter") as Sprite? ?: return
		boat = BoatActor(dob)
		boat.setScale(3.5f)
		val sea = parent.sea
		boat.projector = sea.projector
		parentContainer.addChild(boat)
		createdDob = boat
		this.dob = boat
		context.renderer.ticker.onTick.add(tickListener)
	}

	override fun doDetach() {
		motorSoundLoop.onDispose()
		context.renderer.ticker.onTick.remove(tickListener)
		script?.cancel()
		script = null
	}

	override fun doLandscapeContextChange(delta: ChangeFlags) {
		if (delta.allChanged || delta.lightChanged) updateLight()
	}

	override fun doPlay(play: Boolean) {
		script?.setPlay(play)
	}

	fun startPass(start: Boolean = false) {
		val scale = this.vectorScale
		val cfg = Sea.channels[index]
		val z = MathUtil.interpolate(cfg.minZ, cfg.maxZ)
		boat.setWorldZ(z)
		boat.reflectZ()
		boat.setSpeed(randomOffset() * scale)
		updateLight()
		boat.setWorldY(Sea.seaWorldY * scale)
		val script = ScrollAnimation(boat)
		script.setPlay(this.isPlay())
		this.script = script
		val marginX = 100f * scale
		// The scroll range reaches 100 scaled units beyond the channel's start and end, and the
		// same margin is used as the fade distance.
		script.startScreenX = cfg.startX * scale - marginX
		script.scrollRange = cfg.endX * scale + marginX
		script.viewWidth = view.landWidth.toFloat()
		script.fadeDistance = marginX
		// Intensity falls with the square of depth: at z equal to channel 0's minZ it is 0.5, and
		// at twice that depth it is 0.125.
		script.maxIntensity = Sea.channels[0].minZ * Sea.channels[0].minZ / (z * z) * 0.25f * 2
		script.effect = motorSoundLoop
		// With start true, the boat is placed anywhere in the range, which puts it already
		// mid-pass. Otherwise it starts at the edge it moves away from: the start for rightward
		// travel and the far end for leftward travel.
		val x = when {
			start -> MathUtil.interpolate(script.startScreenX, script.scrollRange)
			boat.vx > 0 -> script.startScreenX.toFloat()
			else -> script.scrollRange.toFloat()
		}
		boat.screenX = x
		script.onFinishCallback = scriptListener
		script.start()
	}
}
