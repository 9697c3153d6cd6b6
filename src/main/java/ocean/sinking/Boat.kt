/*
 * Animates a boat that sails until it reaches an iceberg, then capsizes and sinks. The boat's
 * symbol has a front and a back part, each with a body and a light sprite. BoatBehavior moves the
 * boat on each tick. Once the iceberg comes within reach, it switches both items to state 1 and
 * bounces the iceberg back. After that, every tick runs the sinking animation, which finishes
 * itself, and finishing plays the sound. The iceberg must be assigned before ticking starts, and
 * doStart must run before animate, because both set lateinit fields.
 */
package ocean.sinking

import app.ocean.OceanLandscape
import app.ocean.OceanLife
import app.math.Interpolation
import core.Clock
import app.sound.Sound
import app.sound.SoundFactory
import particles.Vector2
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Sprite
import kotlin.math.cos
import kotlin.math.sin

class Boat(oceanLife: OceanLife, symbolName: String, info: Info) : OceanCreature(oceanLife, symbolName, info) {
	/**
	 * Read on every doTick before capsizing, so it must be assigned before the behavior ticks.
	 */
	lateinit var iceberg: OceanItem
	/**
	 * Index 0 is the front part and index 1 is the back part; only the back part is moved
	 * independently while sinking.
	 */
	private val bodies: Array<Sprite>

	private var lights: Array<Sprite>


	init {
		val container = content as DisplayObjectContainer
		// checkNotNull makes construction throw IllegalStateException if the symbol lacks any of
		// the named children.
		val front = checkNotNull(container.getChildByNameOrNull("front")) as DisplayObjectContainer
		val back = checkNotNull(container.getChildByNameOrNull("back")) as DisplayObjectContainer
		bodies = arrayOf(
				(checkNotNull(front.getChildByNameOrNull("body")) as Sprite),
				(checkNotNull(back.getChildByNameOrNull("body")) as Sprite))
		lights = arrayOf(
				(checkNotNull(front.getChildByNameOrNull("light")) as Sprite),
				(checkNotNull(back.getChildByNameOrNull("light")) as Sprite))
		// The widened width is what the collision test in doTick compares against.
		width *= 1.90f
	}

	override fun createBehavior(): Behavior {
		return BoatBehavior(this)
	}

	/**
	 * Tints both bodies by depth, and shows the lights exactly when skyColors.day is true.
	 */
	override fun updateLight() {
		for (i in 0..1) {
			context.findColorTransform(bodies[i].requestColorTransform(), worldZ)
			bodies[i].applyColorTransform()
			lights[i].visible = context.skyColors.day
		}
	}

	class BoatBehavior(private val vessel: Boat): Behavior(vessel) {
		private lateinit var backInitPos: Vector2
		private lateinit var backLightsInitPos: Vector2
		private var sound: Sound? = null

		override fun doFinish() {
			super.doFinish()
			sound?.play()
		}

		override fun doStart() {
			super.doStart()
			// animate offsets the back part from these saved positions on each frame instead of
			// adding to the current ones, so frames do not accumulate drift.
			backInitPos = Vector2(vessel.bodies[1].x, vessel.bodies[1].y)
			backLightsInitPos = Vector2(vessel.lights[1].x, vessel.lights[1].y)
			val landscape = vessel.view.landscape as OceanLandscape
			val soundFileName = landscape.soundFile?.path
			if (soundFileName != null) {
				val pan = if (vessel.worldZ > 760f) 0.1f else 0.25f
				val context = checkNotNull(vessel.landscapeView.context)
				val soundManager = checkNotNull(context.soundManager)
				val sound = SoundFactory.instance.createSound(soundManager, soundFileName)
				sound.isMuted = false
				sound.pan = 2f * pan
				// The sound starts out stopped; the only play call is in doFinish.
				sound.stop()
				this.sound = sound
			}
		}

		override fun doTick(time: Long) {
			val now = Clock.now()
			// Dividing by scale gives the unscaled height, which animate uses as its size
			// reference.
			val height = actor.height/actor.scale
			advance(time, now, height)
			if (vessel.isCapsized()) {
				animate(now, height)
			} else {
				val dx = vessel.iceberg.worldX - actor.worldX
				// Ahead distance along the heading: with width 100, an iceberg 50 ahead gives 50 <
				// 54 and triggers, and so does an iceberg already behind, whose distance is
				// negative.
				if (dx * actor.directionSign < actor.width * 0.54f) {
					vessel.setState(1)
					vessel.iceberg.setState(1)
					// The iceberg rebounds at 30% of its speed in the opposite direction and spins
					// in proportion to its velocity.
					vessel.iceberg.velocityX *= -0.3f
					vessel.iceberg.rotationSpeed = vessel.iceberg.velocity * -0.3f
					sound?.isLooping = true
				}

			}
		}

		/**
		 * localT is seconds since startTime, or a value taken from the sound volume while the
		 * sound plays; dropTime = localT/20, so 10 s gives 0.5, and past 22 s (dropTime 1.1) the
		 * behavior finishes.
		 */
		override fun animate(now: Long, height: Float) {
			val sound = sound
			val localT =
					if (sound != null && sound.isPlaying) sound.volume * 1.01f + 0.1f
					else (now - vessel.startTime).toFloat() * 0.001f
			val sizeFactor = 0.5f * height
			val dropTime = localT / 20f
			if (dropTime > 1.1f) {
				finish()
				return
			}
			// Maps dropTime onto a sub-range of the bezier parameter, so the curve's shape depends
			// on where the animation is in time.
			val k1 = Interpolation.lerp(0.1139f, 0.62862f, dropTime)
			val twistY = Interpolation.bezier(Vector2(0.26f, 0.01f), Vector2(0.49f, 0.28f), k1)
			val vesselY = 0.33f * twistY
			// 0.017453292 converts degrees to radians, 57.295776 radians to degrees
			val vesselRotation = twistY * 7f * 0.017453292f + Interpolation.lerp(0.502896f, 0.937054f, dropTime) * 60f * 0.017453292f
			val k2 = Interpolation.lerp(0.67467886f, 0.8902013f, dropTime)
			val vesselDirection = Interpolation.bezier(Vector2(0.82f, -0.05f), Vector2(0.6f, 1.45f), k2)
			val upDown = -vesselY * vesselDirection
			var dynamicRotation = -vesselRotation * vesselDirection
			// k3*2-1 rises from about 0.37 to 0.69 as dropTime goes from 0 to 1, so the product of
			// sines must fall below an ever lower bound, and the lights are on less and less
			// often.
			val k3 = Interpolation.lerp(0.6840494f, 0.84334856f, dropTime)
			// the lights flicker while the boat goes down
			val lightsOn = sin(337f * dropTime) * cos(310f * dropTime) * sin(270f * dropTime) + (k3 * 2f - 1f) < 0f &&
					vessel.context.skyColors.day
			vessel.lights[0].visible = lightsOn
			vessel.lights[1].visible = lightsOn
			val sinking = Interpolation.squareProgress(dropTime, 0.84334856f, 1f)
			val sinkingSq = sinking * sinking
			// Sinking progress 0.5 gives 0.25*45 = 11.25 degrees of extra tilt, kept in radians.
			val tilt = sinkingSq * 45.0f * 0.017453292f
			dynamicRotation += tilt

			// The forward speed fades from 0.115 of velocity to 0 at dropTime 1.
			vessel.velocityX = vessel.velocity * Interpolation.lerp(0.11498297f, 0.0f, dropTime)
			// rotate receives degrees (radians times 57.295776), while sprite rotation is assigned
			// in radians.
			val rotatedShift = Vector2(0.0f,
					(sinkingSq * sinking + sinking * 0.2f) * 2f * sizeFactor).rotate(-tilt * 57.295776f)
			val shift = Vector2(0.0f, upDown * sizeFactor).plus(rotatedShift)
			val rotation = 57.295776f * dynamicRotation

			// Only the back body and back light move apart from the front; the whole content then
			// takes the common vertical offset and rotation below.
			backInitPos.plus(shift).rotate(rotation).run {
				vessel.bodies[1].x = x
				vessel.bodies[1].y = y
				vessel.bodies[1].rotation = dynamicRotation
			}
			backLightsInitPos.plus(shift).rotate(rotation).run {
				vessel.lights[1].x = x
				vessel.lights[1].y = y
				vessel.lights[1].rotation = dynamicRotation
			}
			vessel.content.y = baseY() + vesselY * sizeFactor
			vessel.content.rotation = vesselRotation
		}
	}

}
