/*
 * Models a duck floating on the water whose drag, buoyancy and wave response come from its size.
 * On every tick it turns to face downwind and speeds up as the wind grows. When it leaves the
 * screen in wind, it re-enters from the upwind edge instead of using the default handling.
 */
package ocean.sinking

import app.ocean.OceanLife
import app.math.Interpolation
import rand.Random2
import app.water.WaterLayer
import landscape2.LandscapeContext
import rs.lib.mp.event.DeltaEvent
import kotlin.math.abs

class Duck(oceanLife: OceanLife, symbolName: String, info: Info) : OceanItem(oceanLife, symbolName, info) {

	init {
		level = 3
		loadSymbol("yolib/duck-08")
		// Size 21 gives 1.5, k 2.25, drag about 0.022 and buoyancy about 0.267; sizes up to 14 all
		// behave like 14.
		val sizeFactor = Interpolation.clamp(info.size/14f, 1f, 1.6f)
		val k = sizeFactor * sizeFactor
		drag = 0.05f/k
		buoyancy = 0.6f/k
		waveFactor = 0.003f/sizeFactor
		waveFactor = speed * (1 + 0.1f * (Random2.nextFloat() - 0.5f))
	}

	private fun turnWithWind() {
		val windSpeed = context.windSpeed
		val absWs = abs(windSpeed)
		// Wind below 1e-6 counts as calm, and the current heading and speed are kept.
		if (absWs > 0.000001f) {
			direction = if (windSpeed < 0) 1 else 2
			// Wind 5 multiplies the speed by 1 + 25*0.02 = 1.5.
			velocityX = abs(velocity) * (1 + absWs * absWs * 0.02f) * directionSign
		}
	}

	override fun onOffscreen(mode: Mode) {
		val windSpeed = context.windSpeed
		val absWs = abs(windSpeed)
		// Direction 2 (non-negative wind) re-enters at the left edge, shifted half a width further
		// left in the world; otherwise it re-enters at the right edge, shifted half a width right.
		if ((mode == Mode.OFFSCREEN_INSTANT || mode == Mode.OFFSCREEN_DELAYED) && absWs > 0.000001f) {
			direction = if (windSpeed < 0) 1 else 2
			if (direction == 2) {
				screenX = 0f
				worldX -= width/2
			} else {
				screenX = landscapeView.rightEdge
				worldX += width/2
			}
		} else {
			super.onOffscreen(mode)
		}
	}

	override fun doStageAdded() {
		super.doStageAdded()
		turnWithWind()
	}

	/**
	 * Does not call super.onTick, so turning with the wind is all a tick does.
	 */
	override fun onTick(event: DeltaEvent) {
		turnWithWind()
	}


	companion object {
		/**
		 * Scales the given speed down by the water speed factor of the current wind.
		 */
		fun attenuateBySpeed(context: LandscapeContext, characteristicSpeed: Float): Float {
			// A speed factor of 0.5 gives a divisor of 2.5, so speed 10 becomes 4.
			return characteristicSpeed/(WaterLayer.speedFactor(abs(context.windSpeed)) * 3 + 1)
		}
	}

}
