/*
 * Base ocean item: fewer than 100 in count makes it submerged at level 3 with size-scaled drag and
 * buoyancy; otherwise it stays on the surface at level 4. Each tick adds wind drift to velocityX.
 */
package ocean.sinking

import app.ocean.OceanLife
import app.math.Interpolation
import rand.Random2
import rs.lib.mp.event.DeltaEvent

open class OceanCreature(oceanLife: OceanLife, symbolName: String, info: Info): OceanItem(oceanLife, symbolName, info) {

	init {
		if (info.count < 100) {
			level = 3
			isSubmerged = true
			val s = Interpolation.clamp(info.size/14f, 1f, 1.6f)
			val k = s * s
			drag = 0.2f/k
			buoyancy = 0.7f/k
			waveFactor = 0.003f/s
			waveFactor = speed * (1 + 0.1f * (Random2.nextFloat() - 0.5f))
		} else {
			level = 4
			isSubmerged = false
		}
	}

	override fun doStageAdded() {
		super.doStageAdded()
		splashParams.reset()
	}

	override fun onTick(event: DeltaEvent) {
		// Wind 5 becomes 18, and 18*0.3 adds 5.4 to the velocity.
		val windSpeed = context.windSpeed * 3.6f
		velocityX = velocity + windSpeed * 1.5000001f * 0.2f
	}
}
