/*
 * Animates a plane landing as a string-keyed state machine advanced on each timer tick. In "flyIn"
 * the plane moves horizontally until it passes left or right, depending on its direction. In
 * "landing" vy also moves it down to groundY. In "taxi" it slows and finishes once past the far
 * bound. doStart shifts the plane back and starts a looping landing sound, and each tick sets that
 * sound's pan from the screen position and its volume from blendCoeff. setLeft, setRight and
 * setGroundY must be called before ticks run.
 */
package airport

import core.Clock
import app.sound.Sound
import kotlin.math.abs
import rs.lib.mp.event.Event
import app.bridge.BuildFlags
import math.FloatUtils

class PlaneLandingPart(plane: Plane) : PlaneScript(plane) {

	private var phase = "flyIn"
	private var left = 0f
	private var right = 100f
	private var groundY = 0f
	private var arrivalX = Float.NaN
	private var viewWidth: Float
	private var landingSound: Sound? = null
	private var slowdownDistance = 0f

	fun setGroundY(v: Float) {
		groundY = v
	}

	fun setLeft(v: Float) {
		left = v
	}

	fun setRight(v: Float) {
		right = v
	}

	override fun onTimerTick(e: Event) {
		val vectorScale = plane.vectorScale
		val actor = actor
        val time = Clock.now()
		// dt is in milliseconds, and dividing by 1000 makes vx and vy units per second.
		val dt = (time - lastTime) / BuildFlags.timeDivisor
		lastTime = time
		val dx = actor.vx * dt / 1000f
		actor.setWorldX(actor.getWorldX() + dx)
		var pitchAngle = 0f
		var blendCoeff = 1f
        var pitchFactor = 2f
        // pitchFactor is reset to 2 every tick, so the zeroes set in flyIn never reach the other
        // phases.
        if ("flyIn" == phase) {
			val distance: Float
			if (actor.vx > 0) {
				distance = left - actor.getWorldX()
                pitchFactor = 0f
			} else {
				distance = actor.getWorldX() - right
                pitchFactor = 0f
			}
			// Volume fades in while the plane approaches; with slowdownDistance 400 and distance
			// 100, blendCoeff is 0.75.
			if (distance < slowdownDistance) blendCoeff = 1 - distance / slowdownDistance
			if (distance < 0f) {
				phase = "landing"
			}
		} else if ("landing" == phase) {
			val dy = actor.vy * dt / 1000f
			actor.setWorldY(actor.getWorldY() + dy)
			val d: Float
			// Below a vy of 20·vectorScale the nose stays level; otherwise the height above
			// ground, over 0..400·vectorScale, is mapped to a pitch between 2 and 10 degrees.
			if (actor.vy < 20f * vectorScale) d = 0f else d = FloatUtils.mapRange(groundY - actor.getWorldY(), 0f, 400f * vectorScale, pitchFactor, 10f)
			pitchAngle = d
			if (actor.vy > 0 && actor.getWorldY() >= groundY) {
				actor.setWorldY(groundY)
				phase = "taxi"
                playTireScreech()
			}
		} else if ("taxi" == phase) {
			var speed: Float
			if (actor.vx > 0) {
				val distance = right - actor.getWorldX()
				// Speed is the distance left to the far bound in units of 200·vectorScale; below 1
				// it fades the sound, and below 0 the plane has passed the bound and the script
				// ends.
				speed = distance / (200f * vectorScale)
			} else {
				val distance = actor.getWorldX() - left
				speed = distance / (200f * vectorScale)
			}
			if (speed < 1f) blendCoeff = speed
			if (speed < 0f) {
				finish()
				return
			}
			if (arrivalX.isNaN()) {
				arrivalX = actor.getWorldX()
			} else {
				// The first taxi tick records arrivalX, and later ticks ease the pitch from 2 to 0
				// over the first 200·vectorScale of travel.
				pitchAngle = FloatUtils.mapRange(abs(actor.getWorldX() - arrivalX), 0f, 200f * vectorScale, pitchFactor, 0f)
			}
			if (abs(actor.vx) > 150 * vectorScale) {
				// Speed drops 0.9% per tick, not per second, until it reaches 150·vectorScale;
				// e.g. 300 becomes 297.3.
				actor.vx = actor.vx * 0.991f
			}
		}
		var g = pitchAngle
		// The pitch sign flips for rightward motion so the nose points the way of travel.
		if (dx > 0) g = -g
		actor.rotation = (g * Math.PI / 180).toFloat()
		if (this.landingSound != null) {
            val sound = landingSound!!
			// Maps screenX in 0..viewWidth onto a pan of -1..1.
			sound.setPan(2 * (actor.screenX / viewWidth) - 1)
			sound.setVolume(blendCoeff * 0.06f)
		}
	}

	override fun doFinish() {
		landingSound?.stop()
		landingSound = null
	}

    private fun playTireScreech() {
        val soundPlayback = plane.planesPart.soundController
        if (soundPlayback != null) {
            soundPlayback.playSound("yolib/tire_screech_1", 0.1f, 0f, 0)
        }
    }

	override fun doPlay(play: Boolean) {
		super.doPlay(play)
		// Resetting lastTime keeps the paused interval out of the next dt.
		if (play) lastTime = System.currentTimeMillis()
		if (play) landingSound?.play() else landingSound?.setPaused(true)
	}

	override fun doStart() {
		lastTime = System. currentTimeMillis()
		// The plane is moved back by 4 seconds of travel (|vx| 100 gives 400 units), so flyIn
		// reaches the original x after that long and fades the volume in over the same span.
		slowdownDistance = 4000 * abs(actor.vx) / 1000f
		actor.setWorldX(actor.getWorldX() + if (actor.vx > 0) -slowdownDistance else slowdownDistance)
		landingSound = Sound.create(plane.soundManager, "yolib/landing_full")
        val sound = landingSound!!
		sound.setPan(0f)
		sound.setLooping(true)
		if (isPlay()) sound.play()
	}

	init {
		viewWidth = plane.view.landWidth.toFloat()
	}

	companion object
}
