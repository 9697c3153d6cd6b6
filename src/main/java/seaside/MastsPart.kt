/*
 * Makes each child of "masts_mc" sway with the wind. Attach wraps every child in a MastItem with a
 * random phase and phase step. A 33 ms timer then advances each phase and sets rotation and a
 * vertical bob from the phase's sine. Amplitude is half the absolute wind speed, and the timer
 * plays only while the part plays and the absolute wind speed exceeds 2. Weather changes refresh
 * amplitude, color and timer, while light-only changes refresh color alone.
 */
package seaside

import app.bridge.BuildFlags
import landscape2.ChangeFlags
import rand.Random2
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.SharedColorTransform
import timer.DelayTimer
import yo.lib.mp.gl.landscape.core.LandscapePart
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

class MastsPart : LandscapePart("masts_mc") {
	private var masts: Array<MastItem> = arrayOf()
	private val swayTimer = DelayTimer(33L)
	// 2 degrees in radians
	private var angleStep = 0.034906585f
	private val swayListener = EventListener<rs.lib.mp.event.Event> {
		val length = masts.size
		for (i in 0..<length) {
			val mast = masts[i]
			// Dividing by BuildFlags.slowdown shrinks each step, and the phase resets to 0 once it
			// passes 2π.
			mast.angle += mast.angularSpeed / BuildFlags.slowdown
			if (mast.angle > PI * 2) mast.angle = 0f
			val dob: DisplayObject = mast.dob
			// The amplitude in degrees is converted to radians. For example, wind 6 gives
			// amplitude 3, so at phase π/2 the rotation is 3° (about 0.052 rad) and Y is baseY +
			// 2.
			dob.setRotation((mast.amplitude * sin(mast.angle.toDouble()) / 180f * PI).toFloat())
			dob.setY((mast.baseY + 2f * sin(mast.angle.toDouble())).toFloat())
		}
	}

	private fun updateSwayTimer() {
		val play = isPlay()
		val windSpeed = context.getWindSpeed()
		// When the wind is 2 or less the timer pauses, and the masts keep their last pose.
		val play2 = play && abs(windSpeed) > 2f
		swayTimer.setPlay(play2)
	}

	private fun update() {
		val windSpeed = abs(context.getWindSpeed()) / 2f
		val length = masts.size
		for (i in 0..<length) {
			val mast: MastItem = masts[i]
			mast.amplitude = windSpeed
		}
		updateLight()
		updateSwayTimer()
	}

	private fun updateLight() {
		// One shared transform is filled once and applied to every mast.
		val ctv = SharedColorTransform.obtain().values
		context.findColorTransform(ctv, Sea.steepDistances[0])
		for (mast in masts) {
			DisplayUtil.applyColorTransform(mast.dob, ctv)
		}
	}

	override fun doAttach() {
		val container = container
		val length = container.getChildren().size
		val masts = ArrayList<MastItem>()
		for (i in 0..<length) {
			val dob: DisplayObject = container.getChildAt(i)
			val mast = MastItem(dob)
			mast.baseY = dob.getY()
			// A random starting phase keeps the masts from swaying in unison.
			mast.angle = (Random2.defaultImpl.nextFloat() * PI * 2.0).toFloat()
			// Each mast's step is the 2-degree base multiplied by 1 plus a quarter of a random
			// float.
			mast.angularSpeed = angleStep * (1f + Random2.defaultImpl.nextFloat() / 4f)
			masts.add(mast)
		}
		this@MastsPart.masts = masts.toTypedArray()
		update()
		swayTimer.onTick.add(swayListener)
	}

	override fun doDetach() {
		masts = arrayOf()
		swayTimer.onTick.remove(swayListener)
	}

	override fun doLandscapeContextChange(delta: ChangeFlags) {
		if (delta.allChanged || delta.weatherChanged) update()
		else {
			if (delta.lightChanged) updateLight()
		}
	}

	override fun doPlay(play: Boolean) {
		updateSwayTimer()
	}
}
