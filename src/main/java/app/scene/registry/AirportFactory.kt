/*
 * Singleton function object that builds a new AirportLandscape on every call.
 */
package app.scene.registry

import app.airport.AirportLandscape

object AirportFactory : () -> AirportLandscape {
	override fun invoke(): AirportLandscape {
		return AirportLandscape()
	}
}
