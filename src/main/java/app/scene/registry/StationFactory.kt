/*
 * Singleton function object that builds a new StationLandscape on every call.
 */
package app.scene.registry

import app.station.StationLandscape

object StationFactory: () -> StationLandscape {
	override fun invoke(): StationLandscape {
		return StationLandscape()
	}
}
