/*
 * Builds the airport scene from a tappable runway part plus car and plane layers, both set to
 * vectorY 865.
 */
package airport

import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.TappableMaterialPart

class AirportPart : LandscapePart() {

	val planesPart: PlanesPart

	init {
		add(TappableMaterialPart("runaway_mc", 200f))
		val cars = CarsPart("cars", "ground_mc")
		cars.vectorY = 865f
		add(cars)
		planesPart = PlanesPart("planes", "ground_mc")
		planesPart.vectorY = 865f
		add(planesPart)
	}

	companion object {
	}
}
